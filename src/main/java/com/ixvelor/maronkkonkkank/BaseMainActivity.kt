/*
 * Gives subclasses one call that starts the Mobile Ads SDK.
 */
package com.ixvelor.maronkkonkkank

import android.app.Activity

import com.google.android.gms.ads.MobileAds

open class BaseMainActivity : Activity() {

    fun initAdsService() {
        MobileAds.initialize(this)
    }
}
