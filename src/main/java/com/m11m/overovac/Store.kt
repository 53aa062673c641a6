package com.m11m.overovac

import android.content.Context
import org.json.JSONArray

/** Perzistence účtů jako JSON pole pod klíčem `accounts`; staré klíče ze single-record
 * modelu se čtou jako fallback. */
object Store {
	private fun prefs(c: Context) = c.getSharedPreferences("overovac", Context.MODE_PRIVATE)

	fun all(c: Context): List<Account> {
		val p = prefs(c)
		p.getString("accounts", null)?.let { raw ->
			return runCatching {
				val arr = JSONArray(raw)
				(0 until arr.length()).map { Account.of(arr.getJSONObject(it)) }
			}.getOrDefault(emptyList())
		}
		// Migrace ze single-record modelu.
		val server = p.getString("server", null) ?: return emptyList()
		val legacy = Account(
			server = server,
			deviceId = p.getString("deviceId", "")!!,
			token = p.getString("token", "")!!,
			secret = p.getString("secret", "")!!,
			kind = p.getString("kind", "adult")!!,
			name = p.getString("name", "")!!,
		)
		// save clears every key, so this migration runs only once.
		save(c, listOf(legacy))
		return listOf(legacy)
	}

	fun save(c: Context, list: List<Account>) {
		val editor = prefs(c).edit().clear() // i staré klíče pryč
		val arr = JSONArray().also { a -> list.forEach { a.put(it.toJson()) } }
		// apply writes asynchronously; clear takes effect before the put, whatever the call order.
		editor.putString("accounts", arr.toString()).apply()
	}
}
