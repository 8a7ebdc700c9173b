/*
 * Loads the new-items list: remoteConfigRead applies XML defaults to the Firebase Remote Config
 * instance, then asks MeasurementUploadPGSql for a JSON string and parses it into
 * GetLogin.newItems. The loading runs synchronously on the caller's thread and tries once more
 * when the result is empty. The attempt counter lives in the companion, so all instances share it,
 * and each load resets it.
 */
package org.obtano.noisecar

import android.app.Activity
import android.widget.Toast
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class RemoteConfig {

    val mRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    fun remoteConfigRead(activity: Activity): FirebaseRemoteConfig {

        mRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        val startFetch = System.currentTimeMillis()

        // The logged time covers the whole load, including a second attempt when the first returns
        // an empty string.
        loadingConfigPG(activity)

        remoteConfigLogger.info(
            "LoadPG REMOTE Parameters ENDEN in " +
                    "${ System.currentTimeMillis() - startFetch } Msec"
        )
        // Returned even when nothing was loaded, so callers must look at GetLogin.newItems to know
        // whether items arrived.
        return mRemoteConfig
    }

    companion object {
        internal val MAX_TIMELOAD = 1500

        /**
         * Because attempt starts at 1, a value of 2 allows at most two calls to getPhotoStr.
         */
        internal val ATTEMP_MAX = 2
        var attempt: Int = 0
    }

    private fun loadingConfigPG(fromActivity: Activity):Long {

        val measurementUploadPGSql = MeasurementUploadPGSql(fromActivity,mRemoteConfig)
        // Reset on each load so that a count left from an earlier run does not use up the retries.
        attempt = 1
        while (attempt <= ATTEMP_MAX) {

            val photoStr = measurementUploadPGSql.getPhotoStr(10)
            // An empty string counts as a failed attempt; after two of them the loop ends and
            // GetLogin.newItems keeps its previous value.
            if (photoStr.isEmpty()) {
                attempt++
                continue
            }


            try {

                val newListItems =
                    GetLogin.gson.fromJson(photoStr, GetLogin.NewItems::class.java)
                GetLogin.newItems = newListItems

            } catch (e: Exception) {
                e.printStackTrace()
                // runOnUiThread lets the toast show even when this code runs on a background
                // thread.
                fromActivity.runOnUiThread {
                    Toast.makeText(
                        fromActivity,
                        fromActivity.getString(R.string.not_load_parameters),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            // Any non-empty string ends the loop, whether parsing succeeded or not, so a parse
            // failure is not retried.
            break
        }
        // Constant result, not a measured duration.
        return 0L

    }

    private fun loadingConfig(
        mRemoteConfig: FirebaseRemoteConfig, loadConfig: Boolean,
        timeLoad: Long
    ): Long {
        var start = timeLoad
        var configLoaded = loadConfig

        val configSettings = mRemoteConfig.info.configSettings
        mRemoteConfig.fetch(configSettings.minimumFetchIntervalInSeconds)
            .addOnCompleteListener { task ->

                for (i in 1..3) {
                    if (task.isSuccessful) {

                        mRemoteConfig.activate()
                        val photoStr =
                            mRemoteConfig.getString("new_items")

                        val newListItems =
                            GetLogin.gson.fromJson(
                                photoStr,
                                GetLogin.NewItems::class.java
                            )
                        if (newListItems != null) {
                            break
                        }

                    } else {
                        remoteConfigLogger.info("Fetch REMOTE Parameters Failed")

                    }
                }
                configLoaded = true
            }

        start = System.currentTimeMillis()
        var timeOut: Int = MAX_TIMELOAD
        while (!configLoaded && timeOut > 0) {
            Thread.sleep(100)
            timeOut -= 100
        }

        start = System.currentTimeMillis() - start
        remoteConfigLogger.info(
            "Fetch REMOTE Parameters ENDEN in " +
                    "$start Msec"
        )
        return start
    }
}
