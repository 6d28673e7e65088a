/*
 * Holds one Google Pay instance, built in onCreate from the shared SDK config with this fragment's
 * country and merchant, which must both be set before creation. Readiness is cached in isReady and
 * passed to readyCallback, and each payment result goes to resultCallback with the plugin call
 * stored by present.
 */
package com.torrovel.plugins.capacitor.olopay

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.getcapacitor.PluginCall
import com.olo.olopay.api.IOloPayApiInitializer
import com.olo.olopay.googlepay.GooglePay
import com.olo.olopay.googlepay.Result

/**
 * A fragment without a view that holds Google Pay for one country and merchant. Without either it
 * never becomes ready.
 */
class GooglePayFragment : Fragment() {
    var countryCode: String? = null
    var merchantName: String? = null
    var isReady = false
        private set
    var isRemoved = false
    var readyCallback: ((Boolean) -> Unit)? = null
    var resultCallback: ((Result, PluginCall) -> Unit)? = null

    private var googlePay: GooglePay? = null
    private var call: PluginCall? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val baseConfig = IOloPayApiInitializer.googlePayConfig
        // Copied into locals so the null checks can smart-cast them; mutable properties can't be
        // smart-cast.
        val countryCode = countryCode
        val merchantName = merchantName
        if (baseConfig == null || countryCode.isNullOrEmpty() || merchantName.isNullOrEmpty())
            return

        val config = baseConfig.copy(countryCode = countryCode, merchantName = merchantName)
        googlePay = GooglePay(config, { ready ->
            isReady = ready
            readyCallback?.invoke(ready)
        }, { result -> resultCallback?.invoke(result, call!!) })
    }

    fun present(currencyCode: String, amount: Int, call: PluginCall) {
        // Stored first because the result callback reads it with !!, and only the latest call is
        // kept.
        this.call = call
        googlePay?.present(currencyCode, amount)
    }
}
