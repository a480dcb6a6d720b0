package com.sollavo.core.ui.ads

import android.app.Activity

import androidx.recyclerview.widget.RecyclerView

import com.ogury.floating.FloatingAd
import com.ogury.floating.FloatingAdListener
import com.sollavo.core.clients.SollavoDataStore

/**
 * The Ogury floating ad, with the asset key and ad unit id of the client's OguryAdModel. It is not
 * shown over an activity of the model's blacklist.
 */
class OguryFloatingAd(activity: Activity, private val callback: AdLifecycleCallback) : FloatingAdListener {
    private val model = SollavoDataStore.getInstance().clientFeatures.featureAds?.oguryAdModel
    private val density = activity.resources.displayMetrics.density
    private val floatingAd = FloatingAd(model?.assetKey.orEmpty(), model?.oguryAdId.orEmpty(), this)
    private var size = 0

    /** The large ad is 216 dp wide, the small one 180 dp. */
    fun calculateSize(isLarge: Boolean) {
        size = ((if (isLarge) 216 else 180) * density).toInt()
    }

    fun load() = floatingAd.load(size)

    fun showWithRecycler(isPlaying: Boolean, activity: Activity?, recycler: RecyclerView?): Boolean {
        if (activity == null || !floatingAd.isLoaded() || model?.blackListActivities?.contains(activity.javaClass) == true) return false
        floatingAd.show(activity)
        return true
    }

    override fun onAdLoaded() = callback.onAdLoaded()

    override fun onAdFailed(errorCode: Int, message: String) =
        callback.onAdFailedToLoad(InterstitialAdInterface.AdType.OGURY, errorCode, message)

    override fun onAdDisplayed() = callback.onAdDisplayed()

    override fun onAdClosed() = callback.onAdClosed()
}
