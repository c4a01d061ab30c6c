package com.privera.ibasketmanager3

import android.util.Log
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory

/**
 * Asks Play for a ReviewInfo first and then launches the review flow with it. Both steps are
 * asynchronous, so this returns before anything is shown.
 */
fun MainActivity.appReview() {
	Log.d("strikermanager32", "appReview")
    val manager = ReviewManagerFactory.create(this)
        //
        // Create an instance of ReviewManager
        //
	val request = manager.requestReviewFlow()
        //
        // Calling this method prepares the download of an in-app review flow.
        // If there are no errors in calling this method, start the in-app review flow.
        //
	request.addOnCompleteListener { task ->
	    if (task.isSuccessful) {
                // We can get the ReviewInfo object
		val reviewInfo: ReviewInfo = task.result
		Log.d("strikermanager32","appreview suscess")
		Log.d("strikermanager32",reviewInfo.toString())
		// The flow needs the ReviewInfo from the successful request. Its completion does not tell
		// whether a review was actually left.
		val flow=manager.launchReviewFlow(this, reviewInfo)
		flow.addOnCompleteListener {
                    // in-app review flow is complete.
			Log.d("strikermanager32","appreview complete")
                }
            } else {
                // When task is unsuccessful, there was an error requesting the review
                val reviewException = task.exception as? ReviewException
                // If the failure is not a ReviewException, the cast gives null and the code shows
                // as "null". The full exception is still logged.
                val errorMessage = "App review error: " + reviewException?.errorCode
                Log.w("strikermanager32", errorMessage, task.exception)
            }
        }
}
