package com.sollavo.core.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

/**
 * Base of the app's server models. A model keeps the JSON it was parsed from, and that JSON is what
 * travels in a parcel.
 */
open class Model : Parcelable {

    var json: JSONObject = JSONObject()

    constructor()

    @Throws(JSONException::class)
    constructor(obj: JSONObject) {
        setJSONObject(obj)
    }

    constructor(parcel: Parcel) {
        setJSONObject(JSONObject(parcel.readString() ?: "{}"))
    }

    @Throws(JSONException::class)
    open fun setJSONObject(obj: JSONObject?) {
        obj?.let { json = it }
    }

    open fun generateIdentifier(): String = json.optString("id")

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(json.toString())
    }

    override fun describeContents() = 0
}
