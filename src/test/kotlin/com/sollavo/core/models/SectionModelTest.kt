/*
 * Checks that SectionModel reads its JSON fields and fills defaults for missing keys, sorts by
 * order, and keeps every compared field through a Parcel round trip.
 */
package com.sollavo.core.models

import android.os.Parcel
import com.sollavo.core.models.TileModel.Type.*
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SectionModelTest {
    /**
     * Compares the parsed values as one list, so each assertion covers all six properties at once.
     */
    private fun SectionModel.fields() = listOf(order, title, scroll, itemsPerRow, supportedTypes, supportedCollections)

    @Test
    fun readsJsonSortsByOrderAndSurvivesParcel() {
        // Entries are not trimmed: " web" is an unknown type.
        val news = SectionModel(JSONObject("""{"order":2,"title":"News","scroll":true,"items_per_row":3,
            "types":"twitter,podcast, web","lists":"a,b"}"""))
        // The expected list shows that the untrimmed " web" comes out as ARTICLE, while the plain
        // "web" in the next model gives WEB.
        assertEquals(listOf(2, "News", true, 3, listOf(TWITTER, PODCAST, ARTICLE), listOf("a", "b")), news.fields())
        val top = SectionModel(JSONObject("""{"title":"Top","types":"web"}"""))
        // Missing keys default to order 0, scroll false, 0 items per row and an empty list of
        // lists.
        assertEquals(listOf(0, "Top", false, 0, listOf(WEB), emptyList<String>()), top.fields())
        // Sorting puts order 0 before order 2.
        assertEquals(listOf(top, news), listOf(news, top).sorted())

        val parcel = Parcel.obtain()
        parcel.writeParcelable(news, 0)
        // Rewinds the parcel so the read starts at the written data.
        parcel.setDataPosition(0)
        assertEquals(news.fields(), parcel.readParcelable<SectionModel>(SectionModel::class.java.classLoader)!!.fields())
    }
}
