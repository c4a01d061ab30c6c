// Stand-in for the Play install referrer library, which the Play Store answers on a phone. The
// referrer that the install came with is set by the caller that plays the store; empty when none.
// That caller may also play a store that answers another code or fails to read the referrer.
package com.android.installreferrer.api

import android.content.Context
import android.os.RemoteException

class InstallReferrerClient private constructor() {
    object InstallReferrerResponse {
        const val OK = 0
        const val SERVICE_UNAVAILABLE = 1
    }

    class Builder internal constructor() {
        fun build() = InstallReferrerClient()
    }

    companion object {
        var storeReferrer = ""
        var storeResponse = InstallReferrerResponse.OK
        var readFails = false

        // Connections started and not yet ended, each of which holds a binding to the store.
        var openConnections = 0

        fun newBuilder(context: Context) = Builder()
    }

    val installReferrer: ReferrerDetails
        get() = if (readFails) throw RemoteException("store closed") else ReferrerDetails(storeReferrer)

    fun startConnection(listener: InstallReferrerStateListener) {
        openConnections++
        listener.onInstallReferrerSetupFinished(storeResponse)
    }

    fun endConnection() {
        openConnections--
    }
}

class ReferrerDetails(val installReferrer: String)

interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(responseCode: Int)
    fun onInstallReferrerServiceDisconnected()
}
