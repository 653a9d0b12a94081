/*
 * Handles incoming push messages by switching on keys in the data payload. A "connection" key
 * either checks the user's status on the server, posts and reports a battery-restriction notice,
 * or stops SocketService. An "alarm" key may post a notification and starts LocationSocketService
 * when location permission is held. A "clearStorage" key wipes app data, and any other message
 * with a notification part is reposted locally with its data attached. New registration tokens go
 * to shared preferences under "idFirebase", the same store from which the two HTTP helpers read
 * "idProf", "tokenProf" and "urlBase".
 */
package com.valralin.firebase;

import android.Manifest;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valralin.MainActivity;
import com.valralin.NotificationFactory;
import com.valralin.StorageUtils;
import com.valralin.UrlCliente;
import com.valralin.Util;
import com.valralin.socketes.LocationSocketService;
import com.valralin.socketes.SocketService;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Same tag string as SimpleApplication, so the logs of both classes can be filtered together.
     */
    private final static String TAG = "APP_MAPP_FIREBASE";

    /**
     * Called when a new registration token is issued; it stores the token under "idFirebase", the
     * key that SimpleApplication and TokenFirebase also read and write, and a null token leaves
     * the stored value unchanged.
     */
    @Override
    public void onNewToken(String token) {

        Log.d(TAG, "Refreshed token: " + token);

        if (token != null) {
            Util util = new Util(getApplicationContext());
            util.setSharedPreferences("idFirebase", token);
        }

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        super.onMessageReceived(remoteMessage);

        // Every exception raised while handling the message is logged and swallowed, so one
        // malformed payload ends only its own handling; this also covers a failing
        // Request.Builder.url call in the helpers below, which run synchronously up to enqueue.
        try {

            Map<String, String> data = remoteMessage.getData();

            Log.v(TAG, "->>Message data payload: " + remoteMessage.getData().toString());
            Log.v(TAG, "->> Priority : " + remoteMessage.getPriority());

            // Keys are tested in a fixed order (connection, alarm, clearStorage, then the
            // fallback), so a payload carrying several of them is handled only by the first one
            // present.
            if (data.get("connection") != null) {
                // Any value other than exactly "on", including an empty string, takes the else
                // branch and stops SocketService.
                if (data.get("connection").equals("on")) {

                    // High priority goes to the server status check. Normal priority on Android 12
                    // (API 31) and above posts the battery notice and sends the log entry. Normal
                    // priority below API 31 does nothing.
                    if (remoteMessage.getPriority() == RemoteMessage.PRIORITY_HIGH) {
                        verificaStatusProf();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            sendNotificationPermision();
                            enviarMsgErroBateriaOtimizada();
                        }
                    }
                } else {
                    Intent intent = new Intent(this, SocketService.class);
                    stopService(intent);
                }
            } else if (data.get("alarm") != null) {
                // The JSONObject is built only for the log line.
                JSONObject jsonObj = new JSONObject(data);
                Log.v(TAG, "->>jsonObject: alarm " + jsonObj.toString());
                String alarm = data.get("alarm");

                // Values other than exactly "true" or "false" match neither branch and are
                // ignored.
                if (alarm.equals("true")) {

                    Log.v(TAG, "->>jsonObject: alarm --> true");

                    // The notification needs both "msg" and "titulo"; the service start below runs
                    // either way.
                    if ((data.get("msg") != null) && (data.get("titulo") != null)) {

                        String msg = data.get("msg");
                        String titulo = data.get("titulo");

                        Log.v(TAG, "->>jsonObject: alarm  msg-->" + msg);
                        Log.v(TAG, "->>jsonObject: alarm  titulo-->" + titulo);

                        sendNotification(NotificationFactory.CHANNEL_ID_SERVICO_SEGUNDO_PLANO, titulo, msg);

                    }

                    // From API 26 a service started from the background must go through
                    // startForegroundService, and that service must then promote itself to the
                    // foreground promptly. Both fine and coarse location must be granted; if
                    // either is missing, nothing starts and no error is reported.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            startForegroundService(new Intent(getApplicationContext(), LocationSocketService.class));
                        }

                    } else { // abaixo da API 26
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            startService(new Intent(getApplicationContext(), LocationSocketService.class));
                        }
                    }

                } else if (alarm.equals("false")) {

                    // The "false" branch starts the same LocationSocketService as "true", only
                    // through the application context and without posting a notification.
                    Log.v(TAG, "->>jsonObject: alarm --> false");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                            Intent intent = new Intent(getApplicationContext(), LocationSocketService.class);
                            getApplicationContext().startForegroundService(intent);
                        }
                    } else { // abaixo da API 26
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            getApplicationContext().startService(new Intent(getApplicationContext(), LocationSocketService.class));
                        }
                    }

                }

            } else if (data.get("clearStorage") != null) {
                JSONObject jsonObj = new JSONObject(data);
                Log.v(TAG, "->>jsonObject: clearStorage " + jsonObj.toString());
                String clearStorage = data.get("clearStorage");
                // Only the exact string "true" triggers the wipe; any other value is logged and
                // ignored.
                if (clearStorage.equals("true")) {
                    Log.v(TAG, "->>jsonObject: clearStorage --> true");
                    StorageUtils utils = new StorageUtils(this);
                    utils.clearApplicationData();
                }
            } else {

                // Fallback for messages that carry none of the control keys.
                JSONObject jsonObj = new JSONObject(data);
                Log.v(TAG, "->>jsonObject: " + jsonObj.toString());

                // Data-only messages that have no notification part are only logged here and
                // nothing is shown.
                if (remoteMessage.getNotification() != null) {
                    Log.v(TAG, "Message data getBody: " + remoteMessage.getNotification().getBody());
                    Log.v(TAG, "Message data getTitle: " + remoteMessage.getNotification().getTitle());
                    Log.v(TAG, "Message data getChannelId: " + remoteMessage.getNotification().getChannelId());

                    sendNotification(remoteMessage.getNotification().getChannelId(), remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), data);
                }

            }

        } catch (Exception e) {
            Log.v(TAG, "->>Exception  " + e.getMessage());
        }
    }


    /**
     * Builds a tap target that opens MainActivity with the whole data map serialised as JSON in
     * the "data" extra, then hands it to NotificationFactory. The factory's id for the channel is
     * used both as the "notificarionId" extra and as the PendingIntent request code. Because
     * PendingIntents with the same request code and intent are reused, FLAG_UPDATE_CURRENT
     * overwrites an existing one's extras with this message's data.
     */
    private void sendNotification(String channelId, String title, String messageBody, Map<String, String> data) {

        NotificationFactory notificationfactory = new NotificationFactory(getApplicationContext());

        JSONObject dados = new JSONObject(data);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);

        intent.putExtra("data", dados.toString());
        // NEW_TASK is required to launch an activity from a service context, and CLEAR_TASK drops
        // the existing task so MainActivity starts on a fresh stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The receiving activity must read this exact key spelling.
        intent.putExtra("notificarionId", notificationfactory.getNotificarionId(channelId));

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(intent.getComponent());// adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addNextIntent(intent);

        PendingIntent resultPendingIntent = null;

        // Apps targeting Android 12 and above must state the mutability of every PendingIntent, so
        // FLAG_IMMUTABLE is added there; older versions take the flags without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            resultPendingIntent = stackBuilder.getPendingIntent(notificationfactory.getNotificarionId(channelId), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            resultPendingIntent = stackBuilder.getPendingIntent(notificationfactory.getNotificarionId(channelId), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        notificationfactory.createNotification(resultPendingIntent, channelId, title, messageBody);

    }

    /**
     * Same as the four-argument overload but without the "data" extra; the alarm path uses it, so
     * tapping opens MainActivity without the payload.
     */
    private void sendNotification(String channelId, String title, String messageBody) {

        NotificationFactory notificationfactory = new NotificationFactory(getApplicationContext());

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("notificarionId", notificationfactory.getNotificarionId(channelId));

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(intent.getComponent());// adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addNextIntent(intent);

        PendingIntent resultPendingIntent = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            resultPendingIntent = stackBuilder.getPendingIntent(notificationfactory.getNotificarionId(channelId), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            resultPendingIntent = stackBuilder.getPendingIntent(notificationfactory.getNotificarionId(channelId), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        notificationfactory.createNotification(resultPendingIntent, channelId, title, messageBody);

    }

    /**
     * Posts a fixed alert on the "channel-mensagens" channel that opens MainActivity with extra
     * "batteryRestriction"="S". The fixed request code 0 means repeated calls reuse one
     * PendingIntent and update its extras in place. It is called from onMessageReceived and, on
     * API 31 and above, from the status check's network-failure callback on an OkHttp worker
     * thread.
     */
    private void sendNotificationPermision() {

        NotificationFactory notificationfactory = new NotificationFactory(getApplicationContext());
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent resultPendingIntent = null;

        intent.putExtra("batteryRestriction", "S");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            resultPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        notificationfactory.createNotification(resultPendingIntent, "channel-mensagens", "Alerta", "Você está online e fechou seu aplicativo...");
    }


    /**
     * Reads "idProf", "tokenProf" and "urlBase", and when id and token are both non-empty sends an
     * async GET to urlBase + "/buscarStatus" with a bearer token. A network failure on API 31 and
     * above posts the battery notice. A successful reply with "resultado" true and dados.status
     * "OL" starts LocationSocketService if location permission is held. An empty urlBase gives a
     * non-absolute URL, which Request.Builder.url rejects with an exception that the caller's
     * catch logs. SimpleApplication seeds urlBase on startup.
     */
    private void verificaStatusProf() {

        Util util = new Util(MyFirebaseMessagingService.this);
        String idProf = util.getSharedPreferences("idProf");
        String token = util.getSharedPreferences("tokenProf");
        String url = util.getSharedPreferences("urlBase");

        if (!idProf.equals("") && !token.equals("")) {

            // A new client is built per call, with 20000 ms (20 s) separately for connect, read
            // and write.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(20000, TimeUnit.MILLISECONDS)
                    .readTimeout(20000, TimeUnit.MILLISECONDS)
                    .writeTimeout(20000, TimeUnit.MILLISECONDS).build();// 20seg

            String uri = "/buscarStatus?idProf=" + idProf;
            final String requestURL = url + uri;

            Log.e(TAG, "requestURL: 1 " + requestURL);

            Request request = new Request.Builder()
                    .url(requestURL)
                    .addHeader("Authorization", "Bearer " + token)
                    .get()
                    .build();

            // enqueue returns at once and the callbacks run later on an OkHttp worker thread,
            // after onMessageReceived has returned.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i(TAG, "onFailure " + e.getMessage());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        sendNotificationPermision();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // try-with-resources closes the body on every path; for non-2xx replies the
                    // body is read and discarded, and no retry or notification follows.
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful()) {
                            response.body().string();
                        } else {

                            final String responseBodyString;
                            responseBodyString = response.body().string();
                            Log.i(TAG, "responseBody " + responseBodyString);

                            try {
                                JSONObject jsonResposta = new JSONObject(responseBodyString);
                                // A missing "resultado", "dados" or "status" throws JSONException,
                                // which the empty catch below absorbs, so a malformed reply simply
                                // starts nothing.
                                if (jsonResposta.getBoolean("resultado")) {
                                    if (jsonResposta.getBoolean("resultado")) {


                                        Log.i(TAG, "MyFirebaseMessagingService  - response  OK ");
                                        Log.i(TAG, "status ==> " + jsonResposta.getJSONObject("dados").getString("status"));

                                        // Only the exact status "OL" starts location tracking; any
                                        // other status is just logged.
                                        if (jsonResposta.getJSONObject("dados").getString("status").equals("OL")) {
                                            Log.i(TAG, "sucesso OL");

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                                                if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                                                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                                        ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                                    Intent intent = new Intent(getApplicationContext(), LocationSocketService.class);
                                                    startForegroundService(intent);
                                                }

                                            } else { // abaixo da API 26
                                                if (ActivityCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                                        ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                                    startService(new Intent(getApplicationContext(), LocationSocketService.class));
                                                }
                                            }

                                        } else {
                                            Log.i(TAG, "NOT sucesso OL");
                                        }


                                    } else {
                                        stopSelf();
                                    }
                                }
                            } catch (JSONException e) {

                            }
                        }
                    }
                }
            });

        }
    }

    /**
     * Sends one log record saying battery optimisation is on, as a POST with form field "dados"
     * holding a one-element JSON array. The host comes from UrlCliente rather than the stored
     * urlBase, and the token and id travel in the query string instead of a header. It needs
     * non-empty "idProf" and "tokenProf" like the status check. Its response handling is the same
     * as the status check, so an "OL" status in the reply also starts LocationSocketService.
     */
    private void enviarMsgErroBateriaOtimizada() {

        Util util = new Util(MyFirebaseMessagingService.this);
        String idProf = util.getSharedPreferences("idProf");
        String token = util.getSharedPreferences("tokenProf");

        String logs = "A otimização da bateria está ativada.";
        String menu = "bateriaOtimizada";

        if (!idProf.equals("") && !token.equals("")) {

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(20000, TimeUnit.MILLISECONDS)
                    .readTimeout(20000, TimeUnit.MILLISECONDS)
                    .writeTimeout(20000, TimeUnit.MILLISECONDS).build();// 20seg

            String host = UrlCliente.host;
            String uri = "/mobile/v50/recebeLogsApp.php?" + "tokenAut=" + token + "&idMotoboy=" + idProf;
            final String requestURL = "https://" + host + uri;

            // a URL leva o token, por isso so o caminho vai para o log
            Log.e(TAG, "requestURL: 2  " + "https://" + host + "/mobile/v50/recebeLogsApp.php");

            // The server expects an array of records with the fields idMotoboy, idServico, data,
            // logs, ativo and menu; idServico and status are sent as empty strings.
            JSONArray jSONArray = new JSONArray();

            JSONObject jSONObject = new JSONObject();

            try {
                Date data = new Date();
                // Pattern "yyyy-MM-dd HH:mm:ss" uses a 24-hour clock and the device's default time
                // zone, so the timestamp is local time without an offset.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                JSONObject jsonDados = new JSONObject();

                jsonDados.put("idMotoboy", idProf);
                jsonDados.put("idServico", "");
                jsonDados.put("data", df.format(data));
                jsonDados.put("logs", logs);
                jsonDados.put("ativo", "S");
                jsonDados.put("status", "");
                jsonDados.put("menu", menu);

                jSONArray.put(jsonDados);

            } catch (JSONException e) {

            }

            Log.e(TAG, "Json : " + jSONArray.toString());

            FormBody formBody = new FormBody.Builder()
                    .add("dados", jSONArray.toString())
                    .build();

            Request request = new Request.Builder()
                    .url(requestURL)
                    .post(formBody)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i(TAG, "onFailure " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // As in the status check, the body is closed on every path and non-2xx replies
                    // are read and dropped.
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful()) {
                            response.body().string();
                        } else {

                            final String responseBodyString;
                            responseBodyString = response.body().string();
                            Log.i(TAG, "responseBody " + responseBodyString);

                            try {
                                JSONObject jsonResposta = new JSONObject(responseBodyString);
                                if (jsonResposta.getBoolean("resultado")) {
                                    if (jsonResposta.getBoolean("resultado")) {

                                        Log.i(TAG, "MyFirebaseMessagingService  - response  OK ");
                                        Log.i(TAG, "status ==> " + jsonResposta.getJSONObject("dados").getString("status"));

                                        // An "OL" status in this reply starts
                                        // LocationSocketService under the same permission checks
                                        // as the status check.
                                        if (jsonResposta.getJSONObject("dados").getString("status").equals("OL")) {
                                            Log.i(TAG, "sucesso OL");

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                                                if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                                                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                                        ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                                    Intent intent = new Intent(getApplicationContext(), LocationSocketService.class);
                                                    startForegroundService(intent);
                                                }

                                            } else { // abaixo da API 26
                                                if (ActivityCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                                        ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                                    startService(new Intent(getApplicationContext(), LocationSocketService.class));
                                                }
                                            }

                                        } else {
                                            Log.i(TAG, "NOT sucesso OL");
                                        }


                                    } else {
                                        stopSelf();
                                    }
                                }
                            } catch (JSONException e) {

                            }
                        }
                    }
                }
            });

        }

    }


}
