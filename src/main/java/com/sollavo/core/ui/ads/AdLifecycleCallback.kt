package com.sollavo.core.ui.ads

/** What an ad reports to its host over its life: load, show, click and close. */
interface AdLifecycleCallback {
    fun onAdLoaded()
    fun onAdDisplayed()
    fun onAdFailedToLoad(adType: InterstitialAdInterface.AdType, errorCode: Int, errMessage: String?)
    fun onAdClicked()
    fun onAdClosed()
    fun onAdImpression()
    fun onError(errorCode: Int, errMessage: String?)
}
