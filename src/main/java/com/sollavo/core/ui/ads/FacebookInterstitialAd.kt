/*
 * Wraps one Facebook Audience Network interstitial behind InterstitialAdInterface and passes its
 * listener events on to an AdLifecycleCallback. setupWithAdsModel must run first: it builds the ad
 * and its load config, then requestFacebookInterstitial starts loading. The SDK callbacks keep
 * isLoading and isShowing current. A dismissed ad triggers a new request, so the next show can use
 * a fresh ad.
 */
package com.sollavo.core.ui.ads

import android.app.Activity
import android.content.Context

import androidx.recyclerview.widget.RecyclerView

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSettings
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.sollavo.core.models.AdsModel
import com.sollavo.core.utils.Logger

@Suppress("DEPRECATION")
class FacebookInterstitialAd(private val context: Context?, private var adLoadListener: AdLifecycleCallback,
                             private val isFallback: Boolean = false) : InterstitialAdInterface, InterstitialAdListener {
    private var mFacebookAd: InterstitialAd? = null
    private var loadAdConfig: InterstitialAd.InterstitialLoadAdConfig? = null
    private var isLoading = false
    private var isShowing = false

    /**
     * Loads with the config built in setupWithAdsModel. If setup has not created the ad, the
     * NullPointerException is caught and isLoading stays as it was.
     */
    private fun requestFacebookInterstitial() {
        try {
            AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH")
            mFacebookAd!!.loadAd(loadAdConfig)
            isLoading = true
            Logger.logD("AdsManager: requestFacebookInterstitial(). Load Facebook ad")
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

    }

    /**
     * After this, load() does nothing until setupWithAdsModel builds a new ad.
     */
    override fun cancelAll() {
        if (mFacebookAd != null) {
            mFacebookAd!!.destroy()
            mFacebookAd = null
            Logger.logD("AdsManager.destroy(). Destroy facebook ad")
        }
    }

    override fun getAdType() = InterstitialAdInterface.AdType.FACEBOOK

    override fun isAdLoaded(): Boolean {
        return if (mFacebookAd != null) {
            // An ad counts as ready only if it is loaded and not invalidated.
            mFacebookAd?.isAdLoaded == true && !mFacebookAd?.isAdInvalidated!!
        } else {
            false
        }
    }

    override fun isAdLoading() = isLoading

    override fun isAdShowing() = isShowing

    override fun load() {
        // A request is sent only for an existing ad that is unloaded or invalidated. A missing ad,
        // or a valid loaded one, sets isLoading to false.
        isLoading = if (mFacebookAd != null && (!mFacebookAd!!.isAdLoaded || mFacebookAd!!.isAdInvalidated)) {
            requestFacebookInterstitial()
            true
        } else {
            false
        }
    }

    override fun onAdClicked(ad: Ad?) {
        adLoadListener.onAdClicked()
    }

    override fun onAdLoaded(ad: Ad?) {
        isLoading = false
        adLoadListener.onAdLoaded()
    }

    /**
     * Clears both flags and forwards the SDK error code and message under the FACEBOOK type.
     */
    override fun onError(ad: Ad?, error: AdError?) {
        isShowing = false
        isLoading = false
        adLoadListener.onAdFailedToLoad(InterstitialAdInterface.AdType.FACEBOOK, error?.errorCode!!, error.errorMessage)
    }

    override fun onInterstitialDismissed(ad: Ad?) {
        isShowing = false
        adLoadListener.onAdClosed()
        // Reloads right away so that another ad is ready for the next show.
        requestFacebookInterstitial()
    }

    override fun onInterstitialDisplayed(ad: Ad?) {
        isShowing = true
        adLoadListener.onAdDisplayed()
    }

    override fun onLoggingImpression(ad: Ad?) {
        adLoadListener.onAdImpression()
    }

    override fun setListener(adLoadListener: AdLifecycleCallback) {
        this.adLoadListener = adLoadListener
    }

    override fun setupWithAdsModel(adsModel: AdsModel) {
        // isFallback picks the facebookInterstitialAd field; otherwise the unit id comes from
        // interstitialUnitId.
        val facebookUnitId: String = if (isFallback) adsModel.facebookInterstitialAd else adsModel.interstitialUnitId
        // An already loaded ad is kept, and setup returns without rebuilding it.
        if (mFacebookAd != null && mFacebookAd?.isAdLoaded!!) return
        if (context != null) {
            // The old ad is destroyed before it is replaced, so only one instance holds SDK
            // resources.
            mFacebookAd?.destroy()
            mFacebookAd = InterstitialAd(context, facebookUnitId)
            // This object is attached as listener through the load config, so it gets callbacks
            // only for loads made with loadAdConfig.
            loadAdConfig = mFacebookAd?.buildLoadAdConfig()?.withAdListener(this)?.build()
            Logger.logD("AdsManager.initAds(). Init Facebook interstitial ad")
            if (!mFacebookAd?.isAdLoaded!!) requestFacebookInterstitial()
        }
    }

    override fun showWithRecycler(isPlaying: Boolean, activity: Activity?, recycler: RecyclerView?): Boolean {
        // isShowing takes the Boolean returned by the SDK show call, or false when no valid loaded
        // ad exists.
        isShowing = if (mFacebookAd != null && mFacebookAd!!.isAdLoaded && !mFacebookAd!!.isAdInvalidated) {
            mFacebookAd!!.show()
        } else false
        return isShowing
    }
}
