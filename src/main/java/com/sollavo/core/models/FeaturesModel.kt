/*
 * Layout flags from the settings file's "features" object; when absent, the column count defaults
 * to 2 and the flags to false.
 */
package com.sollavo.core.models

import org.json.JSONObject

class FeaturesModel(obj: JSONObject) {
    val numOfColumns = obj.optInt("num_of_columns", 2)
    val useTileMargin = obj.optBoolean("use_tile_margin")
    val isExtraAdAvailable = obj.optBoolean("extra_ad_available")
}
