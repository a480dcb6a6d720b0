/*
 * Base class for backend requests: a subclass gives a path and form params, and send posts them
 * and hands the parsed Model or the error to a handler. The network work runs on a shared cached
 * thread pool, and the result is posted through a main-looper Handler, so handlers run on the main
 * thread. backendUrl is read when send is called, so AppConfigDataStore must be loaded before
 * that.
 */
package com.sollavo.core.requests

import android.os.Handler
import android.os.Looper
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.models.Model
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * A request to the app's backend: its params are posted form-encoded to the backend's base URL
 * plus the request's path, off the main thread. The answer comes back on the main thread, parsed
 * into a Model.
 */
abstract class ModelRequest(val path: String) {

    interface ResponseHandler {
        fun onSuccess(request: ModelRequest, model: Model)
        fun onFailure(request: ModelRequest, error: Throwable, response: String)
    }

    /**
     * Carries the HTTP status so callers can branch on it, as a sign-in does for 404.
     */
    class HttpError(val code: Int) : IOException("HTTP $code")

    abstract fun params(): Map<String, String>

    open fun parseModel(json: JSONObject) = Model(json)

    @JvmOverloads
    fun send(handler: ResponseHandler? = null) {
        val url = AppConfigDataStore.getInstance().backendUrl + path
        val body = params().entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        executor.execute {
            var response = ""
            // Each branch only builds a closure, so the handler is called once, on the main
            // thread, after the connection work is done.
            val answer: () -> Unit = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                connection.outputStream.use { it.write(body.toByteArray()) }
                val code = connection.responseCode
                // For 4xx and 5xx codes the body is read from errorStream; when that stream is
                // null, response stays empty.
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                response = stream?.bufferedReader()?.use { it.readText() } ?: ""
                connection.disconnect()
                // Any code outside 200 to 299, such as 304 or 404, fails with HttpError, and the
                // body read above is still passed to onFailure.
                if (code / 100 != 2) throw HttpError(code)
                // A body that is not JSON throws JSONException, which is reported through
                // onFailure just like a network error.
                val model = parseModel(JSONObject(response))
                ({ handler?.onSuccess(this, model) })
            } catch (e: Exception) {
                ({ handler?.onFailure(this, e, response) })
            }
            mainHandler.post(answer)
        }
    }

    companion object {
        private val executor = Executors.newCachedThreadPool()
        private val mainHandler = Handler(Looper.getMainLooper())
    }
}
