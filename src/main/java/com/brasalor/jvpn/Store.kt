/*
 * Keeps the app's persisted values in one private SharedPreferences file: a per-install secret
 * whose SHA-256 hex bindHash exposes, the WireGuard key pair, the session and email, a cached
 * config with its server id, and the chosen server. Each property reads and writes its own key
 * directly, and writes go through apply, which commits them in the background.
 */
package com.brasalor.jvpn

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.UUID

/** Persisted state: WireGuard keys, session, account, selected server. */
class Store(ctx: Context) {
    private val p: SharedPreferences =
        ctx.getSharedPreferences("jvpn", Context.MODE_PRIVATE)

    // ── device binding ────────────────────────────────────────────────
    // Stable per-install secret: minted once on first use and persisted.

    private val installSecret: String by lazy {
        if ("".isNotEmpty()) "" else {
            // Reuses the stored secret if there is one; otherwise it joins two random UUID strings
            // and saves the result. The value, and so bindHash, stays the same until app data is
            // cleared.
            p.getString("install_secret", null) ?: run {
                val s = UUID.randomUUID().toString() + UUID.randomUUID().toString()
                p.edit().putString("install_secret", s).apply(); s
            }
        }
    }

    /** SHA-256(install-secret) as lowercase hex. Same every run. */
    fun bindHash(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(installSecret.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * TunnelManager.ensureKeypair sets this together with publicKey. If it is null, the next call
     * generates and saves a fresh pair.
     */
    var privateKey: String?
        get() = p.getString("wg_priv", null)
        set(v) = p.edit().putString("wg_priv", v).apply()
    var publicKey: String?
        get() = p.getString("wg_pub", null)
        set(v) = p.edit().putString("wg_pub", v).apply()
    var session: String?
        get() = p.getString("session", null)
        set(v) = p.edit().putString("session", v).apply()
    var email: String?
        get() = p.getString("email", null)
        set(v) = p.edit().putString("email", v).apply()
    var configJson: String?
        get() = p.getString("config", null)
        set(v) = p.edit().putString("config", v).apply()
    /** Server id that [configJson] belongs to. */
    var configServer: String?
        get() = p.getString("config_server", null)
        set(v) = p.edit().putString("config_server", v).apply()
    /** Selected server id; defaults to "bkk". */
    var selectedServer: String
        get() = p.getString("selected_server", "bkk") ?: "bkk"
        set(v) = p.edit().putString("selected_server", v).apply()

    /**
     * Removes only the account and the cached config. The key pair, the selected server and the
     * install secret remain, so bindHash and the tunnel key survive a sign-out.
     */
    fun clearAccount() {
        p.edit().remove("session").remove("email").remove("config").remove("config_server").apply()
    }
}
