/*
 * Bridges JavaScript calls to the Olo Pay SDK on Android: it sets up the SDK, configures Google
 * Pay and asks Google Pay for a payment method. Google Pay state lives in two places, the static
 * IOloPayApiInitializer.googlePayConfig and one tagged GooglePayFragment in the activity's
 * fragment manager, which getGooglePayFragment finds, replaces or creates. initializeGooglePay has
 * to run first, because without a stored config the fragment lookup returns null and the country
 * change and payment requests reject. Readiness changes reach JavaScript as
 * digitalWalletReadyEvent notifications, and a payment result resolves the call that started it
 * through the fragment's result callback.
 */
package com.torrovel.plugins.capacitor.olopay

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.olo.olopay.api.IOloPayApiInitializer
import com.olo.olopay.api.OloPayApiInitializer
import com.olo.olopay.data.OloPayEnvironment
import com.olo.olopay.data.SetupParameters
import com.olo.olopay.googlepay.Config
import com.olo.olopay.googlepay.Environment
import com.olo.olopay.googlepay.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@CapacitorPlugin(name = "OloPay")
class OloPayPlugin : Plugin() {

    /**
     * Fallback values used when the plugin config or the call leaves out a key.
     */
    companion object {
        const val DefaultProductionEnvironment = true
        const val DefaultPostalCodeEnabled = true
        const val DefaultDisplayCardErrors = true
        const val DefaultPostalCodeRequired = true
        const val DefaultUSPostalCodeRequired = false
        const val DefaultFreshInstall = false
        const val DefaultExistingPaymentMethodRequired = true
        const val DefaultEmailRequired = false
        const val DefaultPhoneNumberRequired = false
        const val DefaultFullAddressFormat = false
        const val DefaultCurrencyCode = "USD"
        /**
         * Scales the decimal amount from JavaScript into minor units; 100 turns dollars into
         * cents.
         */
        const val DefaultCurrencyMultiplier = 100
        const val DefaultGooglePayProductionEnvironment = true
        const val DefaultShowTitle = true
        const val DefaultTitleText = "Enter payment details"
        const val DefaultCancelButtonText = "Cancel"
        const val DefaultSubmitButtonText = "Submit"
        const val RejectUnknownErrorCode = "UnknownError"
        const val RejectUnknownMessage = "Payment unsuccessful"
        const val PaymentMethodResultCallback = "getPaymentMethodResult"
    }

    /**
     * Runs SDK setup on the IO dispatcher and resolves only once setup has returned.
     */
    @PluginMethod
    fun initialize(call: PluginCall) {
        CoroutineScope(Dispatchers.IO).launch {
            // The environment comes from the plugin config, while freshInstall comes from the
            // call.
            val environment = if (config.getBoolean("productionEnvironment", DefaultProductionEnvironment)) OloPayEnvironment.Production else OloPayEnvironment.Test
            val freshInstall = call.getBoolean("freshInstall", DefaultFreshInstall)!!
            val setupParameters = SetupParameters(environment, freshInstall)

            val initializer = OloPayApiInitializer()
            initializer.setup(activity.applicationContext, setupParameters)

            call.resolve()
        }
    }

    /**
     * Both parameters are checked before any state changes, so a rejected call leaves the current
     * fragment and config untouched. The country code comes from the call, but the merchant name
     * comes from the plugin config.
     */
    @PluginMethod
    fun initializeGooglePay(call: PluginCall) {
        val countryCode = call.getString("countryCode")
        if (countryCode.isNullOrEmpty()) {
            call.reject("Missing parameter countryCode")
            return
        }

        val merchantName = config.getString("merchantName")
        if (merchantName.isNullOrEmpty()) {
            call.reject("Missing parameter merchantName")
            return
        }

        // The old fragment is removed while its config is still set, so that it is found; clearing
        // the config then means getGooglePayFragment returns null until the new config is stored.
        removeGooglePayFragment()
        IOloPayApiInitializer.googlePayConfig = null //set to null so last config isn't used - recreate fragment

        val productionEnvironment = config.getBoolean("googlePayProductionEnvironment", DefaultGooglePayProductionEnvironment)
        val fullAddressFormat = call.getBoolean("fullAddressFormat", DefaultFullAddressFormat)!!
        val existingPaymentMethodRequired = call.getBoolean("existingPaymentMethodRequired", DefaultExistingPaymentMethodRequired)!!
        val emailRequired = call.getBoolean("emailRequired", DefaultEmailRequired)!!
        val phoneNumberRequired = call.getBoolean("phoneNumberRequired", DefaultPhoneNumberRequired)!!

        // Arguments are positional: environment, merchant, country, the three requirement flags,
        // then the address format.
        val config = Config(
            if (productionEnvironment) Environment.Production else Environment.Test,
            merchantName,
            countryCode,
            existingPaymentMethodRequired,
            emailRequired,
            phoneNumberRequired,
            if (fullAddressFormat) Config.AddressFormat.Full else Config.AddressFormat.Min
        )

        // This has to be stored before changeDigitalWalletCountry, because getGooglePayFragment
        // returns null while the config is null.
        IOloPayApiInitializer.googlePayConfig = config

        // The old fragment is already marked removed, so this adds a new fragment holding the
        // given country and merchant.
        changeDigitalWalletCountry(countryCode, merchantName)

        call.resolve()
    }

    // Pass an unknown countryCode to clear the digital wallet and regenerate it with the new country configuration - this will result in a DigitalWalletReadyEvent
    @PluginMethod
    fun changeGooglePayCountry(call: PluginCall) {
        val countryCode = call.getString("countryCode")
        if (countryCode.isNullOrEmpty()) {
            call.reject("Missing parameter countryCode")
            return
        }

        // Unlike initializeGooglePay, the merchant name here is read from the call.
        val merchantName = call.getString("merchantName")
        if (merchantName.isNullOrEmpty()) {
            call.reject("Missing parameter merchantName")
            return
        }

        // createIfNeeded defaults to true, so this is null only when no Google Pay config has been
        // stored.
        val fragment = getGooglePayFragment()
        if (fragment == null) {
            call.reject("Google Pay not initialized")
            return
        }

        changeDigitalWalletCountry(countryCode, merchantName)

        call.resolve()
    }

    @PluginMethod
    fun getDigitalWalletPaymentMethod(call: PluginCall) {
        // The amount is in major units, such as 12.5 for twelve and a half dollars.
        val amount = call.getDouble("amount")
        if (amount == null) {
            call.reject("Missing amount parameter")
            return
        }

        val fragment = getGooglePayFragment()
        if (fragment == null) {
            call.reject("Google Pay not initialized")
            return
        }

        // All three branches reject; the first two only tell a missing country or merchant apart
        // from a wallet that is still loading.
        if (!fragment.isReady) {
            val countryCode = fragment.countryCode
            if (countryCode.isNullOrEmpty()) {
                call.reject("Google Pay not initialized - country code not set")
                return
            }

            val merchantName = fragment.merchantName
            if (merchantName.isNullOrEmpty()) {
                call.reject("Google Pay not initialized - merchant name not set")
                return
            }

            call.reject("Google Pay isn't ready yet") //check isDigitalWalletReady function to see when it will be ready - will result in a DigitalWalletReadyEvent
            return
        }

        val currencyCode = call.getString("currencyCode", DefaultCurrencyCode)!!
        val currencyMultiplier = call.getInt("currencyMultiplier", DefaultCurrencyMultiplier)!!

        // Runs on the main dispatcher so that the fragment is driven from the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            // Converts the decimal amount to minor units, e.g. 12.5 * 100 = 1250, rounded to the
            // nearest unit, so 0.29 * 100 = 28.999999999999996 becomes 29.
            val integerAmount = (amount * currencyMultiplier).roundToInt()

            // The callback is set again on each request, and the call given to present comes back
            // as the lambda's call, so the result resolves the matching request.
            fragment.resultCallback = { result, call -> onGooglePayResult(result, call) }
            fragment.present(currencyCode, integerAmount, call)
        }
    }

    /**
     * Returns true without asking the device; readiness is reported separately by
     * isDigitalWalletReady.
     */
    @PluginMethod
    fun supportsGooglePay(call: PluginCall) {
        val data = JSObject()
        data.put("supported", true)
        call.resolve(data)
    }

    @PluginMethod
    fun supportsApplePay(call: PluginCall) {
        val data = JSObject()
        data.put("supported", false)
        call.resolve(data)
    }

    /**
     * createIfNeeded is false, so checking readiness never adds a fragment; the answer is false
     * when there is no config or no fragment.
     */
    @PluginMethod
    fun isDigitalWalletReady(call: PluginCall) {
        val fragment = getGooglePayFragment(createIfNeeded = false)
        val ready = fragment?.isReady ?: false

        val data = JSObject()
        data.put("isReady", ready)
        call.resolve(data)
    }

    /**
     * Works only through the side effects of getGooglePayFragment, which replaces a fragment whose
     * country or merchant differs and creates one when none exists.
     */
    private fun changeDigitalWalletCountry(countryCode: String, merchantName: String) {
        getGooglePayFragment(countryCode, merchantName)
    }

    /**
     * Returns the existing fragment unless a non-empty country or merchant differs from its own.
     * For example, a fragment holding "US" asked for "CA" emits a not-ready event, is removed, and
     * a new "CA" fragment is added. Null or empty arguments never count as a change.
     */
    private fun getGooglePayFragment(countryCode: String? = null, merchantName: String? = null, createIfNeeded: Boolean = true): GooglePayFragment? {
        if (IOloPayApiInitializer.googlePayConfig == null)
            return null

        val fragmentManager = activity.supportFragmentManager

        // This tag must match the one used in add() below, or the existing fragment is never found
        // and a second one gets added.
        // A fragment whose removal is still pending counts as gone.
        var fragment = (fragmentManager.findFragmentByTag("com.torrovel.plugins.capacitor.olopay.GooglePayFragment") as GooglePayFragment?)?.takeUnless { it.isRemoved }

        // A changed value forces creation even when the caller passed createIfNeeded false.
        var needToCreate = createIfNeeded
        if (fragment != null) {
            val countryCodeChanged = !countryCode.isNullOrEmpty() && fragment.countryCode != countryCode
            val merchantNameChanged = !merchantName.isNullOrEmpty() && fragment.merchantName != merchantName

            if (countryCodeChanged || merchantNameChanged) { //if country code or merchant name changed, remove fragment and recreate
                emitDigitalWalletReadyEvent(false)

                fragmentManager.beginTransaction()
                    .remove(fragment)
                    .commit()

                // Marks the instance as removed so that lookups made before the transaction runs
                // skip it.
                removeGooglePayFragment(fragment)

                fragment = null
                needToCreate = true
            }
        }

        if (fragment == null && needToCreate) {
            fragment = GooglePayFragment()
            // These may be null when the caller supplied no values.
            fragment.countryCode = countryCode
            fragment.merchantName = merchantName

            fragmentManager.beginTransaction()
                .add(fragment, "com.torrovel.plugins.capacitor.olopay.GooglePayFragment")
                .commit()
        }

        // The ready callback is attached again on every lookup, so the current fragment's
        // readiness always reaches JavaScript.
        fragment?.readyCallback = { isReady -> onGooglePayReady(isReady) }

        return fragment
    }

    /**
     * Does nothing when no config is stored or no live fragment exists.
     */
    private fun removeGooglePayFragment() {
        val fragment = getGooglePayFragment(createIfNeeded = false)
        if (fragment != null) {
            removeGooglePayFragment(fragment)
        }
    }

    /**
     * isRemoved is set before the transaction because fragment transactions run later, and
     * commitAllowingStateLoss lets the removal go ahead even after the activity has saved its
     * state.
     */
    private fun removeGooglePayFragment(fragment: GooglePayFragment) {
        fragment.isRemoved = true
        emitDigitalWalletReadyEvent(false)
        activity.supportFragmentManager.beginTransaction()
            .remove(fragment)
            .commitAllowingStateLoss()
    }

    private fun onGooglePayReady(isReady: Boolean) {
        emitDigitalWalletReadyEvent(isReady)
    }

    /**
     * Failure resolves instead of rejecting and carries an error object; cancellation resolves
     * with no data. JavaScript tells the outcomes apart by which key is present.
     */
    internal fun onGooglePayResult(result: Result, call: PluginCall) =
        when (result) {
            is Result.Completed -> {
                val data = JSObject()
                data.put("paymentMethod", result.paymentMethod.toJSObject())
                call.resolve(data)
            }
            is Result.Canceled -> call.resolve()
            is Result.Failed -> {
                val data = JSObject()
                data.put("error", result.error.toJSObject())
                call.resolve(data)
            }
        }

    /**
     * Every readiness change, including each removal, reaches JavaScript under this event name
     * with an isReady flag.
     */
    private fun emitDigitalWalletReadyEvent(isReady: Boolean) {
        val data = JSObject()
        data.put("isReady", isReady)
        notifyListeners("digitalWalletReadyEvent", data)
    }
}
