/*
 * Keeps a single User in ClipPreferences under one fixed key, and reading, saving and clearing all
 * go through that key.
 */
package com.ixvavex.authentication.client.database

import com.ixvavex.authentication.domain.User
import com.ixvavex.common.extensions.uiThread
import com.ixvavex.storage.ClipPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class UserDataBase(private val clipPreferences: ClipPreferences) {

    fun getUser(): User? = clipPreferences.get(primaryKey, null, User::class)

    fun saveUser(user: User): User? {
        clipPreferences.save(primaryKey, user)
        // Returns what storage gives back, not the argument.
        return getUser()
    }

    fun clearUser() {
        // Removal is launched on uiThread, so it can finish after clearUser returns.
        CoroutineScope(uiThread).launch {
            clipPreferences.remove(primaryKey)
        }
    }

    private val primaryKey: String
        get() = "user_key"
}
