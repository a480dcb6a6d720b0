/*
 * Base of ClientFeaturesModel that holds the push switch, which defaults to true when the key is
 * absent.
 */
package com.sollavo.core.models

import org.json.JSONObject

open class PageFeatureModel(obj: JSONObject) {
    val isPushEnabled = obj.optBoolean("push_enabled", true)
}
