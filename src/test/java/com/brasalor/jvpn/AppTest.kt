package com.brasalor.jvpn

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ApiServer
import stubs.screen
import stubs.views

/** Each job driven through MainActivity as a user would, against the API and GoBackend stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val api = ApiServer().also { System.setProperty("jvpn.api", it.url) }

    @After
    fun stop() = api.stop()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Waits for the worker threads' posts until a view whose text holds [text] shows. */
    private fun Activity.await(text: String, exact: Boolean = false): View {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            views(window.decorView).firstOrNull {
                it is TextView && if (exact) it.text.toString() == text else it.text.contains(text)
            }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("'$text' not shown in ${screen(window.decorView)}")
    }

    private fun Activity.tap(text: String) {
        var v = await(text, exact = true)
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    private fun Activity.enter(code: String) {
        (views(window.decorView).first { it is EditText } as EditText).setText(code)
        tap("Sign in")
    }

    private fun signIn(code: String) = launch().apply {
        enter(code)
        await("Disconnected")
    }

    private fun Activity.connect() {
        tap("Connect")
        val consent = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(consent.intent, Activity.RESULT_OK, null)
    }

    @Test
    fun signInShowsTheErrorTokenThenOpensTheMainScreen() {
        val activity = launch()
        activity.tap("Sign in")
        activity.await("invalid_code")
        activity.enter("FREE-1111")
        activity.await("Disconnected")
        val store = Store(activity)
        assertEquals("bkk", store.configServer)
        assertEquals(store.session, org.json.JSONObject(store.configJson!!).getString("session"))
    }

    @Test
    fun aStoredSessionOpensTheMainScreenAtOnce() {
        signIn("FREE-1111")
        assertTrue("Disconnected" in screen(launch().window.decorView))
    }

    @Test
    fun profileAndProTabsShowTheAccount() {
        val activity = signIn("TRIAL-2222")
        activity.tap("Profile")
        activity.await("trial@jvpn.test")
        activity.await("Not approved")
        assertEquals("trial@jvpn.test", Store(activity).email)
        activity.tap("Pro")
        activity.await("Tier: pro")
        activity.await("Trial days left: 7")
    }

    @Test
    fun serversTabSelectsAnUnlockedServer() {
        val activity = signIn("PRO-3333")
        activity.tap("Servers")
        activity.tap(" Toronto")
        assertEquals("ca", Store(activity).selectedServer)
    }

    @Test
    fun aLockedServerIsNotSelected() {
        val activity = signIn("FREE-1111")
        activity.tap("Servers")
        activity.await("60 min left")
        activity.tap(" Singapore")
        activity.await("locked")
        assertEquals("bkk", Store(activity).selectedServer)
    }

    @Test
    fun connectBringsTheTunnelUpAndShowsItsStatus() {
        val activity = signIn("FREE-1111")
        activity.connect()
        activity.await("Connected")
        activity.await("IP: 127.0.0.1")
        activity.await("Received 0 B · Sent 0 B")
    }

    @Test
    fun connectToALockedServerShowsTheError() {
        val activity = signIn("FREE-1111")
        Store(activity).selectedServer = "sg"
        activity.connect()
        activity.await("server_locked")
        activity.await("Disconnected")
    }

    @Test
    fun disconnectBringsTheTunnelDown() {
        val activity = signIn("PRO-3333")
        activity.connect()
        activity.await("Disconnect", exact = true)
        activity.tap("Disconnect")
        activity.await("Connect", exact = true)
        activity.await("Disconnected")
    }

    @Test
    fun signOutReleasesTheSessionAndKeepsTheKeys() {
        val activity = signIn("FREE-1111")
        val store = Store(activity)
        val session = store.session!!
        val key = store.privateKey
        activity.tap("Profile")
        activity.tap("Sign out")
        activity.await("Sign in")
        assertNull(store.session)
        assertEquals(key, store.privateKey)
        assertEquals(Api.Result.Err(401, "invalid_session"), Api.me(session))
    }

    @Test
    fun apiErrorsCarryTheStatusWithoutATokenOrNetwork() {
        System.setProperty("jvpn.api", api.url + "/elsewhere")
        assertEquals(Api.Result.Err(404, "http_404"), Api.me("s"))
        api.stop()
        System.setProperty("jvpn.api", api.url)
        assertEquals(Api.Result.Err(-1, "network"), Api.me("s"))
        assertNull(Api.egressIp())
    }

    @Test
    fun storeKeepsKeysAndBindHashAcrossSignOut() {
        val app = RuntimeEnvironment.getApplication()
        val store = Store(app)
        val tunnel = TunnelManager(app)
        val pair = tunnel.ensureKeypair(store)
        val bind = store.bindHash()
        store.session = "s"
        store.clearAccount()
        assertNull(store.session)
        assertEquals(bind, Store(app).bindHash())
        assertEquals(pair.publicKey, tunnel.ensureKeypair(Store(app)).publicKey)
    }
}
