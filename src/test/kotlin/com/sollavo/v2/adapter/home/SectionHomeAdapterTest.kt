package com.sollavo.v2.adapter.home

import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nobexinc.v2.rc.R
import com.sollavo.core.models.*
import com.sollavo.v2.view.HeroView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SectionHomeAdapterTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val adapter = SectionHomeAdapter(activity, activity.lifecycle)
    private val heard = ArrayList<Any?>()
    private var changes = 0
    private val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }

    private fun show(title: String) = ShowModel(JSONObject().put("id", title).put("title", title))
    private fun tile(type: String, title: String, source: String = "") =
        """{"type":"$type","title":"$title","source":"$source","source_url":"http://w/"}"""

    private fun load(heroType: String) {
        adapter.setOnItemClickListener(object : HomeTilesAdapter.OnItemClickListener {
            override fun onTileClick(model: TileModel?, position: Int, tileView: View?) { heard.add(listOf(model?.title, position)) }
            override fun onLongTileClick(model: TileModel?, position: Int, tileView: View?) { heard.add(listOf(model?.title, -position)) }
            override fun onHeroClick(model: ShowModel?, showView: View?) { heard.add(model) }
        })
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { changes++ }
        })
        adapter.setFeeds(FeedModel(JSONObject("""{"hero_type":"$heroType","sections":[
            {"order":2,"title":"Social","items_per_row":2,"types":"twitter,facebook,web"},
            {"order":1,"title":"Listen","scroll":true,"items_per_row":3,"types":"podcast","lists":"news"}],
            "tiles":[${tile("twitter", "hi @bob")},${tile("podcast", "P1", "news")},${tile("podcast", "P2", "music")},
            ${tile("facebook", "F1")},${tile("web", "W1")},${tile("video", "V1")}]}""")))
        Thread.sleep(100)
        assertEquals(0, adapter.itemCount) // the rows change on the main thread alone, where the list reads them
        shadowOf(Looper.getMainLooper()).idle()
        list.adapter = adapter
    }

    private fun row(position: Int): View {
        list.measure(makeMeasureSpec(320, EXACTLY), makeMeasureSpec(3000, EXACTLY))
        list.layout(0, 0, 320, 3000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun text(position: Int) = (row(position) as TextView).text.toString()
    private fun tiles(position: Int) = (row(position) as RecyclerView).let { tiles ->
        (0 until tiles.adapter!!.itemCount).map { tiles.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    @Test
    fun showHeroThenSectionTitlesAndTheirTiles() {
        val morning = show("Morning")
        adapter.setCurrentShow(morning)
        load("show")
        val hero = row(0) as HeroView
        assertEquals(listOf(5, "Morning", "Listen", "Social"), listOf(adapter.itemCount, hero.titleView.text.toString(), text(1), text(3)))
        assertTrue(hero.imageView.hierarchy.hasPlaceholderImage()) // white texts on dark, with no image
        assertEquals("P1", tiles(2).single().findViewById<TextView>(R.id.home_tile_title).text)
        val social = tiles(4)
        val subtitles = social.take(2).map { it.findViewById<TextView>(R.id.home_tile_subtitle).text }
        assertEquals(listOf("hi @bob", "F1"), subtitles.map { it.toString() })
        assertEquals("https://twitter.com/bob", (subtitles[0] as Spanned).getSpans(0, 7, URLSpan::class.java).single().url)
        assertEquals("http://w/", shadowOf(social[2].findViewById<WebView>(R.id.tileWebView)).lastLoadedUrl)

        social[1].performClick()
        social[1].performLongClick()
        hero.imageView.performClick()
        assertEquals(listOf(listOf("F1", 1), listOf("F1", -1), morning), heard)

        changes = 0
        adapter.setCurrentShow(morning)
        adapter.setPlayingSong(SongModel(JSONObject()))
        assertEquals(0, changes)
        adapter.setCurrentShow(null)
        assertEquals(listOf(1, 4, "Listen"), listOf(changes, adapter.itemCount, text(0)))
        adapter.setCurrentShow(show("Evening"))
        assertEquals("Evening", (row(0) as HeroView).titleView.text.toString())
    }

    @Test
    fun songHeroRedrawsForSongsOnly() {
        load("song")
        assertEquals(listOf(4, "Listen"), listOf(adapter.itemCount, text(0)))
        changes = 0
        adapter.setCurrentShow(show("Morning"))
        adapter.setPlayingSong(null)
        adapter.setPlayingSong(null)
        assertEquals(2, changes)
        adapter.setPlayingSong(SongModel(JSONObject().put("title", "Song").put("artist", "Band")))
        assertEquals("Song Band", (row(0) as HeroView).run { "${titleView.text} ${subtitleView.text}" })
    }
}
