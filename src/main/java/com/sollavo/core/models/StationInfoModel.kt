package com.sollavo.core.models

import android.content.Context
import org.json.JSONObject

class StationInfoModel(context: Context, obj: JSONObject) {
    /** The drawable named by "logo", or 0 when the station has no logo resource. */
    val stationLogoResourceId =
        context.resources.getIdentifier(obj.optString("logo"), "drawable", context.packageName)
}
