package com.sollavo.v2.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Heart-like toggle for the item it is bound to. Likes are kept in memory by the item's key, so a
 * redraw of the same show or song keeps its state.
 */
class LikeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    enum class LikeViewState { HOME }

    var state = LikeViewState.HOME
        private set
    private var key: String? = null

    init {
        setOnClickListener {
            key?.let { if (!liked.remove(it)) liked.add(it) }
            refresh()
        }
        refresh()
    }

    fun bind(key: String?, state: LikeViewState) {
        this.key = key
        this.state = state
        refresh()
    }

    fun isLiked() = key != null && liked.contains(key)

    private fun refresh() {
        isSelected = isLiked()
        setImageResource(if (isSelected) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off)
    }

    companion object {
        private val liked = HashSet<String>()
    }
}
