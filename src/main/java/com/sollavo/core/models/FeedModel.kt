/*
 * Parses the feed JSON into tiles, sections sorted by their natural order, and the hero settings.
 * Model's constructor starts the parsing by calling the overridden setJSONObject, and that method
 * refills everything on each call.
 */
package com.sollavo.core.models

import org.json.JSONArray
import org.json.JSONObject

/**
 * The home feed: its tiles, the sections that group them (sorted by order) and the hero row.
 */
class FeedModel(obj: JSONObject) : Model(obj) {

    enum class HeroType { SHOW, IMAGE, SONG }

    lateinit var tiles: ArrayList<TileModel>
    lateinit var sections: ArrayList<SectionModel>
    var heroType: HeroType? = null
    var heroImage: String? = null
    var heroRatio = 0f

    override fun setJSONObject(obj: JSONObject?) {
        super.setJSONObject(obj)
        obj?.let {
            tiles = list(it.optJSONArray("tiles")) { json -> TileModel(json) }
            sections = list(it.optJSONArray("sections")) { json -> SectionModel(json) }
            // sort needs SectionModel to be Comparable, so the section order follows its
            // compareTo.
            sections.sort()
            // The name is matched against the enum names ignoring case, so "Song" gives SONG; a
            // missing or unknown "hero_type" gives null.
            heroType = HeroType.values().firstOrNull { type -> type.name.equals(it.optString("hero_type"), true) }
            heroImage = it.optString("hero_image")
            // A missing ratio gives 0.
            heroRatio = it.optDouble("hero_ratio", 0.0).toFloat()
        }
    }

    /**
     * A null array gives an empty list; getJSONObject throws when an element is not an object.
     */
    private fun <T> list(array: JSONArray?, create: (JSONObject) -> T): ArrayList<T> {
        val result = ArrayList<T>()
        for (i in 0 until (array?.length() ?: 0)) result.add(create(array!!.getJSONObject(i)))
        return result
    }
}
