// Stand-in for WireGuard's GoBackend, which drives the phone's VPN device through the native
// wg-go library that no desktop JVM can load. A Robolectric shadow (robolectric.properties): it
// loads nothing, reports each new state to the tunnel and passes no traffic.
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {
    @Implementation
    fun __constructor__(context: Context) {}

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        tunnel.onStateChange(state)
        return state
    }

    @Implementation
    fun getStatistics(tunnel: Tunnel) = Statistics()
}
