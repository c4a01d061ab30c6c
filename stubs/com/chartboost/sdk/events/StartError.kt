// Stand-in for Chartboost's start error: the stand-in SDK never fails to start.
package com.chartboost.sdk.events

class StartError
