/*
 * Launches Start under Robolectric and waits until it asks for another activity. It then builds
 * that activity from the captured intent and prints its title and visible texts, showing the
 * screen the app lands on.
 */
package org.obtano.noisecar

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.obtano.noisecapture.Start
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start: Robolectric hosts Start against the local server and prints the screen it leads to. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Robolectric.buildActivity(Start::class.java).setup()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var next: android.content.Intent? = null
        // Start's work runs on background threads, so settle pumps the main looper until an intent
        // is queued, for up to 30 s; if none comes, next stays null and next!! below throws.
        TestServer.settle({ next = app.nextStartedActivity; next != null }, 30000)
        val screen = Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<Activity>, next).setup().get()
        println("== ${screen.title}")
        print(screen.window.decorView)
    }

    private fun print(view: View) {
        if (view.visibility != View.VISIBLE) return
        // Spinner is matched first because it is itself a ViewGroup: its selected item prints in
        // brackets, and its children are not walked.
        when (view) {
            is Spinner -> println("[${view.selectedItem ?: ""}]")
            is TextView -> if (view.text.isNotEmpty()) println(view.text)
            is ViewGroup -> for (i in 0 until view.childCount) print(view.getChildAt(i))
        }
    }
}
