/*
 * Builds two blacklists of screen classes from a page list, skipping floating-ad pages: side pages
 * go into the activity list and all other pages into the fragment list. Both fields stay null
 * until configureWithPages receives a non-null list.
 */
package com.sollavo.core.models

import android.app.Activity
import androidx.fragment.app.Fragment

data class OguryAdModel(val assetKey: String, val afterScroll: Boolean, val adDelay: Int, var oguryAdId: String) {

    /**
     * Filled only by configureWithPages; null until then.
     */
    var blackListActivities: Array<Class<out Activity>>? = null
    var blackListFragments: Array<Class<out Fragment>>? = null

    private fun setupBlackListActivities(pages: List<PageModel>): Array<Class<out Activity>> {
        val activities = arrayListOf<Class<out Activity>>()
        pages.forEach {
            // Side pages are treated as activities.
            if (it.isItSidePage && !it.isFloatingAd) {
                activities.add(it.type.activityClass as Class<out Activity>)
            }
        }
        return activities.toTypedArray()
    }

    private fun setupBlackListFragments(pages: List<PageModel>): Array<Class<out Fragment>> {
        val fragments = arrayListOf<Class<out Fragment>>()
        pages.forEach {
            // The opposite test of the activity list: non-side pages are treated as fragments, so
            // each non-floating page lands in exactly one list.
            if (!it.isItSidePage && !it.isFloatingAd) {
                fragments.add(it.type.activityClass as Class<out Fragment>)
            }
        }
        return fragments.toTypedArray()
    }

    /**
     * A null list changes nothing, so any blacklists already set stay in place.
     */
    fun configureWithPages(pages: List<PageModel>?) {
        pages?.let {
            blackListActivities = setupBlackListActivities(it)
            blackListFragments = setupBlackListFragments(it)
        }
    }
}
