/*
 * Feeds a ViewPager with one or two ready-made views: the top view is always page 0, and an
 * optional description view becomes page 1 once it is given in the constructor or through
 * attachDescriptionView. Pages are added to the container when instantiated and matched by
 * reference. The hosting context is told about each created page if it implements the nested
 * listener.
 */
package com.sollavo.v2.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

class ExpandedPlayerAdapter(
    private val context: Context,
    private val topView: View,
    descriptionView: View? = null
) : PagerAdapter() {

    private var playerAboutView: View? = descriptionView

    fun attachDescriptionView(descriptionView: View?) {
        this.playerAboutView = descriptionView
    }

    override fun getCount(): Int {
        return if (playerAboutView == null) 1 else 2
    }

    /**
     * Pages are never removed from the container, so each view stays attached after it scrolls out
     * of the pager's range.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {}

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        when (position) {
            0 -> {
                container.addView(topView)
                (context as? ExpandedAdapterViewCreatedListener)?.onMiniPlayerCreated()
                return topView
            }
            1 -> {
                container.addView(playerAboutView)
                (context as? ExpandedAdapterViewCreatedListener)?.onDescriptionCreated()
                return playerAboutView!!
            }
            else -> return super.instantiateItem(container, position)
        }
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    interface ExpandedAdapterViewCreatedListener {
        fun onMiniPlayerCreated()
        fun onDescriptionCreated()
    }
}
