/*
 * Manages two AdMob interstitials: one built from interstitialUnitId and one from
 * interstitialNoVideo. Both report to this object as their shared AdListener, so the callbacks
 * cannot tell which ad fired. setupWithAdsModel must run first: it stores the model, creates each
 * ad whose unit id is non-empty, and requests it. showWithRecycler picks the ad by isPlaying, and
 * closing an ad requests both again.
 */
package com.sollavo.core.ui.ads

import android.app.Activity
import android.content.Context
import android.text.TextUtils

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.sollavo.core.models.AdsModel
import com.sollavo.core.utils.Logger

class GoogleInterstitialAd(private val context: Context?, private var adLoadListener: AdLifecycleCallback) : AdListener(), InterstitialAdInterface {
    private var mAdmobAd: InterstitialAd? = null
    private var mAdmobNoVideo: InterstitialAd? = null

    /**
     * Kept so that the init methods can read the unit ids. It stays null until setupWithAdsModel
     * runs.
     */
    private var adsModel: AdsModel? = null
    private var isShowing = false


    /**
     * A null or empty interstitialNoVideo leaves mAdmobNoVideo as it is and sends no request.
     */
    private fun initAdWithNoVideo() {
        val admobNoVideoUnitId = adsModel?.interstitialNoVideo
        if (!TextUtils.isEmpty(admobNoVideoUnitId)) {
            // An already loaded or loading ad is kept, and any other is replaced by a fresh
            // object. A request follows either way, and it is skipped while a load is in flight.
            if (mAdmobNoVideo == null || !mAdmobNoVideo!!.isLoaded && !mAdmobNoVideo!!.isLoading) {
                if (context != null) {
                    mAdmobNoVideo = InterstitialAd(context)
                    mAdmobNoVideo!!.adListener = this
                    mAdmobNoVideo!!.adUnitId = admobNoVideoUnitId
                    Logger.logD("$TAG: initAds(). Init AdMob interstitial ad no video")
                }
            }
            requestNoVideoAd()
        }
    }

    /**
     * Same rule as initAdWithNoVideo, applied to interstitialUnitId and mAdmobAd.
     */
    private fun initAdWithVideo() {
        val admobVideoUnitId = adsModel?.interstitialUnitId
        if (!TextUtils.isEmpty(admobVideoUnitId)) {
            if (mAdmobAd == null || !mAdmobAd!!.isLoaded && !mAdmobAd!!.isLoading) {
                if (context != null) {
                    mAdmobAd = InterstitialAd(context)
                    mAdmobAd!!.adListener = this
                    mAdmobAd!!.adUnitId = admobVideoUnitId
                    Logger.logD("$TAG: initAds(). Init AdMob interstitial ad")
                }
            }
            requestVideoAd()
        }
    }

    /**
     * Called after any close, because the shared listener cannot tell which ad was shown.
     */
    private fun requestAds() {
        requestVideoAd()
        requestNoVideoAd()
    }

    private fun requestNoVideoAd() {
        val adRequest = AdRequest.Builder().build()
        // Exceptions and OutOfMemoryError are only printed, so a failed request leaves the ad
        // object unchanged.
        try {
            // Only isLoading is checked here, so an ad that is already loaded is still asked to
            // load again.
            if (mAdmobNoVideo != null && !mAdmobNoVideo!!.isLoading) {
                mAdmobNoVideo?.loadAd(adRequest)
                Logger.logD("$TAG: requestAdmobNoVideo(). Load ad no video")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }
    }

    private fun requestVideoAd() {
        val adRequest = AdRequest.Builder().build()
        try {
            if (mAdmobAd != null && !mAdmobAd!!.isLoading) {
                mAdmobAd?.loadAd(adRequest)
                Logger.logD("$TAG: requestAdmobInterstitial(). Load ad")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }
    }

    /**
     * Only drops the references. load() and showWithRecycler then do nothing until
     * setupWithAdsModel runs again.
     */
    override fun cancelAll() {
        mAdmobAd = null
        mAdmobNoVideo = null
    }

    override fun getAdType() = InterstitialAdInterface.AdType.GOOGLE

    /**
     * True if either ad is loaded, even when it is not the one showWithRecycler would pick. If
     * only the no-video ad is loaded and isPlaying is false, this returns true but the show call
     * returns false.
     */
    override fun isAdLoaded(): Boolean {
        Logger.logD("$TAG:  Check Ad loaded")
        if (mAdmobAd != null) {
            if (mAdmobAd!!.isLoaded) return true
        }
        if (mAdmobNoVideo != null) {
            if (mAdmobNoVideo!!.isLoaded) return true
        }
        return false
    }

    override fun isAdLoading(): Boolean {
        Logger.logD("$TAG:  Check Ad is loading")
        // Only mAdmobAd is checked when it exists. If the video ad is idle while the no-video ad
        // is loading, this returns false.
        val admob: InterstitialAd? = mAdmobAd ?: mAdmobNoVideo
        return admob?.isLoading ?: false
    }

    override fun isAdShowing() = isShowing

    override fun load() {
        // Each ad is requested only if it is neither loaded nor loading.
        if (mAdmobAd != null && !mAdmobAd!!.isLoaded && !mAdmobAd!!.isLoading) {
            Logger.logD("$TAG:  Load Ad with video")
            requestVideoAd()
        }
        if (mAdmobNoVideo != null && !mAdmobNoVideo!!.isLoaded && !mAdmobNoVideo!!.isLoading) {
            Logger.logD("$TAG:  Load Ad without video")
            requestNoVideoAd()
        }
    }

    override fun onAdClicked() {
        adLoadListener.onAdClicked()
    }

    override fun onAdClosed() {
        isShowing = false
        adLoadListener.onAdClosed()
        requestAds()
    }

    /**
     * A failure from either ad is reported with the GOOGLE type and a fixed message. No retry is
     * made here.
     */
    override fun onAdFailedToLoad(errorCode: Int) {
        isShowing = false
        Logger.logD("$TAG: Ad Failed to load with error code $errorCode")
        adLoadListener.onAdFailedToLoad(InterstitialAdInterface.AdType.GOOGLE, errorCode, "Ad failed to load")
    }

    override fun onAdImpression() {
        Logger.logD("$TAG: On ad impression")
        adLoadListener.onAdImpression()
    }

    override fun onAdLeftApplication() {
        Logger.logD("$TAG: On ad left application")
    }

    /**
     * No flag is cleared here; the loading state is read from the SDK objects each time.
     */
    override fun onAdLoaded() {
        adLoadListener.onAdLoaded()
    }

    override fun onAdOpened() {
        isShowing = true
        adLoadListener.onAdDisplayed()
    }

    override fun setListener(adLoadListener: AdLifecycleCallback) {
        this.adLoadListener = adLoadListener
    }

    override fun setupWithAdsModel(adsModel: AdsModel) {
        this.adsModel = adsModel
        initAdWithVideo()
        initAdWithNoVideo()
    }

    override fun showWithRecycler(isPlaying: Boolean, activity: Activity?, recycler: RecyclerView?): Boolean {
        // Reset first, so isShowing becomes true only if a show call is made in this invocation.
        isShowing = false
        // When isPlaying is false the ad from interstitialUnitId is shown; when it is true the
        // no-video ad is shown. The other ad is never tried as a fallback.
        if (!isPlaying) {
            if (mAdmobAd != null) {
                if (mAdmobAd!!.isLoaded) {
                    mAdmobAd!!.show()
                    isShowing = true
                    Logger.logD("$TAG: showInterstitial(). Simple AdMob interstitial ad show")
                }
            }
        } else {
            if (mAdmobNoVideo != null) {
                if (mAdmobNoVideo!!.isLoaded) {
                    mAdmobNoVideo!!.show()
                    isShowing = true
                    Logger.logD("$TAG: showInterstitial(). NoVideo AdMob interstitial ad show")
                }
            }
        }
        return isShowing
    }

    companion object {
        const val TAG = "GOOGLE_INTERSTITIAL"
    }

}
