package com.sollavo.core.models

import android.os.Parcel
import com.sollavo.core.models.TileModel.Type.ARTICLE
import com.sollavo.core.models.TileModel.Type.PODCAST
import com.sollavo.core.models.TileModel.Type.TWITTER
import com.sollavo.core.models.TileModel.Type.WEB
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SectionModelTest {
    @Test
    fun readsJsonSortsByOrderAndSurvivesParcel() {
        val news = SectionModel(JSONObject("""{"order":2,"title":"News","scroll":true,"items_per_row":3,
            "types":"twitter,podcast, web","lists":"a,b"}"""))
        assertEquals(2, news.order)
        assertEquals("News", news.title)
        assertEquals(true, news.scroll)
        assertEquals(3, news.itemsPerRaw)
        // Entries are not trimmed: " web" is an unknown type.
        assertEquals(listOf(TWITTER, PODCAST, ARTICLE), news.supportedTypes)
        assertEquals(listOf("a", "b"), news.supportedCollections)

        val top = SectionModel(JSONObject("""{"title":"Top","types":"web"}"""))
        assertEquals(0, top.order)
        assertEquals(false, top.scroll)
        assertEquals(0, top.itemsPerRaw)
        assertEquals(listOf(WEB), top.supportedTypes)
        assertEquals(emptyList<String>(), top.supportedCollections)
        assertEquals(listOf("Top", "News"), listOf(news, top).sorted().map { it.title })

        val parcel = Parcel.obtain()
        parcel.writeParcelable(news, 0)
        parcel.setDataPosition(0)
        val copy = parcel.readParcelable<SectionModel>(SectionModel::class.java.classLoader)!!
        assertEquals(news.generateIdentifier(), copy.generateIdentifier())
        assertEquals(listOf(2, 3, true), listOf(copy.order, copy.itemsPerRaw, copy.scroll))
        assertEquals(news.supportedTypes, copy.supportedTypes)
        assertEquals(news.supportedCollections, copy.supportedCollections)
    }
}
