package com.sollavo.v2.adapter

import android.app.Activity
import android.view.View
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExpandedPlayerAdapterTest {
    class Host : Activity(), ExpandedPlayerAdapter.ExpandedAdapterViewCreatedListener {
        val calls = ArrayList<String>()
        override fun onMiniPlayerCreated() { calls += "top" }
        override fun onDescriptionCreated() { calls += "description" }
    }

    @Test
    fun secondPageAppearsOnceDescriptionIsAttached() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val pages = listOf(View(host), View(host))
        val adapter = ExpandedPlayerAdapter(host, pages[0])
        val pager = ViewPager(host)
        host.setContentView(pager)
        pager.adapter = adapter
        val shown = { pager.measure(0, 0); (0 until pager.childCount).map { pager.getChildAt(it) } }
        assertEquals(pages.take(1), shown())
        assertEquals(listOf("top"), host.calls)

        adapter.attachDescriptionView(pages[1])
        adapter.notifyDataSetChanged()
        assertEquals(pages, shown())
        assertEquals(listOf("top", "description"), host.calls)
    }
}
