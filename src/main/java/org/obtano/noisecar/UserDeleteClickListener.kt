package org.obtano.noisecar

import android.view.View
import java.io.File
import org.obtano.noisecapture.MainActivity

/**
 * Closes the profile's account on the server and forgets the local state that points at it.
 */
class UserDeleteClickListener(private val activity: MainActivity, private val measurementUploadPGSql: MeasurementUploadPGSql) :
    View.OnClickListener {

    override fun onClick(v: View) {
        v.isEnabled = false
        measurementUploadPGSql.deletePGUser(MainActivity.current_user_mail)
        MainActivity.loggedUser = null
        MainActivity.listCarUsers = ArrayList()
        MainActivity.listCarPlates = ArrayList()
        MainActivity.current_user_mail = ""
        MainActivity.userSelected = -1
        MainActivity.carSelected = -1
        File(activity.filesDir, "state.cfg").delete()
        activity.finish()
    }
}
