package com.fenretor.app

import android.content.Context
import org.json.JSONObject

/**
 * Stores the config as a JSON string in shared preferences, along with
 * the id of the last alert. Strings that are not valid JSON are not saved.
 */
object Prefs {
    private const val FILE = "fenretor"

    fun load(ctx: Context): JSONObject {
        val raw = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString("config", null) ?: return JSONObject()
        // A stored value that fails to parse gives an empty object, the same as no value.
        return try { JSONObject(raw) } catch (e: Exception) { JSONObject() }
    }

    fun save(ctx: Context, json: String) {
        // Parsed only to validate; on failure the previously stored config stays unchanged.
        try { JSONObject(json) } catch (e: Exception) { return }
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString("config", json).apply()
    }

    /**
     * Returns an empty string when no id has been stored.
     */
    fun lastAlertId(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString("lastAlertId", "") ?: ""

    fun setLastAlertId(ctx: Context, id: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString("lastAlertId", id).apply()
    }
}
