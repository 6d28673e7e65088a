// Stands in for the Olo Pay Android SDK, which no registry here serves: only the members the plugin calls.
package com.olo.olopay.api

import android.content.Context
import com.olo.olopay.data.SetupParameters
import com.olo.olopay.googlepay.Config

interface IOloPayApiInitializer {
    fun setup(context: Context, setupParameters: SetupParameters)

    companion object {
        var googlePayConfig: Config? = null
    }
}

/** The real SDK readies its payment back end here; this keeps the parameters it was given. */
class OloPayApiInitializer : IOloPayApiInitializer {
    companion object {
        var setupParameters: SetupParameters? = null
            private set
    }

    override fun setup(context: Context, setupParameters: SetupParameters) {
        OloPayApiInitializer.setupParameters = setupParameters
    }
}
