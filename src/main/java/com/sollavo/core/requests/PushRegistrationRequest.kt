package com.sollavo.core.requests

/** Registers the device's push token, with the channel (FCM or GCM) it came from. */
class PushRegistrationRequest(private val token: String, private val isFcm: Boolean) : ModelRequest("push/register") {
    override fun params() = mapOf("token" to token, "fcm" to isFcm.toString())
}
