/*
 * Runs one WireGuard tunnel named jvpn on the GoBackend. Callers build a Config from the stored
 * key pair and a server's ConfigResult, pass it to up, and later call down. The backend reports
 * each transition through the inner Tunnel object, which records it in state and forwards it to
 * onState. totals reads the transfer counters and returns null whenever the backend throws.
 */
package com.brasalor.jvpn

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.InetEndpoint
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.net.InetAddress

/** Drives a single userspace (GoBackend) WireGuard tunnel. */
class TunnelManager(ctx: Context) {
    private val backend = GoBackend(ctx.applicationContext)
    /**
     * Volatile, so a value written from the backend callback is visible to readers on other
     * threads.
     */
    @Volatile var state: Tunnel.State = Tunnel.State.DOWN
        private set
    var onState: ((Tunnel.State) -> Unit)? = null

    /**
     * This same object is passed to every setState and getStatistics call, so all of them refer to
     * one tunnel.
     */
    private val tunnel = object : Tunnel {
        override fun getName() = "jvpn"
        override fun onStateChange(newState: Tunnel.State) {
            state = newState
            onState?.invoke(newState)
        }
    }

    /** Get or create this install's keypair (stored in [store]). */
    fun ensureKeypair(store: Store): KeyPair {
        val priv = store.privateKey
        // Only the private key is loaded; KeyPair derives the public key from it, so the stored
        // publicKey is not read here.
        if (priv != null) return KeyPair(Key.fromBase64(priv))
        val kp = KeyPair()
        store.privateKey = kp.privateKey.toBase64()
        store.publicKey = kp.publicKey.toBase64()
        return kp
    }

    fun buildConfig(store: Store, cfg: Api.ConfigResult): Config {
        val kp = ensureKeypair(store)
        val iface = Interface.Builder()
            .parsePrivateKey(kp.privateKey.toBase64())
            .addAddress(InetNetwork.parse(cfg.address4))
            .addAddress(InetNetwork.parse(cfg.address6))
            .addDnsServer(InetAddress.getByName(cfg.dns))
            .setMtu(cfg.mtu)
            .build()
        val peer = Peer.Builder()
            .setPublicKey(Key.fromBase64(cfg.serverPubkey))
            .addAllowedIp(InetNetwork.parse("0.0.0.0/0"))
            .addAllowedIp(InetNetwork.parse("::/0"))
            .setEndpoint(InetEndpoint.parse(cfg.endpoint))
            .setPersistentKeepalive(25)
            .build()
        return Config.Builder().setInterface(iface).addPeer(peer).build()
    }

    /**
     * Returns the state the backend reports. Unlike down, it lets exceptions reach the caller.
     */
    fun up(config: Config): Tunnel.State =
        backend.setState(tunnel, Tunnel.State.UP, config)

    fun down() {
        // Failures are swallowed, so calling this when no tunnel is up does not throw.
        try { backend.setState(tunnel, Tunnel.State.DOWN, null) } catch (_: Exception) {}
    }

    fun totals(): Pair<Long, Long>? = try {
        val s = backend.getStatistics(tunnel)
        // The pair is ordered as (received, sent) byte totals.
        s.totalRx() to s.totalTx()
    } catch (_: Exception) { null }
}
