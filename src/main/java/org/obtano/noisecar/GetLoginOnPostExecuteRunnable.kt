/*
 * Refills the login user list through setAdapterUsers with the activity's constraint.
 */
package org.obtano.noisecar

class GetLoginOnPostExecuteRunnable internal constructor(private val task:GetLoginOnPostExecuteTask) : Runnable {

    override fun run() {
        task.login.setAdapterUsers(task.login.activity.constraint)
    }
}
