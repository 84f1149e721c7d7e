// Stand-in for the Google Mobile Ads SDK: no ad service is reached; only the members the app calls.
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
