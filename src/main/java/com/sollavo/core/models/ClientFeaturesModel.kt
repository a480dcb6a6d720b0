package com.sollavo.core.models

import com.sollavo.core.push.FirebaseKeys
import org.json.JSONObject

/**
 * What the station's client may use: ads, push keys, social sign-in and its pages. The floating
 * ad's blacklists are configured from the pages.
 */
class ClientFeaturesModel(obj: JSONObject) : PageFeatureModel(obj) {
    val featureAds: AdsModel? = obj.optJSONObject("ads")?.let { AdsModel(it) }
    val firebaseKeys: FirebaseKeys? = obj.optJSONObject("firebase")?.let {
        FirebaseKeys(it.optString("app_id"), it.optString("api_key"), it.optString("database_url"))
    }
    val isStretchedHero = obj.optBoolean("stretched_hero")
    val facebookLogin = obj.optBoolean("facebook_login")
    val googleLogin = obj.optBoolean("google_login")
    val twitterLogin = obj.optBoolean("twitter_login")
    val pages: List<PageModel> = obj.optJSONArray("pages")?.let { array ->
        (0 until array.length()).map { PageModel(array.getJSONObject(it)) }
    } ?: emptyList()

    init {
        featureAds?.oguryAdModel?.configureWithPages(pages)
    }
}
