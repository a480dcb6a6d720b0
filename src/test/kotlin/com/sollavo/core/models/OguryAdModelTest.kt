/*
 * Checks how OguryAdModel.configureWithPages fills its blacklists from page flags. Before any
 * pages are given, both lists are null. A side page that does not float adds its activity to
 * blackListActivities. A non-side page that does not float adds its class to blackListFragments.
 * Floating pages add nothing, and a later null call leaves the lists as they were.
 */
package com.sollavo.core.models

import com.sollavo.v2.activities.PrerollImageActivity
import com.sollavo.v2.activities.RegistrationActivity
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OguryAdModelTest {
    /**
     * Builds a page from JSON with only the type, side_page and floating_ad keys.
     */
    private fun page(type: String, side: Boolean, floating: Boolean) =
        PageModel(JSONObject().put("type", type).put("side_page", side).put("floating_ad", floating))

    @Test
    fun sidePagesBlacklistActivitiesOtherNonFloatingFragmentsNullKeeps() {
        val model = OguryAdModel("key", false, 0, "id")
        model.configureWithPages(null)
        // Passes only if both lists are null, because the elvis operator falls through to the
        // second list.
        assertNull(model.blackListActivities ?: model.blackListFragments)
        model.configureWithPages(listOf(page("registration", true, false), page("test", true, true),
            page("preroll", false, false), page("report_problem", false, true)))
        // A null call after configuring must not clear what was already set.
        model.configureWithPages(null)
        assertArrayEquals(arrayOf(RegistrationActivity::class.java), model.blackListActivities)
        assertArrayEquals(arrayOf(PrerollImageActivity::class.java), model.blackListFragments)
    }
}
