package com.sollavo.core.ui.ads

import com.google.android.gms.ads.InterstitialAd
import com.sollavo.core.models.AdsModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** Stands in for an AdMob load, which cannot succeed here: only the unit [loaded] is loaded. */
@Implements(InterstitialAd::class)
class ShadowLoadedInterstitialAd {
    @RealObject private lateinit var real: InterstitialAd
    @Implementation fun isLoaded() = real.adUnitId == loaded
    @Implementation fun show() { shown += real.adUnitId }
    companion object { var loaded = "video"; val shown = mutableListOf<String>() }
}

@RunWith(RobolectricTestRunner::class)
class GoogleInterstitialAdTest {
    private val events = RecordingCallback()
    private val ad = GoogleInterstitialAd(RuntimeEnvironment.getApplication(), events)
    private val adsModel = AdsModel(JSONObject().put("interstitial_unit_id", "video").put("interstitial_no_video", "novideo"))

    @Test
    fun bothUnitsFailHereCallbacksReachTheListenerAndCloseAsksAgain() {
        ad.setupWithAdsModel(adsModel)
        assertTrue(ad.isAdLoading())
        events.await("failed GOOGLE", 2)
        assertFalse(events.toString(), ad.isAdLoading())
        assertFalse(ad.showWithRecycler(false, null, null) || ad.showWithRecycler(true, null, null))

        ad.onAdLoaded()
        ad.onAdOpened()
        assertTrue(ad.isAdShowing())
        ad.onAdImpression()
        ad.onAdClicked()
        ad.onAdLeftApplication()
        ad.onAdClosed()
        assertFalse(ad.isAdShowing())
        assertTrue(ad.isAdLoading())
        events.await("failed GOOGLE", 4)
        assertEquals(listOf("failed GOOGLE", "failed GOOGLE", "loaded", "displayed", "impression", "clicked", "closed",
            "failed GOOGLE", "failed GOOGLE"), events)
    }

    @Test
    @Config(shadows = [ShadowLoadedInterstitialAd::class])
    fun showsOnlyTheLoadedUnitThatIsPlayingPicks() {
        ad.setupWithAdsModel(adsModel)
        assertTrue(ad.isAdLoaded())
        assertFalse(ad.showWithRecycler(true, null, null))
        assertTrue(ad.showWithRecycler(false, null, null))
        ShadowLoadedInterstitialAd.loaded = "novideo"
        assertTrue(ad.showWithRecycler(true, null, null))
        assertEquals(listOf("video", "novideo"), ShadowLoadedInterstitialAd.shown)
    }
}
