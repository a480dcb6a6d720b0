/*
 * Serves as a test screen for ad and preroll behaviour. It fetches a banner ad when the client
 * features include an ads model. It also creates a floating ad whose show button is tinted green
 * after a load and back to the accent colour after the ad closes. Two buttons size and load the
 * floating ad, and another button shows it. A last button opens PrerollImageActivity with a fixed
 * duration and image.
 */
package com.sollavo.v2.activities

import android.content.Intent
import android.os.Bundle

import androidx.core.content.ContextCompat

import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.ui.ads.AdLifecycleCallback
import com.sollavo.core.ui.ads.InterstitialAdInterface
import com.sollavo.core.ui.ads.OguryFloatingAd
import com.nobexinc.v2.rc.R

import kotlinx.android.synthetic.main.activity_test.*

class TestActivity : TrackableActivity() {
    override fun getScrollView() = null

    var ad : OguryFloatingAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)

        // featureAds may be null; in that case the banner view is never given a model and no ad is
        // fetched.
        val adsModel = SollavoDataStore.getInstance().clientFeatures.featureAds

        adsModel?.let {
            adView.attachAdsModel(adsModel)
            adView.fetchAd()
        }

        // Only onAdLoaded and onAdClosed do anything, using the show button's tint as the
        // load-state indicator; the other callbacks are empty.
        ad = OguryFloatingAd(
            this,
            object : AdLifecycleCallback {
                override fun onAdLoaded() {
                    showBtn.backgroundTintList = ContextCompat.getColorStateList(this@TestActivity, R.color.green)
                }

                override fun onAdDisplayed() {
                }

                override fun onAdFailedToLoad(adType: InterstitialAdInterface.AdType, errorCode: Int, errMessage: String?) {
                }

                override fun onAdClicked() {
                }

                override fun onAdClosed() {
                    showBtn.backgroundTintList = ContextCompat.getColorStateList(this@TestActivity, R.color.accent)
                }

                override fun onAdImpression() {
                }

                override fun onError(errorCode: Int, errMessage: String?) {
                }
            }
        )



        // The tint is reset before loading, so green means that this particular load has finished;
        // the two load buttons differ only in the flag passed to calculateSize.
        loadBtn180.setOnClickListener {
            showBtn.backgroundTintList = ContextCompat.getColorStateList(this@TestActivity, R.color.accent)
            ad?.calculateSize(false)
            ad?.load()
        }
        loadBtn216.setOnClickListener {
            showBtn.backgroundTintList = ContextCompat.getColorStateList(this@TestActivity, R.color.accent)
            ad?.calculateSize(true)
            ad?.load()
        }

        showBtn.setOnClickListener {
            // Shows the ad with false and no recycler, and does not check whether a load has
            // finished first.
            ad?.showWithRecycler(false, this, null)
        }


        activityTest.setOnClickListener {
            // Passes a duration of 10 and a fixed image URL through the keys that
            // PrerollImageActivity reads.
            val intent = Intent(this@TestActivity, PrerollImageActivity::class.java).apply {
                putExtra(PrerollImageActivity.PREROLL_DURATION_KEY, 10)
                putExtra(PrerollImageActivity.PREROLL_IMAGE_URL_KEY, "https://static.toiimg.com/thumb/72975551.cms?width=680&height=512&imgsize=881753")
            }
            startActivity(intent)
        }

    }
}
