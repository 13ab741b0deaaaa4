/*
 * Reads and writes the pairing UUID in the app's default shared preferences as a Settings object.
 */
package com.pelmetia.gestotalsms.repositories

import android.content.Context
import androidx.preference.PreferenceManager
import com.pelmetia.gestotalsms.models.Settings

object SettingsRepository {
    fun load(context: Context) : Settings {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing key returns the empty default, which callers read as not paired.
        val pairingUUID = sharedPrefs.getString("pairingUUID", "")!!
        return Settings(pairingUUID)
    }

    fun save(settings: Settings, context:Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString("pairingUUID", settings.pairingUUID)
        editor.apply()
    }
}
