/* Stand-in for Firebase Remote Config (see FirebaseRemoteConfig): the settings of the config. */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {
    public FirebaseRemoteConfigSettings getConfigSettings() {
        return new FirebaseRemoteConfigSettings();
    }
}
