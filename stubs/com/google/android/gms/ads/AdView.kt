// Stand-in for the Google Mobile Ads SDK: the banner shows a plain placeholder label instead of an ad.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    fun loadAd(request: AdRequest) {
        text = "Ad"
    }
}
