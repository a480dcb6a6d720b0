/*
 * A show parsed from JSON by setJSONObject, which Model's constructor calls; absent keys give
 * empty strings through optString.
 */
package com.sollavo.core.models

import org.json.JSONObject

class ShowModel(obj: JSONObject) : Model(obj) {
    var id: String? = null
    var title: String? = null
    var host: String? = null
    var imageUrl: String? = null

    override fun setJSONObject(obj: JSONObject?) {
        super.setJSONObject(obj)
        obj?.let {
            id = it.optString("id")
            title = it.optString("title")
            host = it.optString("host")
            imageUrl = it.optString("image_url")
        }
    }
}
