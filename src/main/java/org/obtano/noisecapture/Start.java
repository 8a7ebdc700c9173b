/*
 * Shows the start screen, prepares local state and then opens the first working screen. onCreate
 * opens the local database once and stores a random per-install UUID in the default preferences if
 * none exists. It then shows the app version, reads the Android ID and starts a background thread.
 * That thread loads the remote configuration into a static field. It then opens the measurement
 * screen if the privacy policy was agreed, otherwise the privacy policy screen, and finishes this
 * activity.
 */
package org.obtano.noisecapture;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.UUID;

import org.obtano.noisecar.RemoteConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity of the start screen of the application.
 */
public class Start extends Activity {

    /** Android ephemeral user id. */
    public static String android_id;
    private static final Logger LOGGER = LoggerFactory.getLogger(Start.class);
    /** Settings from firebase remote config instance. */
    public static FirebaseRemoteConfig remoteConfig;
    /**
     * Also the monitor used by the remote-config read and by notifyAll in onTouchEvent, since the
     * thread synchronizes on itself.
     */
    private Thread thread;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity =this;
        setContentView(R.layout.activity_start);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.start_layout);
        Storage storage = new Storage(this);
        // Opens a writable handle and closes it at once, so the database is opened here before any
        // later screen uses it.
        storage.getWritableDatabase().close();
        // Generate UUID if not exists
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        // The UUID is written only when absent, so it stays the same across launches.
        if(!SP.contains("uuid")) {
            SharedPreferences.Editor editor = SP.edit();
            editor.putString("uuid", UUID.randomUUID().toString());
            editor.apply();
        }
        // The version lookup can throw NameNotFoundException; if it does, android_id is not read
        // and keeps its previous value, null on a first launch.
        try {
            TextView textViewVersion = (TextView)findViewById(R.id.textView_appversion);
            textViewVersion.setText(MainActivity.getVersionString(this));
            android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (PackageManager.NameNotFoundException e) {
            LOGGER.error(e.getLocalizedMessage(), e);
        }

        // Read the remote configuration, then open the next screen
        thread = new Thread() {
            @Override
            public void run() {
                synchronized(this) {
                    // Runs off the main thread; the next screen starts only after this read
                    // returns.
                    remoteConfig = new RemoteConfig().remoteConfigRead(activity);
                }

                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(Start.this);
                // A missing flag counts as not agreed, so a fresh install sees the privacy policy
                // first.
                if(SP.getBoolean("POLICY_AGREED", false)) {
                    Intent intent = new Intent(getApplicationContext(), MeasurementActivity.class);
                    startActivity(intent);
                    // finish removes the start screen so Back does not return to it.
                    finish();

                } else{
                    Intent intent = new Intent(getApplicationContext(), PrivacyPolicyActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        };
        thread.start();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // A touch down wakes any waiter on the thread's monitor; the event is always reported
            // as handled.
            synchronized(thread) {
                thread.notifyAll();
            }
        }
        return true;
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_start, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed without further action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
