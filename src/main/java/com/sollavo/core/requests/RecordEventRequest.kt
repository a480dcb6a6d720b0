package com.sollavo.core.requests

/** Records an event of the app on the backend. */
class RecordEventRequest private constructor(private val params: Map<String, String>) : ModelRequest("events") {

    override fun params() = params

    companion object {
        /** A push message with this id was received and not shown. */
        @JvmStatic
        fun newPushIdRequest(msgId: String, value: Int) =
            RecordEventRequest(mapOf("event" to "push_id", "msg_id" to msgId, "value" to value.toString()))
    }
}
