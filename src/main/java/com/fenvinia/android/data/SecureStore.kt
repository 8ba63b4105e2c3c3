/*
 * Keeps a lease JSON string and a WireGuard private key in EncryptedSharedPreferences under the
 * file "gop_secure". Key names and values are both encrypted with an AES-256-GCM master key.
 */
package com.fenvinia.android.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Keystore 加密的凭据存储：租约 JSON + WireGuard 私钥。 */
class SecureStore(context: Context) {
    /**
     * Built lazily on first access, so constructing the store does no key or file work.
     */
    private val prefs: SharedPreferences by lazy {
        val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            context, "gop_secure", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * apply() updates memory at once and writes to disk in the background.
     */
    fun saveLease(leaseJson: String) = prefs.edit().putString("lease", leaseJson).apply()
    fun loadLease(): String? = prefs.getString("lease", null)

    fun saveWgPrivate(key: String) = prefs.edit().putString("wg_private", key).apply()
    fun loadWgPrivate(): String? = prefs.getString("wg_private", null)

    /**
     * Removes both entries in one edit, so the private key goes together with the lease.
     */
    fun clearLease() = prefs.edit().remove("lease").remove("wg_private").apply()
}
