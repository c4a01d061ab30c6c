// Stand-in for the Play Games SDK, which Google Play services answer on a phone: nothing to set up here.
package com.google.android.gms.games

import android.content.Context

object PlayGamesSdk {
    fun initialize(context: Context) {}
}
