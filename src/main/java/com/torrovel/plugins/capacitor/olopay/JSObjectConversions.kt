/*
 * Builds the JSObject payloads sent to the web side from a payment method or a Google Pay error,
 * one key per field. A null error code or message gets the plugin's unknown-error value.
 */
package com.torrovel.plugins.capacitor.olopay

import com.getcapacitor.JSObject
import com.olo.olopay.data.PaymentMethod
import com.olo.olopay.googlepay.GooglePayException

fun PaymentMethod.toJSObject(): JSObject {
    val data = JSObject()
    data.put("id", id)
    data.put("last4", last4)
    data.put("cardType", cardType)
    data.put("expMonth", expMonth)
    data.put("expYear", expYear)
    data.put("postalCode", postalCode)
    data.put("countryCode", countryCode)
    // A null email or phone number removes the key instead of storing null.
    data.put("email", email)
    data.put("phoneNumber", phoneNumber)
    data.put("isDigitalWallet", isDigitalWallet)
    data.put("productionEnvironment", productionEnvironment)
    return data
}

fun GooglePayException.toJSObject(): JSObject {
    val data = JSObject()
    data.put("code", code ?: OloPayPlugin.RejectUnknownErrorCode)
    data.put("message", message ?: OloPayPlugin.RejectUnknownMessage)
    return data
}
