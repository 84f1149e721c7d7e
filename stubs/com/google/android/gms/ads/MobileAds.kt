// Stand-in for the Google Mobile Ads SDK: there is no ad service to initialise, so this does nothing.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {

    @JvmStatic
    fun initialize(context: Context) {
    }
}
