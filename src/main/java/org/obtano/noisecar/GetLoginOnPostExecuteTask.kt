package org.obtano.noisecar

import java.util.TimerTask

import org.obtano.noisecapture.MeasurementActivity

class GetLoginOnPostExecuteTask internal constructor(internal val login:GetLogin) : TimerTask() {
  
    override fun run() {
	// Check if an user has been recorded in the list view
	if(login.activity is MeasurementActivity) {
	    // Refills only when there is no adapter or it is empty, so a populated list is kept.
	    if (login.activity.users.adapter == null || login.activity.users.adapter.count == 0) {
		// TimerTask runs on a timer thread, so the list update is posted to the UI thread.
		login.activity.runOnUiThread(GetLoginOnPostExecuteRunnable(this))
	    }
	}
    }
}
