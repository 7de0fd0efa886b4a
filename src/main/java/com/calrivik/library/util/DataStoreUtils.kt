/*
 * Mirrors one Preferences DataStore file in a StateFlow: reads look up the latest snapshot
 * synchronously, while writes suspend until the change is persisted and then replace that
 * snapshot.
 */
package com.calrivik.library.util

import android.content.Context
import androidx.datastore.preferences.core.*
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class DataStoreUtils private constructor(context: Context) {
    private val store = PreferenceDataStoreFactory.create { context.filesDir.resolve("office.preferences_pb") }
    /**
     * Blocks the caller until the first snapshot has been read from disk.
     */
    val state = MutableStateFlow(runBlocking { store.data.first() })

    fun getLong(key: String) = state.value[longPreferencesKey(key)]

    fun getString(key: String) = state.value[stringPreferencesKey(key)]

    suspend fun setLong(key: String, value: Long) {
        // edit returns the persisted snapshot, so the new value is readable once this returns.
        state.value = store.edit { it[longPreferencesKey(key)] = value }
    }

    suspend fun setString(key: String, value: String) {
        state.value = store.edit { it[stringPreferencesKey(key)] = value }
    }

    companion object {
        private var instance: DataStoreUtils? = null

        /**
         * Synchronized so two first callers cannot build two stores on one file; only the first
         * call's context is used.
         */
        @Synchronized
        fun getInstance(context: Context) = instance ?: DataStoreUtils(context).also { instance = it }
    }
}
