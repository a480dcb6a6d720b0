/*
 * A base RecyclerView adapter for home-screen tiles that passes each RecyclerView callback to an
 * abstract method a subclass implements. Item count, view type and holder creation come straight
 * from getItemsCount, getItemType and createHolder. Binding first maps the adapter position
 * through getTilePosition and then passes the result to the holder's onBindView. Subclasses also
 * receive the feed, current show, playing song and click listener through the abstract setters.
 */
package com.sollavo.v2.adapter.home

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.models.FeedModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.models.TileModel
import com.sollavo.core.utils.Logger

abstract class HomeTilesAdapter<out T : HomeViewHolder>(
    val context: Context,
    val lifecycle: Lifecycle
) : RecyclerView.Adapter<@UnsafeVariance T>() {

    /*-----------+
    | Interface |
    +------------*/
    interface OnItemClickListener {
        fun onTileClick(model: TileModel?, position: Int, tileView: View?)
        fun onLongTileClick(model: TileModel?, position: Int, tileView: View?)
        fun onHeroClick(model: ShowModel?, showView: View?)
    }

    /*---------+
    | Methods |
    +----------*/
    abstract fun removeObserver()

    abstract fun setOnItemClickListener(listener: OnItemClickListener)

    abstract fun setAllowAdRequest(allowAdRequest: Boolean)

    abstract fun setFeeds(feedModel: FeedModel?, updateAdapter: Boolean = true)

    abstract fun setCurrentShow(show: ShowModel?)

    abstract fun setPlayingSong(song: SongModel?)

    abstract fun isHeader(position: Int): Boolean

    abstract fun getTilePosition(position: Int): Int

    abstract fun getItemType(position: Int): Int

    abstract fun getItemsCount(): Int

    abstract fun createHolder(parent: ViewGroup, viewType: Int): T

    override fun getItemCount(): Int {
        return getItemsCount()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): T {
        return createHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: @UnsafeVariance T, position: Int) {
        Logger.logD("${javaClass.simpleName} : BindViewHolder with position - $position")
        // The holder gets the mapped tile index, not the raw adapter position, so a subclass with
        // header rows can shift positions here.
        holder.onBindView(getTilePosition(position))
    }

    override fun getItemViewType(position: Int): Int {
        return getItemType(position)
    }
}
