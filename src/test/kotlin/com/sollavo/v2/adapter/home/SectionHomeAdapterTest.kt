package com.sollavo.v2.adapter.home

import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.view.View.MeasureSpec
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nobexinc.v2.rc.R
import com.sollavo.core.models.FeedModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.models.TileModel
import com.sollavo.v2.view.HeroView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SectionHomeAdapterTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val adapter = SectionHomeAdapter(activity, activity.lifecycle)
    private val heard = ArrayList<String>()
    private var changes = 0
    private val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }

    private fun show(title: String) = ShowModel(JSONObject().put("id", title).put("title", title).put("host", "Ann"))
    private fun tile(type: String, title: String, source: String = "") =
        """{"type":"$type","title":"$title","source":"$source","source_url":"http://web.test/"}"""

    private fun load(heroType: String) {
        adapter.setOnItemClickListener(object : HomeTilesAdapter.OnItemClickListener {
            override fun onTileClick(model: TileModel?, position: Int, tileView: View?) { heard += "tile ${model?.title} $position" }
            override fun onLongTileClick(model: TileModel?, position: Int, tileView: View?) { heard += "long ${model?.title} $position" }
            override fun onHeroClick(model: ShowModel?, showView: View?) { heard += "hero ${model?.title}" }
        })
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { changes++ }
        })
        adapter.setFeeds(FeedModel(JSONObject("""{"hero_type":"$heroType","sections":[
            {"order":2,"title":"Social","items_per_row":2,"types":"twitter,facebook,web"},
            {"order":1,"title":"Listen","scroll":true,"items_per_row":3,"types":"podcast","lists":"news"}],
            "tiles":[${tile("twitter", "hi @bob")},${tile("podcast", "P1", "news")},${tile("podcast", "P2", "music")},
            ${tile("facebook", "F1")},${tile("web", "W1")},${tile("video", "V1")}]}""")))
        repeat(250) { if (changes == 0) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        list.adapter = adapter
    }

    private fun row(position: Int): View {
        list.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(3000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 320, 3000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun tiles(position: Int) = (row(position) as RecyclerView).let { tiles ->
        (0 until tiles.adapter!!.itemCount).map { tiles.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showHeroThenSectionTitlesAndTheirTiles() {
        val morning = show("Morning")
        adapter.setCurrentShow(morning)
        load("show")
        assertEquals(5, adapter.itemCount)
        val hero = row(0) as HeroView
        assertEquals("Morning", hero.titleView.text.toString())
        assertEquals(listOf("Listen", "Social"), listOf(row(1), row(3)).map { (it as TextView).text.toString() })
        assertEquals(listOf("P1"), tiles(2).map { it.text(R.id.home_tile_title) })
        val social = tiles(4)
        assertEquals(listOf("hi @bob", "F1"), social.take(2).map { it.text(R.id.home_tile_subtitle) })
        val tweet = social[0].findViewById<TextView>(R.id.home_tile_subtitle).text as Spanned
        assertEquals("https://twitter.com/bob", tweet.getSpans(0, tweet.length, URLSpan::class.java).single().url)
        assertEquals(View.VISIBLE, social[2].findViewById<View>(R.id.webTileHolder).visibility)
        assertEquals("http://web.test/", shadowOf(social[2].findViewById<WebView>(R.id.tileWebView)).lastLoadedUrl)

        social[1].performClick()
        social[1].performLongClick()
        hero.imageView.performClick()
        assertEquals(listOf("tile F1 1", "long F1 1", "hero Morning"), heard)

        changes = 0
        adapter.setCurrentShow(morning)
        adapter.setPlayingSong(SongModel(JSONObject().put("title", "Song")))
        assertEquals(0, changes)
        adapter.setCurrentShow(null)
        assertEquals(listOf(1, 4), listOf(changes, adapter.itemCount))
        assertEquals("Listen", (row(0) as TextView).text.toString())
        adapter.setCurrentShow(show("Evening"))
        assertEquals("Evening", (row(0) as HeroView).titleView.text.toString())
    }

    @Test
    fun songHeroRedrawsForSongsOnly() {
        load("song")
        assertEquals(4, adapter.itemCount)
        changes = 0
        adapter.setCurrentShow(show("Morning"))
        adapter.setPlayingSong(null)
        adapter.setPlayingSong(null)
        assertEquals(2, changes)
        adapter.setPlayingSong(SongModel(JSONObject().put("title", "Song").put("artist", "Band")))
        val hero = row(0) as HeroView
        assertEquals("Song Band", "${hero.titleView.text} ${hero.subtitleView.text}")
    }
}
