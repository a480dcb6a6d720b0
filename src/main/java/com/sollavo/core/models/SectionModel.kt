/*
 * Holds one section's layout settings read from JSON: sort order, title, scroll flag, items per
 * row, allowed tile types and collection names. Sections can also be rebuilt from a Parcel through
 * the companion CREATOR. setJSONObject lets Model handle the object first and then fills these
 * fields. Sorting uses only the order value.
 */
package com.sollavo.core.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

class SectionModel : Model, Comparable<SectionModel> {

    companion object CREATOR : Parcelable.Creator<SectionModel> {
        const val ORDER_KEY = "order"
        const val TITLE_KEY = "title"
        const val SCROLL_KEY = "scroll"
        const val ITEMS_PER_ROW_KEY = "items_per_row"
        const val TYPES_KEY = "types"
        const val COLLECTIONS_KEY = "lists"

        override fun createFromParcel(parcel: Parcel): SectionModel {
            return SectionModel(parcel)
        }

        override fun newArray(size: Int): Array<SectionModel?> {
            return arrayOfNulls(size)
        }
    }

    var order: Int = 0
    lateinit var title: String
    var scroll = false
    var itemsPerRow = 0
    /**
     * Set only when the "types" value is non-empty; otherwise it stays uninitialized.
     */
    lateinit var supportedTypes: ArrayList<TileModel.Type>
    lateinit var supportedCollections: ArrayList<String>

    constructor() : super()

    @Throws(JSONException::class)
    constructor(obj: JSONObject) : super(obj)

    constructor(parcel: Parcel) : super(parcel)

    override fun generateIdentifier(): String {
        // The whole JSON text is the identifier, so two sections with identical JSON get the same
        // one.
        return json.toString()
    }

    @Throws(JSONException::class)
    override fun setJSONObject(obj: JSONObject?) {
        super.setJSONObject(obj)
        obj?.let {
            order = it.optInt(ORDER_KEY)
            title = it.optString(TITLE_KEY)
            scroll = it.optBoolean(SCROLL_KEY)
            itemsPerRow = it.optInt(ITEMS_PER_ROW_KEY)
            val supportedTypesStr = it.optString(TYPES_KEY)
            if (supportedTypesStr.isNotEmpty()) {
                // Split on commas with no trimming: "a,b" gives "a" and "b", while "a, b" gives
                // "a" and " b".
                val supportedTypesTmp = supportedTypesStr.split(",")
                supportedTypes = ArrayList()
                supportedTypesTmp.forEach { typeStr ->
                    val type = TileModel.Type.typeForString(typeStr)
                    supportedTypes.add(type)
                }
            }
            // Reset to an empty list on every parse, even when "lists" is missing.
            supportedCollections = ArrayList()
            val supportedCollectionsStr = it.optString(COLLECTIONS_KEY)
            if (supportedCollectionsStr.isNotEmpty()) {
                val supportedCollectionsTmp = supportedCollectionsStr.split(",")
                if (supportedCollectionsTmp.isNotEmpty()) {
                    supportedCollectionsTmp.forEach { collectionStr ->
                        supportedCollections.add(collectionStr)
                    }
                }
            }
        }
    }

    override fun compareTo(other: SectionModel): Int {
        // Ascending by order alone: order 2 sorts before order 5, and equal orders compare as 0.
        return order.compareTo(other.order)
    }
}
