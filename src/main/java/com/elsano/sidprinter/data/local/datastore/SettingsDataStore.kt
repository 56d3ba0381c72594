/*
 * The app's one Preferences DataStore, kept in the file printer_settings.preferences_pb, that
 * PrinterSettingsRepository reads and edits.
 */
package com.elsano.sidprinter.data.local.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "printer_settings")
