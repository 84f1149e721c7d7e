package com.ixvelor.maronkkonkkank

import android.app.AlertDialog
import android.content.Context

object PrivacyDialog {

    interface OnPrivacyListenter {
        fun OnPrivacyReadOkayListener()
    }

    /**
     * Shows the privacy text with one Okay button, which closes the dialog and tells the listener.
     */
    fun onShowPrivacy(context: Context, listener: OnPrivacyListenter) {
        AlertDialog.Builder(context)
            .setTitle(R.string.privacy)
            .setMessage(R.string.privacy_text)
            .setPositiveButton(R.string.okay) { dialog, _ ->
                dialog.dismiss()
                listener.OnPrivacyReadOkayListener()
            }
            .show()
    }
}
