/*
 * Sends a problem report by posting the user's email and message to the "report" path.
 */
package com.sollavo.core.requests

/**
 * POST report {email, message}.
 */
class ReportRequest(private val email: String, private val message: String) : ModelRequest("report") {

    override fun params(): Map<String, String> = mapOf("email" to email, "message" to message)
}
