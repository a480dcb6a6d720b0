package com.sollavo.core.ui.ads

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.sollavo.core.clients.SollavoDataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Records what an ad reports, one word per callback. */
class RecordingCallback : AdLifecycleCallback, ArrayList<String>() {
    override fun onAdLoaded() { add("loaded") }
    override fun onAdDisplayed() { add("displayed") }
    override fun onAdFailedToLoad(adType: InterstitialAdInterface.AdType, errorCode: Int, errMessage: String?) { add("failed $adType") }
    override fun onAdClicked() { add("clicked") }
    override fun onAdClosed() { add("closed") }
    override fun onAdImpression() { add("impression") }
    override fun onError(errorCode: Int, errMessage: String?) { add("error") }

    /** Runs the main looper until [event] has come [times] times, at most 25 s (fake) and 5 s. */
    fun await(event: String, times: Int = 1) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            if (count { it == event } >= times) return
            Thread.sleep(20)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class FacebookInterstitialAdTest {
    private val events = RecordingCallback()
    private val ad = FacebookInterstitialAd(RuntimeEnvironment.getApplication(), events)

    @Test
    fun loadFailsWithoutNetworkThenCallbacksAreForwardedAndCloseAsksAgain() {
        ad.setupWithAdsModel(SollavoDataStore.getInstance().clientFeatures.featureAds!!)
        ad.load()
        assertTrue(ad.isAdLoading())
        events.await("failed FACEBOOK")
        assertFalse(ad.isAdLoading())
        assertFalse(ad.isAdLoaded())
        assertFalse(ad.showWithRecycler(false, null, null))

        ad.onAdLoaded(null)
        ad.onInterstitialDisplayed(null)
        assertTrue(ad.isAdShowing())
        ad.onLoggingImpression(null)
        ad.onAdClicked(null)
        ad.onInterstitialDismissed(null)
        assertFalse(ad.isAdShowing())
        events.await("failed FACEBOOK", 2)
        assertEquals(listOf("failed FACEBOOK", "loaded", "displayed", "impression", "clicked", "closed", "failed FACEBOOK"), events)
    }
}
