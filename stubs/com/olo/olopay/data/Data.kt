// Stands in for the Olo Pay Android SDK, which no registry here serves: only the members the plugin calls.
package com.olo.olopay.data

enum class OloPayEnvironment { Production, Test }

class SetupParameters(val environment: OloPayEnvironment, val freshInstall: Boolean)

class PaymentMethod(
    val id: String,
    val last4: String,
    val cardType: String,
    val expMonth: Int,
    val expYear: Int,
    val postalCode: String,
    val countryCode: String,
    val email: String?,
    val phoneNumber: String?,
    val isDigitalWallet: Boolean,
    val productionEnvironment: Boolean
)
