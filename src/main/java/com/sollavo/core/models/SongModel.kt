/*
 * A song parsed from JSON by setJSONObject, which Model's constructor calls; absent keys give
 * empty strings.
 */
package com.sollavo.core.models

import org.json.JSONObject

class SongModel(obj: JSONObject) : Model(obj) {
    var title: String? = null
    var artist: String? = null
    var imageUrl: String? = null

    override fun setJSONObject(obj: JSONObject?) {
        super.setJSONObject(obj)
        obj?.let {
            title = it.optString("title")
            artist = it.optString("artist")
            imageUrl = it.optString("image_url")
        }
    }
}
