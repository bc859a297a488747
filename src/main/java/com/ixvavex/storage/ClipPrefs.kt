package com.ixvavex.storage

import android.content.Context
import com.ixvavex.storage.config.DefaultNameSpace
import com.ixvavex.storage.config.PreferencesConfig
import com.ixvavex.storage.control.ChangesControl
import kotlin.reflect.KClass

/**
 * Represents the Clip Preferences class that provides methods to
 * interact with preferences storage.
 *
 * This class implements the [ClipPreferences] interface.
 *
 * @property context The Android context associated with this instance.
 * @property namespace The preferences namespace used for storage.
 * @property config The configuration for the preferences storage.
 * @property changeControl The change control for the preferences storage.
 */
internal class ClipPrefs(
    private val context: Context,
    private val namespace: String = DefaultNameSpace.default(context),
    internalConfigs: PreferencesConfig.() -> Unit = {}
) : ClipPreferences {
    // Variables
    private val config: PreferencesConfig by lazy { PreferencesConfig() }

    // Lazy, so it reads encryptedMode only after init has run the caller's config block.
    private val changeControl: ChangesControl by lazy {
        ChangesControl(context, namespace, config.encryptedMode)
    }

    // Lazy, so it is built after the config block has set encryptedMode and typeAdapters; stored
    // data is cleared on first use whenever ChangesControl reports a reset is needed.
    private val manager: ClipPreferencesManager by lazy {
        ClipPreferencesManager(
            context = context,
            sharedPreferencesName = namespace,
            encryptedMode = config.encryptedMode,
            typeAdapters = config.typeAdapters
        ).also {
            if (changeControl.isResetNeeded()) {
                it.clearAll()
            }
        }
    }

    init {
        // Runs before any lazy value that reads config is touched, so those values see the
        // configured settings.
        config.internalConfigs()
    }

    // Public Methods
    override fun <T : Any> get(key: String, defaultValue: T?, clazz: KClass<T>): T? {
        return manager.get(key, defaultValue, clazz)
    }

    override fun <T : Any> save(key: String, value: T) {
        manager.save(key, value)
    }

    override fun remove(key: String): Boolean {
        return manager.delete(key)
    }

    override fun removeAll() {
        manager.clearAll()
    }
}
