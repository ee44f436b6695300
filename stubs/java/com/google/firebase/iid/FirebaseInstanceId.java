// Stand-in for Firebase Instance ID: getToken gives a random messaging token made once per process (install);
// nothing is registered anywhere.
package com.google.firebase.iid;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static String sToken;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (sToken == null) {
            byte[] bytes = new byte[108];
            new SecureRandom().nextBytes(bytes);
            String random = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            sToken = random.substring(0, 11) + ":APA91b" + random.substring(11);
        }
        return sToken;
    }
}
