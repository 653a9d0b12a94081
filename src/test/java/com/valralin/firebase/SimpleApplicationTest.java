/*
 * Robolectric tests for the token and base-URL bookkeeping: what application start stores, what
 * onNewToken overwrites, and when opening MainActivity rotates the Firebase token. Each test idles
 * the main looper so work posted at startup or by the activity finishes before preferences are
 * read.
 */
package com.valralin.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.valralin.MainActivity;
import com.valralin.UrlCliente;
import com.valralin.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SimpleApplicationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Util util = new Util(app);

    @Test
    public void startStoresTokenAndUrlOnlyWhenEmpty() {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), util.getSharedPreferences("idFirebase"));
        assertEquals("https://" + UrlCliente.host + UrlCliente.uri, util.getSharedPreferences("urlBase"));

        util.setSharedPreferences("idFirebase", "guardado");
        util.setSharedPreferences("urlBase", "https://outro");
        ((SimpleApplication) app).onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("guardado", util.getSharedPreferences("idFirebase"));
        assertEquals("https://outro", util.getSharedPreferences("urlBase"));
    }

    @Test
    public void newTokenOverwritesStoredToken() {
        util.setSharedPreferences("idFirebase", "antigo");
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("novo");
        assertEquals("novo", util.getSharedPreferences("idFirebase"));
    }

    @Test
    public void openingMainActivityRotatesTokenAndSchedulesNextInFiveDays() {
        String antigo = abrirMainActivity();
        Calendar dia = Calendar.getInstance();
        dia.add(Calendar.DATE, 5);
        // A rotation stores its next due date as today plus five days in yyyy-MM-dd form and
        // replaces the stored token.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(dia.getTime()), util.getSharedPreferences("dataParaAtulizacaoToken"));
        assertNotEquals(antigo, util.getSharedPreferences("idFirebase"));
    }

    @Test
    public void rotationWaitsForItsDueDate() {
        // A due date far ahead leaves token and date untouched; a date in the past triggers
        // rotation, which replaces both.
        util.setSharedPreferences("dataParaAtulizacaoToken", "2999-01-01");
        String antes = abrirMainActivity();
        assertEquals(antes, util.getSharedPreferences("idFirebase"));
        assertEquals("2999-01-01", util.getSharedPreferences("dataParaAtulizacaoToken"));

        util.setSharedPreferences("dataParaAtulizacaoToken", "2000-01-01");
        antes = abrirMainActivity();
        assertNotEquals(antes, util.getSharedPreferences("idFirebase"));
        assertNotEquals("2000-01-01", util.getSharedPreferences("dataParaAtulizacaoToken"));
    }

    /** Launches MainActivity and returns the token stored before it. */
    private String abrirMainActivity() {
        // Idling before reading lets the application's startup write of the token finish, so antes
        // is the value the activity starts from.
        shadowOf(Looper.getMainLooper()).idle();
        String antes = util.getSharedPreferences("idFirebase");
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return antes;
    }
}
