/*
 * Wraps a small JSON-over-HTTP API. Each public call builds a JSON body and sends it through one
 * private helper that returns the status with a parsed object. The call then turns that pair into
 * a typed Result, a Boolean or a nullable string. Error responses are read from the error stream,
 * so the server's error token can reach Result.Err. Calls share no state except the base URL,
 * which is read again on every access. Everything blocks, so callers go through async or their own
 * thread.
 */
package com.brasalor.jvpn

import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Thin client for the JVPN API. All calls are blocking; run them off the main
 * thread (see [async]).
 */
object Api {

    /**
     * A getter rather than a stored value, so setting the property at runtime redirects every
     * later request.
     */
    private val base: String
        // The system property `jvpn.api` points runs and tests at a server on this machine.
        get() = System.getProperty("jvpn.api") ?: BuildConfig.API_BASE

    data class ConfigResult(
        val session: String,
        val server: String,
        val tier: String,
        val address4: String,
        val address6: String,
        val dns: String,
        val endpoint: String,
        val serverPubkey: String,
        val mtu: Int,
        val raw: String,  // full JSON response
    )

    /**
     * The `out` variance lets Err, a Result<Nothing>, be returned wherever any Result<T> is
     * expected.
     */
    sealed class Result<out T> {
        data class Ok<T>(val v: T) : Result<T>()
        // Non-200 or transport error. `error` is the server's JSON error token,
        // "http_<status>" when absent, or "network" on a transport failure.
        data class Err(val code: Int, val error: String) : Result<Nothing>()
    }

    // ---- minimal HTTP ----

    /** Single request; returns (status, parsed-json). Throws on transport error. */
    private fun request(method: String, path: String, body: JSONObject?): Pair<Int, JSONObject> {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val code = conn.responseCode
        // HTTP errors do not throw here: a 4xx or 5xx status still yields a code and a body read
        // from the error stream.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = try {
            // The error stream can be null, and a missing stream is treated as an empty JSON
            // object.
            stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
        } finally {
            // Runs even when reading throws; the exception still propagates to the caller's catch.
            conn.disconnect()
        }
        // A body that is not JSON, such as an HTML error page, becomes an empty object. Status
        // handling therefore still works and the error falls back to "http_<status>".
        val json = try {
            JSONObject(text)
        } catch (e: Exception) {
            JSONObject()
        }
        return code to json
    }

    // ---- public calls ----

    /** Fetches a config using an access code and our WG pubkey. */
    fun fetchConfigByCode(code: String, bind: String, pubkey: String, device: String,
                          server: String): Result<ConfigResult> =
        fetchConfig(JSONObject().put("code", code).put("bind", bind).put("pubkey", pubkey)
            .put("device", device).put("server", server))

    /** Fetches a config using an existing session and our WG pubkey. */
    fun fetchConfigBySession(session: String, pubkey: String, device: String,
                             server: String): Result<ConfigResult> =
        fetchConfig(JSONObject().put("session", session).put("pubkey", pubkey)
            .put("device", device).put("server", server))

    private fun fetchConfig(body: JSONObject): Result<ConfigResult> {
        return try {
        val (code, j) = request("POST", "/api/config", body)
        // For example, a 403 with {"error":"x"} gives Err(403, "x"), and a 502 with an HTML body
        // gives Err(502, "http_502").
        if (code != 200) return Result.Err(code, j.optString("error", "http_$code"))
        // getString throws when a required key is missing, and the catch below reports that as
        // Err(-1, "network") even though the request succeeded. Only tier and mtu have defaults
        // ("free" and 1280).
        return Result.Ok(ConfigResult(
            session = j.getString("session"),
            server = j.getString("server"),
            tier = j.optString("tier", "free"),
            address4 = j.getString("address4"),
            address6 = j.getString("address6"),
            dns = j.getString("dns"),
            endpoint = j.getString("endpoint"),
            serverPubkey = j.getString("server_pubkey"),
            mtu = j.optInt("mtu", 1280),
            raw = j.toString(),
        ))
        } catch (e: Exception) {
            Result.Err(-1, "network")
        }
    }

    data class ServerInfo(val id: String, val name: String, val country: String, val ip: String,
                          val locked: Boolean, val minutesLeft: Int?)
    data class MeInfo(val email: String, val approved: Boolean, val tier: String,
                      val trialDaysLeft: Int, val servers: List<ServerInfo>)

    fun me(session: String): Result<MeInfo> {
        return try {
        val (code, j) = request("POST", "/api/me", JSONObject().put("session", session))
        if (code != 200) return Result.Err(code, j.optString("error", "http_$code"))
        val arr = j.getJSONArray("servers")
        val list = ArrayList<ServerInfo>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // org.json's isNull is true both for an explicit null and for an absent key, so either
            // case gives minutesLeft = null.
            list.add(ServerInfo(
                id = o.getString("id"), name = o.getString("name"),
                country = o.getString("country"), ip = o.getString("ip"),
                locked = o.getBoolean("locked"),
                minutesLeft = if (o.isNull("minutes_left")) null else o.getInt("minutes_left"),
            ))
        }
        return Result.Ok(MeInfo(
            email = j.getString("email"),
            approved = j.optBoolean("approved", false),
            tier = j.optString("effective_tier", "free"),
            trialDaysLeft = j.optInt("trial_days_left", 0),
            servers = list,
        ))
        } catch (e: Exception) {
            Result.Err(-1, "network")
        }
    }

    fun sessionStart(session: String): Boolean = simple("/api/session/start", session)
    fun sessionStop(session: String): Boolean = simple("/api/session/stop", session)
    fun release(session: String): Boolean = simple("/api/release", session)

    /**
     * Only the status is checked and the body is ignored. A false result can mean rejection or a
     * transport failure, and the caller cannot tell which.
     */
    private fun simple(path: String, session: String): Boolean {
        return try {
            val (code, _) = request("POST", path, JSONObject().put("session", session))
            code == 200
        } catch (e: Exception) {
            false
        }
    }

    fun egressIp(): String? {
        return try {
            val (code, j) = request("GET", "/api/egress", null)
            // Returns null for a non-200 status or a response without an "ip" key.
            if (code == 200) j.optString("ip", null) else null
        } catch (e: Exception) {
            null
        }
    }

    /** Run a blocking call on a new thread, then pass its result to `done` on that same thread. */
    fun <T> async(block: () -> T, done: (T) -> Unit) {
        // `done` runs on the worker thread, so UI work must be posted back by the caller. If
        // `block` throws, the thread dies and `done` is never called.
        thread { val r = block(); done(r) }
    }
}
