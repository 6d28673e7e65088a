// Stands in for the Olo Pay Android SDK, which no registry here serves: only the members the plugin calls.
package com.olo.olopay.googlepay

import android.os.Handler
import android.os.Looper
import com.olo.olopay.api.OloPayApiInitializer
import com.olo.olopay.data.OloPayEnvironment
import com.olo.olopay.data.PaymentMethod
import java.util.UUID

enum class Environment { Production, Test }

data class Config(
    val environment: Environment,
    val merchantName: String,
    val countryCode: String,
    val existingPaymentMethodRequired: Boolean,
    val emailRequired: Boolean,
    val phoneNumberRequired: Boolean,
    val addressFormat: AddressFormat
) {
    enum class AddressFormat { Min, Full }
}

sealed class Result {
    class Completed(val paymentMethod: PaymentMethod) : Result()
    object Canceled : Result()
    class Failed(val error: GooglePayException) : Result()
}

class GooglePayException(val code: String?, message: String?) : Exception(message)

/**
 * Google Pay, a device wallet and payment service, is not rebuilt: this plain stand-in is ready in
 * the Test environment, whose test cards work on any device, and not in Production, as this
 * machine holds no wallet. Its sheet pays with a test card.
 */
class GooglePay(private val config: Config, private val readyCallback: (Boolean) -> Unit, private val resultCallback: (Result) -> Unit) {
    companion object {
        /** Set by tests: the person closes the sheet instead of paying. */
        var closeSheet = false
        /** The currency and the amount in minor units of the last sheet shown. */
        var shownTotal: Pair<String, Int>? = null
    }

    init {
        Handler(Looper.getMainLooper()).post { readyCallback(config.environment == Environment.Test) }
    }

    fun present(currencyCode: String, amount: Int) {
        if (amount < 0) {
            resultCallback(Result.Failed(GooglePayException("InvalidParameter", "Amount must not be negative")))
            return
        }
        shownTotal = Pair(currencyCode, amount)
        resultCallback(if (closeSheet) Result.Canceled else Result.Completed(PaymentMethod(
            id = "pm_" + UUID.randomUUID(),
            last4 = "1111",
            cardType = "Visa",
            expMonth = 12,
            expYear = 2030,
            postalCode = "10001",
            countryCode = config.countryCode,
            email = if (config.emailRequired) "payer@example.com" else null,
            phoneNumber = if (config.phoneNumberRequired) "+15555550100" else null,
            isDigitalWallet = true,
            productionEnvironment = OloPayApiInitializer.setupParameters?.environment == OloPayEnvironment.Production
        )))
    }
}
