/*
 * Runs the Facebook and Google interstitial wrappers under Robolectric by calling their SDK
 * callbacks directly. Events records each forwarded callback as a string, with load failures
 * recorded as upper-case AdType names so they can be counted and awaited. No real load succeeds
 * here, so each load ends in a failure. ShadowLoadedAd replaces InterstitialAd's isLoaded and show
 * so one chosen unit counts as loaded, which lets the last test check which of the two units
 * showWithRecycler picks.
 */
package com.sollavo.core.ui.ads

import android.os.Looper
import com.google.android.gms.ads.InterstitialAd
import com.sollavo.core.models.AdsModel
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import java.util.concurrent.TimeUnit

/**
 * The callback is also the list, so its string form is the whole event sequence in order.
 */
class Events : AdLifecycleCallback, ArrayList<String>() {
    override fun onAdLoaded() { add("loaded") }
    override fun onAdDisplayed() { add("shown") }
    /**
     * A failure is recorded as its AdType name, for example "GOOGLE". It is upper case, unlike
     * every other entry.
     */
    override fun onAdFailedToLoad(adType: InterstitialAdInterface.AdType, errorCode: Int, errMessage: String?) { add("$adType") }
    override fun onAdClicked() { add("click") }
    override fun onAdClosed() { add("closed") }
    override fun onAdImpression() { add("seen") }
    /**
     * Errors are not recorded, so they cannot change the expected sequence.
     */
    override fun onError(errorCode: Int, errMessage: String?) = Unit

    /** Runs SDK threads and timers (fake time) until [n] failures (AdType names). */
    fun awaitFailures(n: Int) = repeat(200) {
        // Counts entries equal to their own upper-case form, which only failures are. Each round
        // advances fake time by one second and sleeps 10 ms, for at most 200 rounds.
        if (count { it == it.uppercase() } < n) { shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS); Thread.sleep(10) }
    }
}

/** No AdMob load can succeed here: only the unit [loaded] counts as loaded. */
@Implements(InterstitialAd::class)
class ShadowLoadedAd {
    @RealObject private lateinit var real: InterstitialAd
    /**
     * A unit counts as loaded only when its id equals the companion's loaded value.
     */
    @Implementation fun isLoaded() = real.adUnitId == loaded
    @Implementation fun show() { shown += real.adUnitId }
    /**
     * Shared companion state: the test changes which unit is loaded and reads the ids that were
     * shown.
     */
    companion object { var loaded = "video"; val shown = mutableListOf<String>() }
}

@RunWith(RobolectricTestRunner::class)
class InterstitialAdTest {
    private val events = Events()
    /**
     * Two units: "video" as interstitial_unit_id and "novideo" as interstitial_no_video.
     */
    private val units = AdsModel(JSONObject().put("interstitial_unit_id", "video").put("interstitial_no_video", "novideo"))

    @Test
    fun facebookForwardsSdkCallbacksAndAsksAgainAfterClose() {
        val ad = FacebookInterstitialAd(getApplication(), events)
        ad.setupWithAdsModel(units)
        // The Facebook wrapper starts loading only on load(); the Google one starts during setup,
        // as the loading check further down shows.
        ad.load()
        assertTrue(ad.isAdLoading())
        events.awaitFailures(2)
        // After the failures, the wrapper is neither loading nor loaded, and showing returns
        // false.
        assertFalse(ad.isAdLoading() || ad.isAdLoaded() || ad.showWithRecycler(false, null, null))
        ad.onAdLoaded(null)
        ad.onInterstitialDisplayed(null)
        assertTrue(ad.isAdShowing())
        ad.onLoggingImpression(null)
        ad.onAdClicked(null)
        ad.onInterstitialDismissed(null)
        assertFalse(ad.isAdShowing())
        // Closing starts another load, and its failure is the third one.
        events.awaitFailures(3)
        assertEquals("[FACEBOOK, FACEBOOK, loaded, shown, seen, click, closed, FACEBOOK]", "$events")
    }

    @Test
    fun googleForwardsSdkCallbacksAndAsksAgainAfterClose() {
        val ad = GoogleInterstitialAd(getApplication(), events)
        ad.setupWithAdsModel(units)
        assertTrue(ad.isAdLoading())
        events.awaitFailures(2)
        // Neither unit choice can show while nothing is loaded.
        assertFalse(ad.isAdLoading() || ad.showWithRecycler(false, null, null) || ad.showWithRecycler(true, null, null))
        ad.onAdLoaded()
        ad.onAdOpened()
        assertTrue(ad.isAdShowing())
        ad.onAdImpression()
        ad.onAdClicked()
        ad.onAdClosed()
        assertFalse(ad.isAdShowing())
        // Closing restarts loading straight away, without a load call.
        assertTrue(ad.isAdLoading())
        events.awaitFailures(4)
        assertEquals("[GOOGLE, GOOGLE, loaded, shown, seen, click, closed, GOOGLE, GOOGLE]", "$events")
    }

    @Test
    @Config(shadows = [ShadowLoadedAd::class])
    fun googleShowsOnlyTheLoadedUnitThatIsPlayingPicks() {
        val ad = GoogleInterstitialAd(getApplication(), events)
        ad.setupWithAdsModel(units)
        // With true, the "novideo" unit is checked, and it is not loaded yet.
        assertFalse(ad.showWithRecycler(true, null, null))
        // With false, the "video" unit is checked; it is loaded, so it is shown.
        assertTrue(ad.showWithRecycler(false, null, null))
        ShadowLoadedAd.loaded = "novideo"
        // Once "novideo" counts as loaded, the true choice shows it, as recorded in the shown
        // list.
        assertTrue(ad.showWithRecycler(true, null, null))
        assertEquals(listOf("video", "novideo"), ShadowLoadedAd.shown)
    }
}
