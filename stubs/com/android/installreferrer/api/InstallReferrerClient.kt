// Stand-in for the Play install referrer library, which the Play Store answers on a phone. The
// referrer that the install came with is set by the caller that plays the store; empty when none.
package com.android.installreferrer.api

import android.content.Context

class InstallReferrerClient private constructor() {
    object InstallReferrerResponse {
        const val OK = 0
    }

    class Builder internal constructor() {
        fun build() = InstallReferrerClient()
    }

    companion object {
        var storeReferrer = ""

        fun newBuilder(context: Context) = Builder()
    }

    val installReferrer: ReferrerDetails
        get() = ReferrerDetails(storeReferrer)

    fun startConnection(listener: InstallReferrerStateListener) =
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK)

    fun endConnection() {}
}

class ReferrerDetails(val installReferrer: String)

interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(responseCode: Int)
    fun onInstallReferrerServiceDisconnected()
}
