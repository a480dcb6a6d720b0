/*
 * Shows one section's tiles as a row of cards that the user can scroll. The adapter builds each
 * row item from one of two layouts, chosen by isTileHasMargins. When binding, it first sizes the
 * item to the screen width and then hands the tile to TileViewHolder.onBindView. That method
 * either loads the tile's sourceUrl in a WebView card, or fills the normal card with a title,
 * subtitle, social icon and a Fresco image. Clicks and long clicks resolve the holder's current
 * position and pass the matching TileModel to mListener.
 */
package com.sollavo.v2.adapter.home

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.SectionModel
import com.sollavo.core.models.TileModel
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.view.TwitterTextView
import com.nobexinc.v2.rc.R
import java.util.ArrayList
import java.util.EnumSet
import java.util.Locale

class ScrollTilesAdapter(private val context: Context, private val sectionParent: SectionModel, private val mTiles: ArrayList<TileModel>, private var mListener: HomeTilesAdapter.OnItemClickListener) : RecyclerView.Adapter<HomeViewHolder>() {

	/**
	 * Set once in init and read by every holder. True selects the older item_home_tile layout and
	 * style rules; false selects item_home_tile_new.
	 */
	var isTileHasMargins: Boolean = false

	/**
	 * Margins are used only when the features model asks for exactly 3 columns with tile margins.
	 * A null features model leaves the flag false, and a NullPointerException while reading the
	 * data store sets it to true.
	 */
	init {
		try {
			val dataStoreInstance = SollavoDataStore.getInstance()
			val featuresModel = dataStoreInstance.featuresModel

			if (featuresModel != null) {
				isTileHasMargins = featuresModel.numOfColumns == 3 && featuresModel.useTileMargin
			}
		} catch (e: NullPointerException) {
			e.printStackTrace()
			isTileHasMargins = true
		}
	}

	/**
	 * Replaces the item's layout params with a fixed width but keeps the height set in the
	 * holder's init. Example: a 1080px screen, a scrolling section with 5 tiles and itemsPerRow 3,
	 * and a padding of 16px. The width drops by 108 to 972, then (972 - 32) / 3 = 313px per tile.
	 */
	private fun calculateWidth(holder: HomeViewHolder, position: Int) {
		val layoutParams = holder.itemView.layoutParams
		if (layoutParams != null) {
			val displayMetrics = context.resources.displayMetrics
			var width = displayMetrics.widthPixels

			// Showing 10% less width lets part of the next tile peek in, which hints that the row
			// scrolls. This happens only when there are more tiles than fit in one row.
			if (sectionParent.scroll && mTiles.size > sectionParent.itemsPerRow) {
				val tenPercent = (width * 10) / 100
				width -= tenPercent
			}
			// itemsPerRow must be positive. A list shorter than a row spreads its tiles over the
			// full width instead.
			val count = Math.min(mTiles.size, sectionParent.itemsPerRow)
			val tileWidth = (width - context.resources.getDimensionPixelSize(R.dimen.home_tile_padding) * 2) / count
			val margin = ViewGroup.MarginLayoutParams(tileWidth, layoutParams.height)
			// Only the last tile gets an end margin, so the row's trailing edge matches the
			// leading padding.
			if (position == mTiles.size - 1) {
				margin.marginEnd = context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
			}

			holder.itemView.layoutParams = margin
		}
	}

	private fun createHolder(): HomeViewHolder {
		val res: Int
		if (isTileHasMargins) {
			Logger.logD(TAG + ": Get OLD tiles layout")
			res = R.layout.item_home_tile
		} else {
			Logger.logD(TAG + ": Get NEW tiles layout")
			res = R.layout.item_home_tile_new
		}

		val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		// Inflated without a parent, so the view starts with no layout params. The holder's init
		// assigns them, and that is what calculateWidth's non-null check relies on.
		val view = inflater.inflate(res, null, false)
		Logger.logD(TAG + ": + onCreateViewHolder. Created TileViewHolder")
		return TileViewHolder(view)
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
		return createHolder()
	}

	override fun onBindViewHolder(holder: HomeViewHolder, position: Int) {
		calculateWidth(holder, position)
		holder.onBindView(position)
	}

	override fun getItemCount(): Int {
		return mTiles.size
	}

	inner class TileViewHolder(itemView: View) : HomeViewHolder(itemView), View.OnLongClickListener {

		private var tvTitle: TextView? = null
		private var socialImg: ImageView? = null
		private var tvSubtitle: TwitterTextView? = null
		private var ivImage: SimpleDraweeView? = null
		private var imagesContainer: ViewGroup? = null
		private var textContainer: ViewGroup? = null
		private var webTile: CardView? = null
		private var originalTile: CardView? = null
		private var tileWebView: WebView? = null
		private var numOfColumns: Int = 0
		private var defaultWidth: Int = 0

		/**
		 * Looks up the view references and sets a starting size. If anything throws, the error is
		 * printed and the remaining fields keep their null or zero defaults.
		 */
		init {
			try {
				tvTitle = itemView.findViewById<TextView>(R.id.home_tile_title)
				socialImg = itemView.findViewById<ImageView>(R.id.social_icon)
				// Right-aligns the title for RTL locales, but only in the old layout and not for
				// the Galatz app.
				if (isTileHasMargins) {
					if (!AppConfigDataStore.getInstance().isGalatzApp) {
						if (LocaleUtils.getInstance().isRtlLocale) {
							tvTitle?.gravity = Gravity.RIGHT
						}
					}
				}
				tvSubtitle = itemView.findViewById<TwitterTextView>(R.id.home_tile_subtitle)
				ivImage = itemView.findViewById<SimpleDraweeView>(R.id.home_tile_image)
				imagesContainer = itemView.findViewById<ViewGroup>(R.id.images_container)
				textContainer = itemView.findViewById<ViewGroup>(R.id.tile_text_container)
				webTile = itemView.findViewById<CardView>(R.id.webTileHolder)
				originalTile = itemView.findViewById<CardView>(R.id.originalTileHolder)
				tileWebView = itemView.findViewById<WebView>(R.id.tileWebView)

				itemView.setOnLongClickListener(this)
				// Uses the same min rule as calculateWidth, so a short list spreads its tiles
				// across the full screen.
				numOfColumns = Math.min(sectionParent.itemsPerRow, mTiles.size)

				defaultWidth = itemView.context.resources.displayMetrics.widthPixels / numOfColumns
				val height: Int

				// With more than two columns the tiles are taller than wide
				if (numOfColumns <= 2) {
					// Example: 1080px with 2 columns gives square 540x540 tiles.
					height = defaultWidth
				} else {
					height = (defaultWidth / 0.6428571428571429).toInt()
				}

				itemView.layoutParams = GridLayoutManager.LayoutParams(defaultWidth, height)
				// A single column lets the text take its natural height. With several columns the
				// text shares the card's height by weight 40, against the image's weight 60 set in
				// changeImageContainerSize.
				if (numOfColumns == 1) {
					textContainer?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				} else {
					textContainer?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 40f)
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}

		/**
		 * Type-specific icons take priority. For other types, the click URL's scheme picks the
		 * store or WhatsApp icon, and anything else falls back to the article icon. Every result
		 * has an RTL variant.
		 */
		@DrawableRes
		private fun getDrawableResId(tile: TileModel): Int {
			val isRTL = LocaleUtils.getInstance().isRtlLocale

			when (tile.type) {
				TileModel.Type.FACEBOOK -> return if (isRTL) R.drawable.ic_tile_facebook_rtl else R.drawable.ic_tile_facebook
				TileModel.Type.TWITTER -> return if (isRTL) R.drawable.ic_tile_twitter_rtl else R.drawable.ic_tile_twitter
				TileModel.Type.INSTAGRAM -> return if (isRTL) R.drawable.ic_tile_instagram_rtl else R.drawable.ic_tile_instagram
				TileModel.Type.VIDEO -> return if (isRTL) R.drawable.ic_tile_video_rtl else R.drawable.ic_tile_video
				TileModel.Type.LISTEN_AGAIN, TileModel.Type.STREAM -> return if (isRTL) R.drawable.ic_tile_listen_rtl else R.drawable.ic_tile_listen
				TileModel.Type.PODCAST -> return if (isRTL) R.drawable.ic_tile_podcast_rtl else R.drawable.ic_tile_podcast
				TileModel.Type.PRIVATE_COLLECTION -> return if (isRTL) R.drawable.ic_tile_private_collection_rtl else R.drawable.ic_tile_private_collection
				TileModel.Type.PAGE_LINK -> return if (isRTL) R.drawable.link_rtl else R.drawable.link
				else -> {
				}
			}

			val link = tile.clickUrl
			if (!TextUtils.isEmpty(link)) {
				// TextUtils.isEmpty returned false, so link is non-null here. Lowercasing makes
				// the scheme match case-insensitive, so "MARKET:..." counts as market.
				if (link!!.toLowerCase(Locale.getDefault()).startsWith("market:")) {
					return if (isRTL) R.drawable.ic_tile_playmarket_rtl else R.drawable.ic_tile_playmarket
				}
				if (link.toLowerCase(Locale.getDefault()).startsWith("whatsapp:")) {
					return if (isRTL) R.drawable.ic_tile_whatsap_rtl else R.drawable.ic_tile_whatsap
				}
			}
			return if (isRTL) R.drawable.ic_tile_article_rtl else R.drawable.ic_tile_article
		}

		/**
		 * The old layout keeps its XML sizes, except in the Galatz app. Otherwise a hidden image
		 * collapses the container to wrap its content and flattens its card corners.
		 */
		private fun changeImageContainerSize(isHiddenImage: Boolean) {
			if (isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp) {
				return
			}

			var layoutParams: LinearLayout.LayoutParams
			val imageContainer = imagesContainer

			if (isHiddenImage) {
				layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				if (imageContainer is CardView) {
					imageContainer.radius = 0.0f
					imageContainer.setUseCompatPadding(false)
				}
			} else {
				layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 60f)
				if (numOfColumns == 1) {
					// With one column the image gets a fixed height of 40% of the tile width, for
					// example 432px on a 1080px screen.
					layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultWidth * 40 / 100)
				}
			}

			if (numOfColumns == 1) {
				// One-column tiles grow to fit their content instead of keeping the height set in
				// init.
				itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
			}

			imagesContainer!!.layoutParams = layoutParams
		}

		override fun handleClick(v: View) {
			val adapterPosition = adapterPosition
			Logger.logD(TAG + ": Handle tile click at position: " + adapterPosition)
			// adapterPosition is negative when the holder no longer maps to an adapter item, so no
			// tile can be looked up.
			if (adapterPosition >= 0) {
				mListener.onTileClick(mTiles[adapterPosition], adapterPosition, itemView)
			} else {
				Logger.logE("FATAL ERROR: Position less then 0")
			}
		}

		// onBind
		override fun onBindView(position: Int) {
			val tile = mTiles[position]
			Logger.logD(TAG + ": Setup tile at position: " + position)
			// The visibility of both cards is set on every bind. Recycled holders can switch
			// between web and normal tiles, so each bind must undo the previous one.
			if (tile.type == TileModel.Type.WEB) {
				webTile!!.visibility = View.VISIBLE
				originalTile!!.visibility = View.GONE

				tileWebView!!.clearFocus()
				// A released touch on the web content counts as a tile click
				tileWebView!!.setOnTouchListener { view, event ->
					if (event.action == MotionEvent.ACTION_UP) {
						handleClick(view)
					}
					// Returning true consumes every touch, so the page itself never scrolls or
					// receives taps. Only ACTION_UP triggers the tile click.
					true
				}
				tileWebView!!.settings.loadWithOverviewMode = true
				tileWebView!!.settings.useWideViewPort = false
				tileWebView!!.setInitialScale(100)
				tileWebView!!.settings.builtInZoomControls = true
				tileWebView!!.settings.displayZoomControls = false
				tileWebView!!.settings.setSupportZoom(false)
				tileWebView!!.settings.setAppCacheEnabled(true)
				tileWebView!!.settings.databaseEnabled = true
				tileWebView!!.settings.domStorageEnabled = true
				tileWebView!!.isHorizontalScrollBarEnabled = false
				tileWebView!!.isVerticalScrollBarEnabled = false
				tileWebView!!.webChromeClient = WebChromeClient()
				tileWebView!!.webViewClient = WebViewClient()
				val userAgent = tileWebView!!.settings.userAgentString
				tileWebView!!.settings.userAgentString = userAgent
				tileWebView!!.loadUrl(tile.sourceUrl)
			} else {
				webTile!!.visibility = View.GONE
				originalTile!!.visibility = View.VISIBLE

				if (!isTileHasMargins) {
					originalTile!!.radius = context.resources.getDimension(R.dimen.tab_indicator)
				}
				// The tile name is preferred, and the title is the fallback. The title view is
				// hidden when both are empty.
				if (!AppConfigDataStore.getInstance().isGalatzApp) {
					tvTitle!!.visibility = View.VISIBLE
					var name = tile.tileName
					if (TextUtils.isEmpty(name)) {
						name = tile.title
					}

					tvTitle!!.text = name

					if (TextUtils.isEmpty(tvTitle!!.text)) {
						tvTitle!!.visibility = View.GONE
					}
					tvSubtitle!!.setTextColor(ContextCompat.getColor(context, R.color.tiles_subtitle_color))
				} else {
					// This branch sets no text, so the check applies to whatever text the view
					// already holds.
					if (TextUtils.isEmpty(tvTitle!!.text)) {
						tvTitle!!.visibility = View.GONE
					}
					tvSubtitle!!.setTextColor(ContextCompat.getColor(context, R.color.gray7))
				}

				// Social and video tiles hide the title and rely on the icon. TWITTER_NEWS is in
				// the icon set below but not in this set, so it keeps its title.
				if (EnumSet.of(TileModel.Type.FACEBOOK
						, TileModel.Type.TWITTER
						, TileModel.Type.VIDEO
						, TileModel.Type.INSTAGRAM).contains(tile.type)) {
					tvTitle!!.visibility = View.GONE
				}
				// INVISIBLE rather than GONE keeps the icon's space reserved, so text doesn't
				// shift between tiles with and without an icon.
				socialImg!!.visibility = View.INVISIBLE
				if (EnumSet.of(TileModel.Type.FACEBOOK
						, TileModel.Type.TWITTER
						, TileModel.Type.VIDEO
						, TileModel.Type.TWITTER_NEWS
						, TileModel.Type.INSTAGRAM).contains(tile.type)) {
					val drawableID = getDrawableResId(tile)

					socialImg!!.setImageResource(drawableID)
					socialImg!!.visibility = View.VISIBLE
				}

				// Only TWITTER tiles let TwitterTextView apply its formatting.
				tvSubtitle!!.setSuppressFormatting(tile.type != TileModel.Type.TWITTER)
				if (isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp) {
					if (tile.type == TileModel.Type.STREAM) {
						tvSubtitle!!.text = tile.title
					} else {
						tvSubtitle!!.text = tile.tileSubtitle
					}
				} else {
					// When the title view is hidden, the subtitle shows the tile's title so that
					// some name is still displayed.
					if (tvTitle!!.visibility == View.GONE) {
						tvSubtitle!!.text = tile.title
					} else {
						tvSubtitle!!.text = tile.subtitle
					}
				}

				// In the new layout, a tile without a title gets a larger subtitle: 18sp for one
				// column, 12sp otherwise. A tile with a title uses a 14sp title.
				if (!isTileHasMargins) {
					if (tvTitle!!.visibility == View.GONE) {
						val subTextSize: Float
						if (numOfColumns == 1) {
							subTextSize = 18.0f
						} else {
							subTextSize = 12.0f
						}
						tvSubtitle!!.textSize = subTextSize
						tvSubtitle!!.setPadding(0, tvTitle!!.paddingTop, 0, 0)
					} else {
						tvTitle!!.textSize = 14.0f
						tvSubtitle!!.setPadding(0, 0, 0, 0)
						tvTitle!!.setPadding(0, tvTitle!!.paddingTop, 0, 0)
					}
				}
				setImage(tile)
			}
		}

		// onLongClick
		override fun onLongClick(v: View): Boolean {
			val adapterPosition = adapterPosition
			Logger.logD(TAG + ": Handle long tile click at position: " + adapterPosition)
			if (adapterPosition >= 0) {
				mListener.onLongTileClick(mTiles[adapterPosition], adapterPosition, itemView)
			} else {
				Logger.logE("FATAL ERROR: Position less then 0")
			}
			return true
		}

		// setImage
		fun setImage(tile: TileModel) {
			var imageUrl = tile.imageUrl
			// The image is hidden when there is no URL or either thumbnail dimension is 0. The
			// Galatz app always shows it.
			var isHiddenImage = TextUtils.isEmpty(imageUrl) || tile.thumbnailWidth == 0.0 || tile.thumbnailHeight == 0.0
			if (isHiddenImage && AppConfigDataStore.getInstance().isGalatzApp) {
				isHiddenImage = false
			}
			changeImageContainerSize(isHiddenImage)
			if (isHiddenImage) {
				ivImage!!.visibility = View.GONE

			} else {
				ivImage!!.visibility = View.VISIBLE

				val stationInfoModel = SollavoDataStore.getInstance().currentStationInfo
				// A logo resource id of 0 falls back to R.drawable.logo_station. It serves as both
				// the placeholder and the failure image.
				var resId = stationInfoModel.stationLogoResourceId
				if (resId == 0) {
					resId = R.drawable.logo_station
				}

				// Only reachable in the Galatz app when the URL is empty. The configured station
				// logo URL is loaded instead.
				if (TextUtils.isEmpty(imageUrl)) {
					imageUrl = AppConfigDataStore.getInstance().stationLogoUrl
				}

				val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
						.setProgressiveRenderingEnabled(true).build()

				// Passing the previous controller lets Fresco reuse it when a recycled holder
				// binds a new image.
				val controller = Fresco.newDraweeControllerBuilder()
						.setOldController(ivImage!!.controller)
						.setAutoPlayAnimations(true)
						.setImageRequest(imageRequest)
						.build()

				var scaleType = ScalingUtils.ScaleType.CENTER_CROP
				// The old layout fits the whole image inside the tile, while the new one crops it
				// to fill.
				if (isTileHasMargins) {
					scaleType = ScalingUtils.ScaleType.FIT_CENTER
				}
				val hierarchy = GenericDraweeHierarchyBuilder(context.resources)
						.setFailureImage(resId, ScalingUtils.ScaleType.FIT_CENTER)
						.setPlaceholderImage(resId, ScalingUtils.ScaleType.FIT_CENTER)
						.setActualImageScaleType(scaleType)
						.build()

				ivImage!!.hierarchy = hierarchy
				ivImage!!.controller = controller
			}
		}

	}

	companion object {
		private val TAG: String = ScrollTilesAdapter::class.java.simpleName

	}

}
