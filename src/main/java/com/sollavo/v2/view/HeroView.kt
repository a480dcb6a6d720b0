/*
 * Builds the home list's top row as stacked layers, in the order they are added: an optional
 * blurred copy of the image, the rounded image, a bottom text block, a like toggle at the bottom
 * end, and a banner at the top created on the first resume that qualifies. setImage, setShow and
 * setSong each set the texts and then go through loadImage. loadImage remembers the URL, so a
 * later change to setBlurBackground can reload both image layers in the new mode. onMeasure can
 * derive the height from the width and imageRatio. The banner logic runs only if this view is
 * registered as an observer on a Lifecycle.
 */
package com.sollavo.v2.view

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.nobexinc.v2.rc.R
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel

/**
 * The home list's top row: the current show (title, host, image), the playing song (title, artist,
 * image) or a plain image, with a like control and, when ads are available and allowed, a banner.
 */
class HeroView(context: Context) : FrameLayout(context), LifecycleObserver {

    /**
     * Sits under imageView because it is added first, and is visible only while blurBackground is
     * true.
     */
    private val blurView = SimpleDraweeView(context)
    val imageView = SimpleDraweeView(context)
    val titleView = TextView(context)
    val subtitleView = TextView(context)
    val likeView = LikeView(context)
    private val textContainer = LinearLayout(context)
    /**
     * Stays null until onResume runs with both ad flags set and ad features present.
     */
    var bannerView: BannerAdView? = null
        private set

    /**
     * onResume requests an ad only while both this flag and allowAdRequest are true.
     */
    private var isAdAvailable = false
    private var allowAdRequest = false
    private var useMeasuredDimm = true
    private var blurBackground = false
    /**
     * A value of 0 or less turns off the ratio-based height in onMeasure.
     */
    private var imageRatio = 0f
    /**
     * Kept so setBlurBackground can reload the current image in the new mode.
     */
    private var imageUrl: String? = null

    init {
        addView(blurView, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        addView(imageView, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The radius is 8 dp converted to pixels; at density 2 it is 16 px.
        imageView.hierarchy.roundingParams =
            RoundingParams.fromCornersRadius(8 * resources.displayMetrics.density)
        // Dark until an image shows (and with none), so the white texts read.
        imageView.hierarchy.setPlaceholderImage(R.color.primary_dark)
        textContainer.orientation = LinearLayout.VERTICAL
        // setPadding takes raw pixels, so this padding does not scale with screen density.
        textContainer.setPadding(24, 24, 24, 24)
        titleView.setTextColor(Color.WHITE)
        titleView.textSize = 20f
        subtitleView.setTextColor(Color.WHITE)
        textContainer.addView(titleView)
        textContainer.addView(subtitleView)
        // Added after the images, so the text draws over them, anchored to the bottom.
        addView(textContainer, LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        addView(likeView, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
        // Hides the blur layer and sets CENTER_CROP. imageUrl is still null here, so loadImage
        // only clears both layers.
        setBlurBackground(false)
    }

    fun setAdAvailable(available: Boolean) {
        isAdAvailable = available
    }

    fun setAllowAdRequest(allow: Boolean) {
        allowAdRequest = allow
    }

    fun removeCornerRadius() {
        imageView.hierarchy.roundingParams = null
    }

    /** When true (the default), the height follows the measured width and the image ratio. */
    fun needToUseMeasuredDimm(use: Boolean) {
        useMeasuredDimm = use
        requestLayout()
    }

    /** A blurred copy of the image fills the background, and the image itself is fitted. */
    fun setBlurBackground(blur: Boolean) {
        blurBackground = blur
        blurView.visibility = if (blur) VISIBLE else GONE
        // With blur on, the whole image is fitted over the blurred fill. With blur off, it is
        // cropped to fill the frame.
        imageView.hierarchy.setActualImageScaleType(
            if (blur) ScalingUtils.ScaleType.FIT_CENTER else ScalingUtils.ScaleType.CENTER_CROP
        )
        // Reloads the remembered URL so the blur layer matches the new mode.
        loadImage(imageUrl)
    }

    /** Width to height; 0 keeps the height the layout gives. */
    fun setImageRatio(ratio: Float) {
        // Returns early when the ratio is unchanged, so no layout pass is requested.
        if (imageRatio == ratio) return
        imageRatio = ratio
        requestLayout()
    }

    fun hideLikeView() {
        likeView.visibility = GONE
    }

    fun showLikeView() {
        likeView.visibility = VISIBLE
    }

    fun setImage(url: String?) {
        // Clears both texts, so the text block is hidden. likeView keeps whatever it was last
        // bound to.
        showTexts(null, null)
        loadImage(url)
    }

    fun setShow(show: ShowModel?, state: LikeView.LikeViewState) {
        showTexts(show?.title, show?.host)
        // A show's like is keyed by its id; a null show gives a null key, which can never be
        // liked.
        likeView.bind(show?.id, state)
        loadImage(show?.imageUrl)
    }

    fun setSong(song: SongModel?, state: LikeView.LikeViewState) {
        showTexts(song?.title, song?.artist)
        // A song is keyed by artist and title: artist "A" with title "B" gives "A - B". A null
        // song gives a null key.
        likeView.bind(song?.let { "${it.artist} - ${it.title}" }, state)
        loadImage(song?.imageUrl)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        if (!isAdAvailable || !allowAdRequest) return
        // Without an ads feature in the client features, nothing is created or fetched.
        val adsModel = SollavoDataStore.getInstance().clientFeatures?.featureAds ?: return
        // The banner is created and given its unit only once; later resumes reuse it.
        val banner = bannerView ?: BannerAdView(context).also {
            bannerView = it
            // Added last, so it draws above every other layer, pinned to the top.
            addView(it, LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))
            // An AdView takes its unit id only once.
            it.attachAdsModel(adsModel)
        }
        // Every qualifying resume loads a fresh ad into the same banner.
        banner.fetchAd()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (useMeasuredDimm && imageRatio > 0) {
            // The width divided by the ratio gives a Float height, which is then truncated. For
            // example, a width of 1080 with ratio 1.5 gives a height of 720.
            val height = (MeasureSpec.getSize(widthMeasureSpec) / imageRatio).toInt()
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        } else {
            // Without a usable ratio, or when the measured size is turned off, the parent's height
            // spec is used as given.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    private fun showTexts(title: String?, subtitle: String?) {
        titleView.text = title
        subtitleView.text = subtitle
        // When both texts are null or empty, the block is hidden so no empty padded strip covers
        // the image.
        textContainer.visibility = if (TextUtils.isEmpty(title) && TextUtils.isEmpty(subtitle)) GONE else VISIBLE
    }

    private fun loadImage(url: String?) {
        imageUrl = url
        imageView.setImageURI(url)
        if (!blurBackground || TextUtils.isEmpty(url)) {
            // The cast selects the Uri overload, because a bare null would match both the String
            // and the Uri versions.
            blurView.setImageURI(null as Uri?)
            return
        }
        // The blur is applied as a pipeline postprocessor, with a radius of BLUR_RADIUS, on a
        // separate request for the same URL.
        val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
            .setPostprocessor(IterativeBoxBlurPostProcessor(BLUR_RADIUS)).build()
        // Passing the old controller lets Fresco reuse it instead of building a new one.
        blurView.controller = Fresco.newDraweeControllerBuilder()
            .setOldController(blurView.controller).setImageRequest(request).build()
    }

    companion object {
        private const val BLUR_RADIUS = 25
    }
}
