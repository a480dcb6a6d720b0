/*
 * Reads the client features' "ads" object: the ad unit ids for the interstitial and the banner,
 * plus an OguryAdModel when an "ogury" object is present. Missing string keys give empty strings,
 * not null.
 */
package com.sollavo.core.models

import org.json.JSONObject

class AdsModel(obj: JSONObject) {
    val interstitialUnitId: String = obj.optString("interstitial_unit_id")
    val facebookInterstitialAd: String = obj.optString("facebook_interstitial_ad")
    val interstitialNoVideo: String? = obj.optString("interstitial_no_video")
    val bannerUnitId: String? = obj.optString("banner_unit_id")
    val oguryAdModel: OguryAdModel? = obj.optJSONObject("ogury")?.let {
        OguryAdModel(it.optString("asset_key"), it.optBoolean("after_scroll"), it.optInt("ad_delay"), it.optString("ad_id"))
    }
}
