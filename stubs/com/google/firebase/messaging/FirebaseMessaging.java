/*
 * Stand-in for firebase-messaging's FirebaseMessaging: the real token comes from Google's servers
 * through Play services, which can't be had here. This one makes a random token for the install,
 * kept until deleteToken() drops it, and answers through play-services-tasks' Tasks.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        // The Task is already complete, unlike Firebase's, which completes later.
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return Tasks.forResult(null);
    }
}
