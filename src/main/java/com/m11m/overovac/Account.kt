/*
 * Holds one paired account and converts it to and from a JSON object using the same seven keys.
 */
package com.m11m.overovac

import org.json.JSONObject

/**
 * A paired account (server · deviceId · token · secret · kind · name · label).
 */
data class Account(
    val server: String,
    val deviceId: String,
    val token: String,
    val secret: String,
    val kind: String,
    val name: String,
    val label: String = "",
) {
    /**
     * Falls back to name when label is blank, so a label of "" or "  " shows name.
     */
    val title get() = label.ifBlank { name }

    fun toJson() = JSONObject()
        .put("server", server)
        .put("deviceId", deviceId)
        .put("token", token)
        .put("secret", secret)
        .put("kind", kind)
        .put("name", name)
        .put("label", label)

    companion object {
        // Throws if server, deviceId, token or secret is missing; a missing kind becomes "adult",
        // and a missing name or label becomes empty.
        fun of(j: JSONObject) = Account(
            server = j.getString("server"),
            deviceId = j.getString("deviceId"),
            token = j.getString("token"),
            secret = j.getString("secret"),
            kind = j.optString("kind", "adult"),
            name = j.optString("name"),
            label = j.optString("label"),
        )
    }
}
