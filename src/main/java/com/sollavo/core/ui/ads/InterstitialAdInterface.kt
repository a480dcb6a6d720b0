/*
 * The contract that each full-screen ad network wrapper follows: it is set up from an AdsModel,
 * given a listener, loaded, and then shown with showWithRecycler. The Boolean that
 * showWithRecycler returns tells whether the ad was shown, and AdType names the network.
 */
package com.sollavo.core.ui.ads

import android.app.Activity

import androidx.recyclerview.widget.RecyclerView

import com.sollavo.core.models.AdsModel

/** One full-screen ad network, set up from the client's AdsModel. */
interface InterstitialAdInterface {
    enum class AdType { FACEBOOK, GOOGLE, OGURY }

    fun cancelAll()
    fun getAdType(): AdType
    fun isAdLoaded(): Boolean
    fun isAdLoading(): Boolean
    fun isAdShowing(): Boolean
    fun load()
    fun setListener(adLoadListener: AdLifecycleCallback)
    fun setupWithAdsModel(adsModel: AdsModel)
    fun showWithRecycler(isPlaying: Boolean, activity: Activity?, recycler: RecyclerView?): Boolean
}
