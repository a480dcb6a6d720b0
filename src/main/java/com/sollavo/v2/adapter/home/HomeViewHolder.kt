/*
 * A base holder that sets one click listener at construction and sends every click to the
 * subclass's handleClick. For a HeroView, only its image view is clickable.
 */
package com.sollavo.v2.adapter.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.v2.view.HeroView

abstract class HomeViewHolder(val homeView: View) : RecyclerView.ViewHolder(homeView) {

    abstract fun onBindView(position: Int)

    abstract fun handleClick(v: View)

    init {
        val clickedView = if (homeView is HeroView) homeView.imageView else homeView
        clickedView.setOnClickListener {v: View-> handleClick(v) }
    }
}
