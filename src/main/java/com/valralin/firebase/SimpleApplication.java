package com.valralin.firebase;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.valralin.UrlCliente;
import com.valralin.Util;

public class SimpleApplication extends Application {


    private final static String TAG = "APP_MAPP_FIREBASE";

    @Override
    public void onCreate() {
        super.onCreate();


        // The try covers only starting getToken and registering the listener; an exception inside
        // the callback happens later, outside it.
        try {

            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            // On failure the return also skips the urlBase seeding below, so both
                            // defaults stay empty until the next start succeeds.
                            if (!task.isSuccessful()) {
                                Log.v(TAG, "Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();
                            Log.v(TAG, "SimpleApplication - token ==  " + token);

                            Util util = new Util(getApplicationContext());

                            String idFirebase = util.getSharedPreferences("idFirebase");
                            String urlBase = util.getSharedPreferences("urlBase");

                            Log.v(TAG, "SimpleApplication - idFirebase ==  " + idFirebase);
                            Log.v(TAG, "SimpleApplication - urlBase ==  " + urlBase);

                            // A null token leaves "idFirebase" empty.
                            if (idFirebase.equals("")) {
                                if (token != null) {
                                    util.setSharedPreferences("idFirebase", token);
                                    Log.v(TAG, "SimpleApplication - idFirebase ==  " + util.getSharedPreferences("idFirebase"));
                                }
                            }

                            if (urlBase.equals("")) {
                                String url = "https://" + UrlCliente.host + UrlCliente.uri;
                                util.setSharedPreferences("urlBase", url);

                                Log.v(TAG, "SimpleApplication - urlBase ==  " + url);
                            }



                        }
                    });

        } catch (Exception e) {
            Log.v(TAG, "SimpleApplication - Exception ==  " + e.getMessage());
        }
    }
}
