package com.valralin;

import android.app.Activity;
import android.os.Bundle;

import com.valralin.firebase.TokenFirebase;

/**
 * The launcher, and the screen every notification opens. Rotates the FCM token when it is due.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on each creation of the screen. TokenFirebase decides whether the token is due.
        new TokenFirebase(this).verificaTokenFirebase();
    }
}
