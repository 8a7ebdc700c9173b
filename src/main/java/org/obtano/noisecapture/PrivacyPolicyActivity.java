package org.obtano.noisecapture;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Shows the privacy policy; agreeing to it is stored and leads to the measurement screen.
 */
public class PrivacyPolicyActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        findViewById(R.id.agreeBtn).setOnClickListener(v -> {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("POLICY_AGREED", true).apply();
            startActivity(new Intent(this, MeasurementActivity.class));
            finish();
        });
    }
}
