/*
 * Sends JSON requests over HttpURLConnection to an account's server and returns the parsed JSON
 * reply. Any status of 400 or above becomes an ApiError. Pairing sends only a code and name, with
 * no auth. The other calls authenticate with a Device header built from the account's deviceId and
 * token.
 */
package com.m11m.overovac

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

import org.json.JSONObject

object Api {
    private fun call(method: String, url: String, body: JSONObject? = null, auth: String? = null): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.setRequestProperty("Accept", "application/json")
        // Sends the device's default language code, for example "en".
        conn.setRequestProperty("Accept-Language", Locale.getDefault().language)
        if (auth != null) conn.setRequestProperty("Authorization", auth)
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val status = conn.responseCode
        // Responses below 400 are read from inputStream and the rest from errorStream; a null
        // stream yields "{}".
        val raw = (if (status < 400) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: "{}"
        // A body that isn't valid JSON is treated as an empty object
        val j = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
        // The message comes from the reply's "error" field; without one, a 404 gives "HTTP 404".
        if (status >= 400) throw ApiError(j.optString("error", "HTTP $status"), status)
        return j
    }

    /**
     * For deviceId "d1" and token "t9", this gives "Device d1.t9".
     */
    private fun device(a: Account) = "Device ${a.deviceId}.${a.token}"

    fun pair(server: String, code: String, name: String) =
        call("POST", "$server/api/authapp/pair", JSONObject().put("code", code).put("name", name))

    fun me(a: Account) = call("GET", "${a.server}/api/authapp/me", auth = device(a))

    /**
     * The id is URL-encoded, so spaces or '&' cannot break the query string.
     */
    fun challenge(a: Account, id: String) =
        call("GET", "${a.server}/api/authapp/challenge?id=${URLEncoder.encode(id, "UTF-8")}", auth = device(a))

    fun answer(a: Account, id: String, approve: Boolean) = call(
        "POST", "${a.server}/api/authapp/challenge",
        JSONObject().put("id", id).put("approve", approve),
        device(a),
    )
}
