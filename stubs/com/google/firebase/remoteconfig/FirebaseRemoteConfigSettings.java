/* Stand-in for Firebase Remote Config (see FirebaseRemoteConfig): its fetch interval. */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    public long getMinimumFetchIntervalInSeconds() {
        return 3600;
    }
}
