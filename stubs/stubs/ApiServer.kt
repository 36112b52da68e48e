// Stand-in for the JVPN account/VPN API server, a sign-in service that commands VPN servers: a
// small HTTP server on 127.0.0.1 with a few accounts and three servers held in memory, answering
// Api.kt's calls from each request and its own state.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ApiServer {
    private class Account(val email: String, val tier: String, val trialDays: Int, val approved: Boolean)
    private class Server(val id: String, val name: String, val country: String, val ip: String,
                         val free: Boolean) {
        val key: String = Base64.getEncoder().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
    }
    private class Session(val code: String, var server: String, var started: Long? = null)

    /** Access codes: a free account, one on a trial (pro while it lasts) and a pro one. */
    private val accounts = mapOf(
        "FREE-1111" to Account("free@jvpn.test", "free", 0, true),
        "TRIAL-2222" to Account("trial@jvpn.test", "free", 7, false),
        "PRO-3333" to Account("pro@jvpn.test", "pro", 0, true))
    private val servers = listOf(Server("bkk", "Bangkok", "TH", "192.0.2.10", true),
        Server("sg", "Singapore", "SG", "192.0.2.20", false),
        Server("ca", "Toronto", "CA", "192.0.2.30", false))
    private val freeMinutes = 60L
    private val binds = HashMap<String, String>()
    private val sessions = HashMap<String, Session>()
    private val addresses = HashMap<String, Int>()
    private val usedMs = HashMap<String, Long>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/api/") { ex -> synchronized(this) { answer(ex) } }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun answer(ex: HttpExchange) {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val (status, reply) = try {
            route(ex.requestURI.path, JSONObject(text.ifBlank { "{}" }), ex.remoteAddress.address.hostAddress)
        } catch (e: Exception) { err(400, "bad_request") }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun err(status: Int, token: String) = status to JSONObject().put("error", token)
    private fun tier(a: Account) = if (a.trialDays > 0) "pro" else a.tier
    private fun locked(a: Account, s: Server) = tier(a) == "free" && !s.free
    private fun ok() = 200 to JSONObject()

    private fun route(path: String, b: JSONObject, caller: String): Pair<Int, JSONObject> {
        if (path == "/api/egress") return 200 to JSONObject().put("ip", caller)
        val id = b.optString("session")
        if (path == "/api/config" && !b.has("session")) {
            val code = b.optString("code")
            if (code !in accounts) return err(401, "invalid_code")
            if (binds.getOrPut(code) { b.getString("bind") } != b.getString("bind")) return err(409, "bound_elsewhere")
            return config(UUID.randomUUID().toString(), code, b)
        }
        val s = sessions[id] ?: return err(401, "invalid_session")
        val account = accounts.getValue(s.code)
        return when (path) {
            "/api/config" -> config(id, s.code, b)
            "/api/me" -> 200 to JSONObject().put("email", account.email).put("approved", account.approved)
                .put("effective_tier", tier(account)).put("trial_days_left", account.trialDays)
                .put("servers", JSONArray(servers.map { srv ->
                    val left = if (tier(account) == "pro" || locked(account, srv)) null
                        else maxOf(0, freeMinutes - (usedMs["${s.code}/${srv.id}"] ?: 0) / 60000)
                    JSONObject().put("id", srv.id).put("name", srv.name).put("country", srv.country)
                        .put("ip", srv.ip).put("locked", locked(account, srv)).put("minutes_left", left ?: JSONObject.NULL)
                }))
            "/api/session/start" -> { s.started = System.currentTimeMillis(); ok() }
            "/api/session/stop" -> { stopClock(s); ok() }
            "/api/release" -> { stopClock(s); sessions.remove(id); binds.remove(s.code); ok() }
            else -> err(404, "not_found")
        }
    }

    private fun stopClock(s: Session) {
        val started = s.started ?: return
        usedMs.merge("${s.code}/${s.server}", System.currentTimeMillis() - started, Long::plus)
        s.started = null
    }

    private fun config(id: String, code: String, b: JSONObject): Pair<Int, JSONObject> {
        val account = accounts.getValue(code)
        val srv = servers.find { it.id == b.optString("server") } ?: return err(404, "unknown_server")
        if (locked(account, srv)) return err(403, "server_locked")
        sessions.getOrPut(id) { Session(code, srv.id) }.server = srv.id
        val n = addresses.getOrPut(b.getString("pubkey")) { addresses.size + 2 }
        return 200 to JSONObject().put("session", id).put("server", srv.id).put("tier", tier(account))
            .put("address4", "10.66.${n / 256}.${n % 256}/32").put("address6", "fd66::${n.toString(16)}/128")
            .put("dns", "10.66.0.1").put("endpoint", "${srv.ip}:51820").put("server_pubkey", srv.key).put("mtu", 1280)
    }
}
