// Stand-in for the Chartboost ad SDK, an outside ad service: it reports the start and shows no ads.
package com.chartboost.sdk

import android.content.Context
import com.chartboost.sdk.events.StartError

object Chartboost {
    fun startWithAppId(context: Context, appId: String, appSignature: String, onStarted: (StartError?) -> Unit) =
        onStarted(null)
}
