package com.sollavo.core.models

import com.sollavo.v2.activities.PrerollImageActivity
import com.sollavo.v2.activities.RegistrationActivity
import com.sollavo.v2.activities.ReportProblemActivity
import com.sollavo.v2.activities.TestActivity
import org.json.JSONObject

/**
 * A page of the app as the client features list it: the screen that shows it, whether it opens from
 * the side menu and whether it is a floating ad.
 */
class PageModel(obj: JSONObject) {

    enum class Type(val activityClass: Class<*>) {
        REGISTRATION(RegistrationActivity::class.java),
        REPORT_PROBLEM(ReportProblemActivity::class.java),
        TEST(TestActivity::class.java),
        PREROLL(PrerollImageActivity::class.java)
    }

    val type = Type.valueOf(obj.getString("type").toUpperCase())
    val isItSidePage = obj.optBoolean("side_page")
    val isFloatingAd = obj.optBoolean("floating_ad")
}
