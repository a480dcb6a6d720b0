package com.sollavo.v2.view

import android.content.Context
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import java.util.regex.Pattern

/** Shows a tweet with links for URLs, @mentions and #hashtags unless formatting is suppressed. */
class TwitterTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    // No initializer: setText runs from the base constructor before field initializers would.
    private var suppressFormatting = false

    fun setSuppressFormatting(suppress: Boolean) {
        suppressFormatting = suppress
        text = text?.toString()
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        if (suppressFormatting || text.isNullOrEmpty()) {
            super.setText(text?.toString(), type)
            if (movementMethod != null) movementMethod = null
            return
        }
        val spannable = SpannableString(text)
        val linked = Linkify.addLinks(spannable, Linkify.WEB_URLS) or
            Linkify.addLinks(spannable, MENTION, "https://twitter.com/", null, { m, _ -> m.group(1) }) or
            Linkify.addLinks(spannable, HASHTAG, "https://twitter.com/hashtag/", null, { m, _ -> m.group(1) })
        super.setText(spannable, BufferType.SPANNABLE)
        // Links are tappable; plain text leaves touches to the tile.
        movementMethod = if (linked) LinkMovementMethod.getInstance() else null
    }

    companion object {
        private val MENTION = Pattern.compile("@(\\w+)")
        private val HASHTAG = Pattern.compile("#(\\w+)")
    }
}
