/*
 * A feed tile parsed from JSON. Its type picks one of twelve kinds and falls back to ARTICLE; the
 * rest are texts, URLs and a thumbnail size read with optString and optDouble. setJSONObject runs
 * from Model's constructor and again on any later call with a non-null object, and it replaces
 * every field each time.
 */
package com.sollavo.core.models

import org.json.JSONObject

class TileModel(obj: JSONObject) : Model(obj) {

    enum class Type {
        FACEBOOK, TWITTER, TWITTER_NEWS, INSTAGRAM, VIDEO, LISTEN_AGAIN, STREAM, PODCAST,
        PRIVATE_COLLECTION, PAGE_LINK, WEB, ARTICLE;

        companion object {
            /** "twitter_news" gives TWITTER_NEWS; an unknown type is an article. */
            fun typeForString(type: String): Type =
                values().firstOrNull { it.name.equals(type, ignoreCase = true) } ?: ARTICLE
        }
    }

    /**
     * lateinit: it is set whenever setJSONObject gets a non-null object, which Model's constructor
     * always passes here.
     */
    lateinit var type: Type
    var clickUrl: String? = null
    var tileName: String? = null
    var title: String? = null
    var subtitle: String? = null
    var tileSubtitle: String? = null
    var sourceUrl: String? = null
    var imageUrl: String? = null
    var source: String? = null
    var thumbnailWidth = 0.0
    var thumbnailHeight = 0.0

    override fun setJSONObject(obj: JSONObject?) {
        super.setJSONObject(obj)
        obj?.let {
            // A missing "type" reads as "", which matches no name and so gives ARTICLE.
            type = Type.typeForString(it.optString("type"))
            clickUrl = it.optString("click_url")
            tileName = it.optString("tile_name")
            title = it.optString("title")
            subtitle = it.optString("subtitle")
            tileSubtitle = it.optString("tile_subtitle")
            sourceUrl = it.optString("source_url")
            imageUrl = it.optString("image_url")
            source = it.optString("source")
            // A missing width or height gives 0.0.
            thumbnailWidth = it.optDouble("thumbnail_width", 0.0)
            thumbnailHeight = it.optDouble("thumbnail_height", 0.0)
        }
    }
}
