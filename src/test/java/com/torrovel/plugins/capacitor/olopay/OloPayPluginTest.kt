/*
 * Drives the plugin through the Capacitor bridge of a Robolectric activity. Each request is posted
 * to the androidBridge interface as the JSON message the web side would send. Replies are caught
 * as the fromNative scripts the bridge evaluates on the WebView, then parsed and kept in replies
 * under their callbackId. Listener events reuse their addListener callbackId. Plugin settings and
 * the stub's companion flags are shared state: tests change them and startApp resets them.
 */
package com.torrovel.plugins.capacitor.olopay

import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.BridgeActivity
import com.getcapacitor.MessageHandler
import com.olo.olopay.api.IOloPayApiInitializer
import com.olo.olopay.api.OloPayApiInitializer
import com.olo.olopay.data.OloPayEnvironment
import com.olo.olopay.googlepay.GooglePay
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWebView

/** Starts the example app and calls the plugin through the bridge, as its web app does. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class OloPayPluginTest {
    private lateinit var activity: BridgeActivity
    /**
     * Holds every reply of the test, so listener events caught while waiting for another call are
     * still there later.
     */
    private val replies = mutableListOf<JSONObject>()
    /**
     * Compared by identity, since lastEvaluatedJavascript keeps returning the last script after
     * tasks that evaluate none.
     */
    private var lastScript: String? = null
    private var callbackId = 0

    @Before
    fun startApp() {
        // Companion values outlive a test, so they are reset before each one.
        IOloPayApiInitializer.googlePayConfig = null
        GooglePay.closeSheet = false
        // Gives Robolectric's WebView a current package and version for the bridge to find at
        // startup.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0" })
        activity = Robolectric.buildActivity(BridgeActivity::class.java).setup().get()
    }

    /**
     * The live settings object, which tests edit in place to change what later plugin calls read.
     */
    private fun settings() = activity.bridge.config.getPluginConfiguration("OloPay").configJSON

    private fun post(method: String, options: String = "{}"): String {
        val id = "${++callbackId}"
        val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage("""{"type":"message","callbackId":"$id","pluginId":"OloPay","methodName":"$method","options":$options}""")
        return id
    }

    /** Waits for the reply, running the main looper a task at a time to see each script the bridge runs. */
    private fun call(method: String, options: String = "{}"): JSONObject {
        val id = post(method, options)
        // Up to 500 rounds with a 10 ms sleep, about five seconds, so work on other threads can
        // post back to the main looper.
        repeat(500) {
            val looper = shadowOf(Looper.getMainLooper())
            while (!looper.isIdle) {
                // Runs one task at a time because the shadow keeps only the latest script, and
                // running them all at once would drop replies.
                looper.runOneTask()
                val script = shadowOf(activity.bridge.webView).lastEvaluatedJavascript
                if (script != null && script !== lastScript)
                    replies.add(JSONObject(script.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")))
                lastScript = script
            }
            replies.find { it.getString("callbackId") == id }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no reply to $method")
    }

    /**
     * Null when the reply carries no data, as with a closed sheet.
     */
    private fun data(method: String, options: String = "{}") = call(method, options).optJSONObject("data")

    /**
     * Throws if the call resolved instead of rejecting, which fails the test.
     */
    private fun error(method: String, options: String = "{}") = call(method, options).getJSONObject("error").getString("message")

    /**
     * Posts without waiting, and events come back under this callbackId during later calls.
     */
    private fun listen() = post("addListener", """{"eventName":"digitalWalletReadyEvent"}""")

    private fun readyEvents(listener: String) = replies.filter { it.getString("callbackId") == listener }.map { it.getJSONObject("data").getBoolean("isReady") }

    @Test
    fun supportsGooglePayOnly() {
        assertEquals("""{"supported":true}""", data("supportsGooglePay").toString())
        assertEquals("""{"supported":false}""", data("supportsApplePay").toString())
    }

    @Test
    fun initializeSetsUpTheSdkFromSettingsAndCall() {
        assertTrue(call("initialize", """{"freshInstall":true}""").getBoolean("success"))
        // The environment comes from the app's plugin settings, and freshInstall comes from the
        // call.
        assertEquals(OloPayEnvironment.Test, OloPayApiInitializer.setupParameters!!.environment)
        assertTrue(OloPayApiInitializer.setupParameters!!.freshInstall)
    }

    @Test
    fun initializeGooglePayTellsListenersWhenReady() {
        val listener = listen()
        assertEquals("Missing parameter countryCode", error("initializeGooglePay"))
        assertFalse(data("isDigitalWalletReady")!!.getBoolean("isReady"))

        // No merchant name is passed, so it comes from settings, as removing it there later shows.
        call("initializeGooglePay", """{"countryCode":"US"}""")
        assertTrue(data("isDigitalWalletReady")!!.getBoolean("isReady"))
        assertEquals(listOf(true), readyEvents(listener))
        call("initializeGooglePay", """{"countryCode":"US","emailRequired":true}""")
        // Reinitializing with emailRequired yields an email, so the new config is in use.
        assertTrue(data("getDigitalWalletPaymentMethod", """{"amount":1}""")!!.getJSONObject("paymentMethod").has("email"))

        settings().remove("merchantName")
        assertEquals("Missing parameter merchantName", error("initializeGooglePay", """{"countryCode":"US"}"""))
    }

    @Test
    fun changeGooglePayCountryRemakesGooglePayOnlyOnChange() {
        val us = """{"countryCode":"US","merchantName":"Example Merchant"}"""
        assertEquals("Missing parameter countryCode", error("changeGooglePayCountry", """{"merchantName":"M"}"""))
        assertEquals("Missing parameter merchantName", error("changeGooglePayCountry", """{"countryCode":"US"}"""))
        assertEquals("Google Pay not initialized", error("changeGooglePayCountry", us))

        call("initializeGooglePay", """{"countryCode":"US"}""")
        val listener = listen()
        call("changeGooglePayCountry", us)
        // Country and merchant are the same as now, so there are no events and Google Pay wasn't
        // rebuilt.
        assertTrue(readyEvents(listener).isEmpty())
        call("changeGooglePayCountry", """{"countryCode":"CA","merchantName":"Example Merchant"}""")
        val paymentMethod = data("getDigitalWalletPaymentMethod", """{"amount":1}""")!!.getJSONObject("paymentMethod")
        assertEquals("CA", paymentMethod.getString("countryCode"))
        // Changing the country reports not ready, then ready again.
        assertEquals(listOf(false, true), readyEvents(listener).distinct())
        assertTrue(readyEvents(listener).last())
    }

    @Test
    fun getDigitalWalletPaymentMethodRejectsUntilGooglePayIsReady() {
        assertEquals("Missing amount parameter", error("getDigitalWalletPaymentMethod"))
        assertEquals("Google Pay not initialized", error("getDigitalWalletPaymentMethod", """{"amount":1}"""))

        settings().put("googlePayProductionEnvironment", true)
        call("initializeGooglePay", """{"countryCode":"US"}""")
        // Production is never ready in the stub, so this reaches the readiness check, which comes
        // after the init check.
        assertEquals("Google Pay isn't ready yet", error("getDigitalWalletPaymentMethod", """{"amount":1}"""))
    }

    @Test
    fun getDigitalWalletPaymentMethodResolvesEachResult() {
        call("initializeGooglePay", """{"countryCode":"US"}""")
        assertTrue(data("getDigitalWalletPaymentMethod", """{"amount":0.29}""")!!.has("paymentMethod"))
        // 0.29 at the default multiplier is 0.29 × 100 = 29 minor units, in USD by default.
        assertEquals(Pair("USD", 29), GooglePay.shownTotal)

        data("getDigitalWalletPaymentMethod", """{"amount":12,"currencyCode":"EUR","currencyMultiplier":1}""")
        // A multiplier of 1 leaves 12 as 12.
        assertEquals(Pair("EUR", 12), GooglePay.shownTotal)
        // A failed result still resolves, with the error object in data.
        val error = data("getDigitalWalletPaymentMethod", """{"amount":-1}""")!!.getJSONObject("error")
        assertEquals("InvalidParameter", error.getString("code"))

        GooglePay.closeSheet = true
        // A canceled sheet resolves with no data.
        assertNull(data("getDigitalWalletPaymentMethod", """{"amount":1}"""))
    }
}
