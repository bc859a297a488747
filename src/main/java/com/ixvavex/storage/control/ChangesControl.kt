package com.ixvavex.storage.control

import android.content.Context
import android.content.SharedPreferences
import com.ixvavex.storage.config.EncryptedMode
import com.ixvavex.storage.extensions.getPrefs
import com.ixvavex.storage.extensions.saveInt

class ChangesControl(private val context: Context, private val namespace: String, private val encryptedMode: EncryptedMode) {

    /**
     * Detects outdated cache: data stored before the encryption mode was recorded,
     * or stored with a different encryption mode than the current one, can't be
     * read back, so the db should be cleared to start with the new encryption mode.
     * The current mode is recorded on every check.
     */
    fun isResetNeeded(): Boolean {
        // Read before saving so the old mode is compared; null preferences give null, making reset
        // true.
        val previousStatus = preferences?.getInt(KEY_CONFIG_CHANGED, INITIAL_STATE)
        val reset = previousStatus == INITIAL_STATE || previousStatus != encryptedMode.mode
        // Recorded even when no reset is needed, so with preferences present a second call returns
        // false.
        preferences?.saveInt(KEY_CONFIG_CHANGED, encryptedMode.mode)
        return reset
    }

    companion object {
        private const val CONFIG_DB_NAME = "config_db_name"
        private const val KEY_CONFIG_CHANGED = "key_config_changed"
        /**
         * Must differ from every EncryptedMode.mode.
         */
        private const val INITIAL_STATE = -1
    }

    private val preferences: SharedPreferences? by lazy {
        context.getPrefs("${namespace}_$CONFIG_DB_NAME")
    }

}
