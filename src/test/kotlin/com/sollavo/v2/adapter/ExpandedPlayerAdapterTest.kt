package com.sollavo.v2.adapter

import android.app.Activity
import android.view.View
import android.view.View.MeasureSpec
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExpandedPlayerAdapterTest {
    class Host : Activity(), ExpandedPlayerAdapter.ExpandedAdapterViewCreatedListener {
        val calls = ArrayList<String>()
        override fun onMiniPLayerCreated() { calls += "top" }
        override fun onDescriptionCreated() { calls += "description" }
    }

    private fun ViewPager.layOut() {
        measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY))
        layout(0, 0, 300, 400)
    }

    @Test
    fun secondPageAppearsOnceDescriptionIsAttached() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val top = View(host)
        val description = View(host)
        val adapter = ExpandedPlayerAdapter(host, top)
        val pager = ViewPager(host)
        host.setContentView(pager)
        pager.adapter = adapter
        pager.layOut()
        assertEquals(1, pager.childCount)
        assertSame(top, pager.getChildAt(0))
        assertEquals(listOf("top"), host.calls)

        adapter.attachDescriptionView(description)
        adapter.notifyDataSetChanged()
        pager.layOut()
        assertEquals(2, pager.childCount)
        assertSame(description, pager.getChildAt(1))
        assertEquals(listOf("top", "description"), host.calls)
    }
}
