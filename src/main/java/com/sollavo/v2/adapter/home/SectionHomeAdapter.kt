/*
 * Lays out the home feed as a RecyclerView list in which an optional hero row comes first and each
 * section then takes two rows: its title, then a nested RecyclerView of its tiles. setFeeds runs
 * on the main thread and regroups tiles under sections with convertToPair, recounts the rows and
 * stores the hero type, image and ratio. getItemType and getFeedType then map each position to a
 * hero, title or tiles row, and getTilePosition removes the hero's offset. setCurrentShow and
 * setPlayingSong change what the hero shows, and they refresh the list only when the hero type
 * uses that value. Each hero view that is created is registered as a lifecycle observer and is
 * released again through removeObserver.
 */
package com.sollavo.v2.adapter.home

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.FeedModel
import com.sollavo.core.models.SectionModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.models.TileModel
import com.sollavo.core.utils.Logger
import com.sollavo.v2.view.HeroView
import com.sollavo.v2.view.LikeView
import com.nobexinc.v2.rc.R

class SectionHomeAdapter : HomeTilesAdapter<HomeViewHolder> {

    companion object {
        private val TAG = SectionHomeAdapter::class.java.simpleName
        /**
         * View type numbers returned by getItemType. createHolder builds a hero for TYPE_SHOW and
         * TYPE_SONG, a title for TYPE_SECTION, and a tiles list for TYPE_SCROLL or any other
         * value.
         */
        private const val TYPE_SHOW = 0
        private const val TYPE_SONG = 1
        private const val TYPE_SECTION = 3
        private const val TYPE_SCROLL = 4
    }

    /**
     * Sections in display order, each paired with its tiles. Pair k fills rows 2k (title) and 2k+1
     * (tiles), counted after any hero row. Rebuilt by convertToPair.
     */
    private val items: ArrayList<Pair<SectionModel, ArrayList<TileModel>>> = ArrayList()
    /**
     * The hero created most recently by createHolder; only this one is passed the
     * setAllowAdRequest flag.
     */
    private var heroView: HeroView? = null
    /**
     * Every hero created, so that removeObserver can detach each one from the lifecycle.
     */
    private val heroViews = ArrayList<HeroView>()

    /**
     * Hero content taken from the feed. The image is shown only for the IMAGE hero type, while the
     * ratio is applied on every hero bind.
     */
    private var mHeroImage: String? = null
    private var mHeroRatio = 0f
    /**
     * Null means there is no hero row, so getItemType sends every position straight to getFeedType
     * with no offset.
     */
    private var mHeroType: FeedModel.HeroType? = null

    // Show
    private var mCurrentShow: ShowModel? = null

    // Song
    private var mPlayingSong: SongModel? = null

    private var mListener: OnItemClickListener? = null
    /**
     * Two rows per section, with the hero row excluded; kept in step with items by
     * calculateItemsCount.
     */
    private var totalItemsCount: Int = 0
    private var isTileHasMargins: Boolean = false

    /**
     * Read from the features model in the constructor and handed to each hero that createHolder
     * builds.
     */
    private var isAdAvailable: Boolean = false

    private var allowAdRequest: Boolean = false

    /**
     * Delegates to the other constructor first, so the feature flags are read before the given
     * pairs are copied in and the row count is set.
     */
    constructor(context: Context, lifecycle: Lifecycle, items: ArrayList<Pair<SectionModel, ArrayList<TileModel>>>) : this(context, lifecycle) {
        this.items.addAll(items)
        calculateItemsCount()
    }

    /**
     * Returns a fixed share of the screen height: 30 percent, or 27 percent when the config
     * store's app flag is set. For a 2000 px screen that gives 600 or 540 px.
     */
    private fun calculateHeroHeight(context: Context): Int {
        val screenHeight = context.resources.displayMetrics.heightPixels
        var heroHeightRatio = 30
        val appConfigDataStore = AppConfigDataStore.getInstance()
        if (appConfigDataStore.isGalatzApp) {
            heroHeightRatio = 27
        }
        return screenHeight * heroHeightRatio / 100
    }

    private fun calculateItemsCount() {
        // Example: three sections give six rows.
        totalItemsCount = 2 * items.size
    }

    /**
     * Let's unite [TileModel]s in pairs by the information in [SectionModel].
     * Tiles should apply the rules specified in the section, what tiles should be under the particular
     * section.
     */
    @Synchronized
    internal fun convertToPair(tilesList: ArrayList<TileModel>, sectionsList: ArrayList<SectionModel>) {
        // Items are always cleared first, so if either input list is empty the adapter is left
        // with no sections and zero rows.
        if (items.size > 0) items.clear()
        Logger.logD("$TAG: Started filtering the Tiles model to specific section model")
        if (sectionsList.isNotEmpty() && tilesList.isNotEmpty()) {
            // Tiles keep their input order, and a tile can land in several sections if more than
            // one supports its type. A section that matches no tile is dropped, so it gets no
            // title row either.
            sectionsList.forEach { sectionModel ->
                val tiles = ArrayList<TileModel>()
                tilesList.forEach { tileModel ->
                    if (sectionModel.supportedTypes.contains(tileModel.type))
                        tiles.add(tileModel)
                }
                if (tiles.isNotEmpty())
                    items.add(Pair(sectionModel, tiles))
            }
        }

        Logger.logD("$TAG: Finished filtering the Tiles model to specific section model")

        // Recounted here so that getItemsCount matches the rebuilt items before any notify.
        calculateItemsCount()
    }

    /**
     * Every section takes two rows: its title followed by its tiles.
     * @param pos - adapter position
     * @return - item type (section title or scrollable tiles)
     */
    private fun getFeedType(pos: Int): Int {
        var position = pos
        // Removes the hero row's offset, so row 1 after a hero maps to position 0.
        if (mHeroType != null) position = getTilePosition(position)
        val loop = items.size
        var counter = 0
        // Trace: positions 0 and 2 return TYPE_SECTION. Position 3 passes counter 2 and then, at
        // counter 4, returns TYPE_SCROLL. So even positions are titles and odd positions are
        // tiles.
        for (index in 0 until loop) {
            //hack because each item contains 2 rows section+tiles list,
            // so there are two items for odd position
            if (position == 0) return TYPE_SECTION
            counter += 2
            if (counter == position) return TYPE_SECTION
            if (position <= counter) return TYPE_SCROLL
        }
        // Reached when items is empty, even for position 0, or when the position lies past the
        // last counted row; such rows are treated as tiles rows.
        return TYPE_SCROLL
    }

    /**
     * Returns the pair at index position / 2: positions 0 and 1 give pair 0, and 3 gives pair 1.
     * Returns null once the position reaches twice the section count. The position is used as
     * given, with no hero offset.
     */
    private fun getProperItem(position: Int): Any? {
        val loop = items.size
        var counter = 0
        for (index in 0 until loop) {
            counter += 2
            if (position < counter) return items[index]
        }
        return null
    }

    /**
     * Returns the section of pair position / 2 for even positions. Position 0 gives pair 0
     * directly, and position 4 matches at counter 4 after index has moved to 1 and is
     * pre-incremented to 2. Odd positions never match and give null. Position 0 requires at least
     * one section.
     */
    private fun getSectionItem(position: Int): Any? {
        if (position == 0) return items[0].first
        val loop = items.size
        var index = 0
        var counter = 0
        while (index < loop) {
            counter += 2
            if (position == counter) return items[++index].first
            index++
        }
        return null
    }

    private fun setHeroImage(newImage: String?, needToReload: Boolean = false) {
        // A null current image is always replaced, even by null; otherwise an equal value is
        // skipped, so no refresh happens.
        if (mHeroImage != null && mHeroImage == newImage) return
        mHeroImage = newImage
        if (needToReload) notifyDataSetChanged()
    }

    private fun setHeroRatio(newHeroRatio: Float, needToReload: Boolean = false) {
        if (mHeroRatio == newHeroRatio) return
        mHeroRatio = newHeroRatio
        if (needToReload) notifyDataSetChanged()
    }

    /**
     * Same rule as setHeroImage: only an equal value stored over a non-null one is skipped.
     */
    private fun setHeroType(newHeroType: FeedModel.HeroType?, needToReload: Boolean = false) {
        if (mHeroType != null && mHeroType == newHeroType)
            return
        mHeroType = newHeroType
        if (needToReload) {
            notifyDataSetChanged()
        }
    }

    /**
     * Tile margins are on only with three columns and the tile-margin feature. If featuresModel is
     * null, both flags stay false. A NullPointerException from the data store turns margins on and
     * ads off.
     */
    constructor(context: Context, lifecycle: Lifecycle) : super(context, lifecycle) {
        try {
            val dataStore = SollavoDataStore.getInstance()
            val appFeatures = dataStore.featuresModel
            appFeatures?.let {
                isTileHasMargins = (it.numOfColumns == 3) && it.useTileMargin
                isAdAvailable = it.isExtraAdAvailable
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
            isTileHasMargins = true
            isAdAvailable = false
        }
    }

    /**
     * Example: three sections under a showing hero give 6 + 1 = 7 rows.
     */
    override fun getItemsCount(): Int {
        var itemsCount = totalItemsCount
        // The hero takes one extra row when the first item is neither a section nor a scroll row.
        if (getItemViewType(0) != TYPE_SCROLL && getItemViewType(0) != TYPE_SECTION) itemsCount++
        return itemsCount
    }

    /**
     * For row 0 with a hero type set, the result depends on the hero having content. SHOW and
     * IMAGE need a current show or a non-empty image, SONG needs a song or a show, and any other
     * hero type gives false. Every other row counts as a header when it is a title or tiles row.
     */
    override fun isHeader(position: Int): Boolean {
        if (position == 0) {
            if (mHeroType != null) {
                return when (mHeroType) {
                    FeedModel.HeroType.SHOW, FeedModel.HeroType.IMAGE -> return mCurrentShow != null || !TextUtils.isEmpty(mHeroImage)
                    FeedModel.HeroType.SONG -> return mPlayingSong != null || mCurrentShow != null
                    else -> false
                }
            }
        }
        return getItemViewType(position) == TYPE_SECTION || getItemViewType(position) == TYPE_SCROLL
    }

    override fun getItemType(position: Int): Int {
        // Row 0 with a hero type is decided here from the hero state. All other rows, and row 0
        // without a hero type, go through getFeedType.
        if (position == 0 && mHeroType != null) {
            when (mHeroType) {
                // A SHOW hero without a current show gives up row 0 to the first section title,
                // and getItemsCount then adds no hero row.
                FeedModel.HeroType.SHOW -> {
                    if (mCurrentShow != null)
                        return TYPE_SHOW

                    return TYPE_SECTION
                }

                // IMAGE always claims row 0, even when the image is empty.
                FeedModel.HeroType.IMAGE -> return TYPE_SHOW

                FeedModel.HeroType.SONG -> {
                    when {
                        // A playing song wins over the current show; with neither, row 0 is the first
                        // section title.
                        mPlayingSong != null -> return TYPE_SONG
                        mCurrentShow != null -> return TYPE_SHOW
                    }
                    return TYPE_SECTION
                }

                else -> return TYPE_SCROLL
            }
        }
        return this.getFeedType(position)
    }

    /**
     * Example: with a show hero, position 3 becomes 2, which is the second section's title.
     */
    override fun getTilePosition(position: Int): Int =
        if (getItemViewType(0) != TYPE_SCROLL && getItemViewType(0) != TYPE_SECTION) position - 1 else position

    override fun createHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
        Log.d("Timing", "onCreateViewHolder")
        return when (viewType) {
            TYPE_SONG, TYPE_SHOW -> {
                // Only the most recently created hero is kept, for setAllowAdRequest; every hero
                // is kept for removeObserver.
                heroView = HeroView(parent.context)
                heroViews.add(heroView!!)
                // The height comes from the screen rather than from the parent, so every hero gets
                // the same height.
                val height = calculateHeroHeight(parent.context)
                val params = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
                heroView!!.layoutParams = params
                heroView!!.setAdAvailable(isAdAvailable)
                heroView!!.removeCornerRadius()
                // This registration is what removeObserver later undoes.
                lifecycle.addObserver(heroView!!)
                HeroViewHolder(heroView!!)
            }
            // TYPE_SCROLL and any unknown type build the same tiles list. For non-scrolling
            // sections, the end margin is added later during bind.
            TYPE_SCROLL -> {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val recyclerView = inflater.inflate(R.layout.layout_scroll_tiles, parent, false)
                val params = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.marginStart = context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
                recyclerView.layoutParams = params
                ScrollableViewHolder(recyclerView)
            }
            TYPE_SECTION -> {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // Text styling is applied only if the inflated root is a TextView. Margins apply
                // either way, with a top margin three times the tile padding to set sections
                // apart.
                val view = inflater.inflate(R.layout.spinner_item, parent, false)
                if (view is TextView) {
                    view.setTextColor(ContextCompat.getColor(context, R.color.black))
                    view.isAllCaps = false
                    view.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            context.resources.getDimensionPixelSize(R.dimen.section_text_size).toFloat()
                    )
                }

                val params = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.marginStart = context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
                params.marginEnd = context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
                params.topMargin = context.resources.getDimensionPixelSize(R.dimen.home_tile_padding) * 3
                view.layoutParams = params

                Logger.logD("$TAG: onCreateViewHolder. Created SectionViewHolder")
                SectionViewHolder(view)
            }
            else -> {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val recyclerView = inflater.inflate(R.layout.layout_scroll_tiles, parent, false)
                val params = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.marginStart = context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
                recyclerView.layoutParams = params
                ScrollableViewHolder(recyclerView)
            }
        }
    }

    // HeroViewHolder
    inner class HeroViewHolder(itemView: View) : HomeViewHolder(itemView) {

        var heroView: HeroView = (itemView as HeroView)

        init {
            heroView.needToUseMeasuredDimm(false)
            // Blur is used only when neither the config store's full-app flag nor the client
            // feature isStretchedHero is set.
            heroView.setBlurBackground(!AppConfigDataStore.getInstance()
                    .isFullSollavoRadioApp && !SollavoDataStore.getInstance().clientFeatures.isStretchedHero)
        }

        override fun handleClick(v: View) {
            // Only a SHOW hero that currently holds a show reacts; image and song heroes ignore
            // clicks.
            if (mListener != null && mHeroType == FeedModel.HeroType.SHOW && getItemViewType(adapterPosition) == TYPE_SHOW) {
                mListener!!.onHeroClick(mCurrentShow, heroView)
            }
        }

        override fun onBindView(position: Int) {
            heroView.setImageRatio(mHeroRatio)
            
            when (itemViewType) {
                TYPE_SHOW -> {
                    // An IMAGE hero with an empty image falls through to the show branch and is
                    // given mCurrentShow.
                    if (!TextUtils.isEmpty(mHeroImage) && mHeroType == FeedModel.HeroType.IMAGE) {
                        heroView.hideLikeView()
                        heroView.setImage(mHeroImage)
                    } else {
                        heroView.showLikeView()
                        heroView.setShow(mCurrentShow, LikeView.LikeViewState.HOME)
                    }
                }
                // Any other view type gets only the ratio.
                TYPE_SONG -> heroView.setSong(mPlayingSong, LikeView.LikeViewState.HOME)
            }
        }
    }

    // SectionViewHolder
    inner class SectionViewHolder(homeView: View) : HomeViewHolder(homeView) {

        override fun handleClick(v: View) {
            // Nothing to do, a need to override
        }

        /**
         * The position is read as given; getSectionItem maps even positions to a section.
         */
        override fun onBindView(position: Int) {
            if (itemView is TextView) {
                (itemView as TextView).text = (getSectionItem(position) as SectionModel).title
            }
        }
    }

    // ScrollableViewHolder
    inner class ScrollableViewHolder(homeView: View) : HomeViewHolder(homeView) {

        override fun handleClick(v: View) {
            // Nothing to do, a need to override
        }

        // The tiles list sits inside the home list, so it never scrolls vertically by itself.
        private fun createGridLayoutManager(spanCount: Int, orientation: Int): GridLayoutManager =
            object : GridLayoutManager(context, spanCount, orientation, false) {
                override fun canScrollVertically(): Boolean = false
            }

        override fun onBindView(position: Int) {
            // Maps the position to its pair by index position / 2.
            val item = getProperItem(position)
            
            if (item is Pair<*, *>) {
                val isTiles = item.second is ArrayList<*>

                if (isTiles) {
                    if (itemView is RecyclerView && item.first is SectionModel) {
                        // Scrolling sections get a single horizontal row. Other sections wrap into
                        // a vertical grid and get an end margin.
                        if ((item.first as SectionModel).scroll) {
                            val gridLayoutManager = createGridLayoutManager(1, GridLayoutManager.HORIZONTAL)
                            (itemView as RecyclerView).layoutManager = gridLayoutManager
                        } else {
                            val layoutParam = (itemView as RecyclerView).layoutParams as ViewGroup.MarginLayoutParams
                            layoutParam.marginEnd = context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
                            (itemView as RecyclerView).layoutParams = layoutParam
                            // The span count is the smaller of the tile count and itemsPerRow.
                            // Example: 5 tiles and itemsPerRow 3 give 3 columns; 2 tiles give 2.
                            // GridLayoutManager rejects a span below 1, so itemsPerRow must be at
                            // least 1.
                            val tilesToShowQuantity = if ((item.second as ArrayList<*>).size > (item.first as SectionModel).itemsPerRow) {
                                (item.first as SectionModel).itemsPerRow
                            } else {
                                (item.second as ArrayList<*>).size
                            }
                            val gridLayoutManager = createGridLayoutManager(tilesToShowQuantity, GridLayoutManager.VERTICAL)
                            (itemView as RecyclerView).layoutManager = gridLayoutManager
                        }

                        // A section with no supported collections keeps every tile; otherwise only
                        // tiles whose source is listed are kept. A new layout manager and
                        // ScrollTilesAdapter are built on every bind. setOnItemClickListener must
                        // have been called before any tiles row binds, because mListener is read
                        // with !!.
                        val tilesToShow = ArrayList<TileModel>()
                        val list = (item.second as ArrayList<*>).filterIsInstance<TileModel>()
                        list.forEach {
                            if (!(item.first as SectionModel).supportedCollections.contains(it.source)
                                    && (item.first as SectionModel).supportedCollections.size != 0)
                                return@forEach
                            else
                                tilesToShow.add(it)
                        }
                        (itemView as RecyclerView).adapter = ScrollTilesAdapter(context, item.first as SectionModel, tilesToShow, mListener!!)
                    }
                }
            }
        }
    }

    override fun setCurrentShow(show: ShowModel?) {
        Log.d(TAG, "setting current show")
        // The show is stored whenever it differs, but the list refreshes only when it changed and
        // the hero type is not SONG. Under a SONG hero, the new show is picked up at the next
        // refresh.
        val isSame = show == mCurrentShow

        if (!isSame) {
            mCurrentShow = show
        }

        if (mHeroType != null && mHeroType == FeedModel.HeroType.SONG || isSame) {
            return
        }
        Log.d(TAG, "current show is set")
        notifyDataSetChanged()
    }

    override fun setFeeds(feedModel: FeedModel?, updateAdapter: Boolean) {
        // A null feed is ignored.
        feedModel?.let { _ ->
            /**
             *  Posted to the main thread, where the adapter reads the items, whatever thread the
             *  feeds data came on.
             */
            Handler(Looper.getMainLooper()).post {
                // Items and the row count are rebuilt before the hero state changes, so both are
                // current when the final notify runs. With updateAdapter false, the data changes
                // without the list being notified.
                convertToPair(feedModel.tiles, feedModel.sections)
                setHeroType(feedModel.heroType)
                setHeroImage(feedModel.heroImage)
                setHeroRatio(feedModel.heroRatio)
                // The hero setters above use their default of no reload, so only this notifies.
                if (updateAdapter) notifyDataSetChanged()
            }
        }
    }

    override fun setOnItemClickListener(listener: OnItemClickListener) {
        mListener = listener
    }


    override fun setPlayingSong(song: SongModel?) {
        Log.d(TAG, "setting current song")
        // Unlike setCurrentShow, null replacing null counts as a change here, so it still
        // refreshes.
        val isSame = mPlayingSong != null && mPlayingSong == song

        if (!isSame) {
            mPlayingSong = song
        }

        // The refresh happens only when there is no hero type or the hero type is SONG.
        if (mHeroType != null && mHeroType != FeedModel.HeroType.SONG || isSame) {
            return
        }

        Log.d(TAG, "current song is set")
        notifyDataSetChanged()
    }

    override fun removeObserver() {
        // Detaches every hero created, not only the most recent one.
        heroViews.forEach { lifecycle.removeObserver(it) }
    }

    override fun setAllowAdRequest(allowAdRequest: Boolean) {
        // The flag is stored, but only the most recent hero is told; heroes created afterwards do
        // not receive it from here.
        this.allowAdRequest = allowAdRequest
        heroView?.setAllowAdRequest(allowAdRequest)
    }
}
