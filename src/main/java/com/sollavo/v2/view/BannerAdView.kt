/*
 * Holds a single standard-size banner AdView inside a FrameLayout. attachAdsModel must set the
 * unit id before fetchAd is called, because loading needs that unit id.
 */
package com.sollavo.v2.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.sollavo.core.models.AdsModel

/** An AdMob banner whose unit comes from the client's AdsModel. */
class BannerAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Fixed standard banner size; the ad's size does not follow this frame's size.
     */
    private val adView = AdView(context).apply { adSize = AdSize.BANNER }

    init {
        addView(adView)
    }

    fun attachAdsModel(adsModel: AdsModel) {
        adView.adUnitId = adsModel.bannerUnitId
    }

    /**
     * Each call builds a fresh default request and loads a new ad into the same AdView.
     */
    fun fetchAd() = adView.loadAd(AdRequest.Builder().build())
}
