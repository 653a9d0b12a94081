/*
 * Robolectric tests that deliver hand-built messages to MyFirebaseMessagingService through
 * onMessageReceived, then inspect posted notifications, started and stopped services, stored
 * preferences and the requests a MockWebServer received. entrarComoProfissional stores an id, a
 * token and the server's URL, which the status-check tests need before pushing. State shared
 * across tests lives in the application's preferences and in the static UrlCliente.host, which
 * tearDown restores along with shutting the server down.
 */
package com.valralin.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.valralin.MainActivity;
import com.valralin.NotificationFactory;
import com.valralin.UrlCliente;
import com.valralin.Util;
import com.valralin.socketes.LocationSocketService;
import com.valralin.socketes.SocketService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Util util = new Util(app);
    private final MockWebServer server = new MockWebServer();
    /**
     * Captured at construction so tearDown can undo the host change made by the HTTPS test;
     * UrlCliente.host is static and would otherwise carry into later tests.
     */
    private final String hostOriginal = UrlCliente.host;

    @After
    public void tearDown() throws Exception {
        UrlCliente.host = hostOriginal;
        server.shutdown();
    }

    private void push(Map<String, String> data, int priority, RemoteMessage.Notification notification) {
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage(data, priority, notification));
    }

    private List<Notification> notificacoes() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * A PendingIntent's shadow keeps the intents it was built from; the last one is the activity
     * on top, the one a tap shows.
     */
    private Intent toque(Notification notificacao) {
        Intent[] intents = shadowOf(notificacao.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    private void permitirLocalizacao() {
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * getNextStartedService removes the intent it returns, so each call consumes one start and a
     * later call sees only newer ones; null means nothing was started.
     */
    private String iniciado() {
        Intent intent = shadowApp.getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Polls up to 50 times at 100 ms, about five seconds, for results that arrive after push
     * returns, then returns one final check so a timeout yields false rather than throwing.
     */
    private static boolean espera(BooleanSupplier condicao) throws InterruptedException {
        for (int i = 0; i < 50 && !condicao.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condicao.getAsBoolean();
    }

    private void entrarComoProfissional() {
        util.setSharedPreferences("idProf", "7");
        util.setSharedPreferences("tokenProf", "tok");
        // The trailing slash is stripped; the status test expects the recorded path to be exactly
        // /buscarStatus?idProf=7, with no doubled slash.
        util.setSharedPreferences("urlBase", server.url("/").toString().replaceAll("/$", ""));
    }

    @Test
    public void notificationPushIsShownAndOpensMainActivityWithItsData() {
        push(Map.of("pedido", "12"), 2, new RemoteMessage.Notification("Pedido", "Novo pedido", "canal-pedidos"));

        Notification notificacao = notificacoes().get(0);
        assertEquals("Pedido", shadowOf(notificacao).getContentTitle());
        assertEquals("Novo pedido", shadowOf(notificacao).getContentText());
        assertEquals("canal-pedidos", notificacao.getChannelId());
        Intent intent = toque(notificacao);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The data map reaches MainActivity as a JSON string under "data", and the extra id equals
        // the one NotificationFactory derives from the channel.
        assertEquals("{\"pedido\":\"12\"}", intent.getStringExtra("data"));
        assertEquals(new NotificationFactory(app).getNotificarionId("canal-pedidos"), intent.getIntExtra("notificarionId", -1));
    }

    @Test
    public void dataOnlyPushShowsNothingAndPushWithoutChannelUsesMensagens() {
        // A push with no notification part posts nothing; the next one has a notification with a
        // null channel, which falls back to the messages channel as in NotificationFactory.
        push(Map.of("pedido", "12"), 2, null);
        assertTrue(notificacoes().isEmpty());

        push(Map.of(), 2, new RemoteMessage.Notification("Aviso", "Sem canal", null));
        assertEquals("channel-mensagens", notificacoes().get(0).getChannelId());
    }

    @Test
    public void alarmShowsAlertAndStartsLocationService() {
        permitirLocalizacao();
        // Priority 1 equals RemoteMessage.PRIORITY_HIGH; the alarm alert uses the
        // background-service channel, not the messages channel.
        push(Map.of("alarm", "true", "titulo", "Atenção", "msg", "Nova corrida"), 1, null);

        Notification notificacao = notificacoes().get(0);
        assertEquals("Atenção", shadowOf(notificacao).getContentTitle());
        assertEquals("Nova corrida", shadowOf(notificacao).getContentText());
        assertEquals(NotificationFactory.CHANNEL_ID_SERVICO_SEGUNDO_PLANO, notificacao.getChannelId());
        assertEquals(LocationSocketService.class.getName(), iniciado());
    }

    @Test
    public void alarmStartsLocationOnlyWithPermissionAndKnownValue() {
        // Without location permission the alarm starts nothing; with it, "talvez" starts nothing
        // either, while "false" does, so the last check sees only the start made by "false".
        push(Map.of("alarm", "true"), 1, null);
        assertNull(iniciado());

        permitirLocalizacao();
        push(Map.of("alarm", "talvez"), 1, null);
        assertNull(iniciado());
        push(Map.of("alarm", "false"), 1, null);
        assertEquals(LocationSocketService.class.getName(), iniciado());
    }

    @Test
    public void connectionOffStopsSocketService() {
        push(Map.of("connection", "off"), 1, null);
        assertEquals(SocketService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void connectionWinsOverAlarmWhichWinsOverClearStorage() {
        permitirLocalizacao();
        util.setSharedPreferences("idProf", "7");

        // With all three keys present only the connection branch runs: the socket service is
        // stopped and no location start is queued. The next push, without connection, lets alarm
        // run, and idProf still reads "7", so neither push cleared storage.
        push(Map.of("connection", "off", "alarm", "true", "clearStorage", "true"), 1, null);
        assertEquals(SocketService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertNull(iniciado());

        push(Map.of("alarm", "false", "clearStorage", "true"), 1, null);
        assertEquals(LocationSocketService.class.getName(), iniciado());
        assertEquals("7", util.getSharedPreferences("idProf"));
    }

    @Test
    public void onlineStatusStartsLocationService() throws Exception {
        permitirLocalizacao();
        entrarComoProfissional();
        // Status "OL" in this body is what leads to the location start checked below.
        server.enqueue(new MockResponse().setBody("{\"resultado\":true,\"dados\":{\"status\":\"OL\"}}"));

        push(Map.of("connection", "on"), RemoteMessage.PRIORITY_HIGH, null);

        // takeRequest waits up to five seconds for the request; the query carries the stored
        // idProf and the header carries the stored tokenProf as a Bearer token.
        RecordedRequest pedido = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("GET", pedido.getMethod());
        assertEquals("/buscarStatus?idProf=7", pedido.getPath());
        assertEquals("Bearer tok", pedido.getHeader("Authorization"));
        assertTrue(espera(() -> shadowApp.peekNextStartedService() != null));
        assertEquals(LocationSocketService.class.getName(), iniciado());
    }

    @Test
    public void statusCheckNeedsCredentialsAndStartsNothingForOtherStatus() throws Exception {
        permitirLocalizacao();
        util.setSharedPreferences("urlBase", server.url("/").toString().replaceAll("/$", ""));
        push(Map.of("connection", "on"), RemoteMessage.PRIORITY_HIGH, null);
        // With idProf and tokenProf never set they read as "", and no request reaches the server
        // within one second.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
        // Stored empty values, as read back from disk: equal to "" but not the same object.
        util.setSharedPreferences("idProf", new String(""));
        util.setSharedPreferences("tokenProf", new String(""));
        push(Map.of("connection", "on"), RemoteMessage.PRIORITY_HIGH, null);
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));

        entrarComoProfissional();
        server.enqueue(new MockResponse().setBody("{\"resultado\":true,\"dados\":{\"status\":\"OF\"}}"));
        push(Map.of("connection", "on"), RemoteMessage.PRIORITY_HIGH, null);
        // The request is awaited first, then espera polls for about five seconds and expects no
        // service start for status "OF".
        server.takeRequest(5, TimeUnit.SECONDS);
        assertFalse(espera(() -> shadowApp.peekNextStartedService() != null));
    }

    @Test
    public void statusCheckNetworkFailureShowsClosedAppWarning() throws Exception {
        entrarComoProfissional();
        // Shutting the server down first makes the status request fail to connect; the expected
        // "Alerta" notification arrives after push returns, hence espera.
        server.shutdown();

        push(Map.of("connection", "on"), RemoteMessage.PRIORITY_HIGH, null);

        assertTrue(espera(() -> !notificacoes().isEmpty()));
        assertEquals("Alerta", shadowOf(notificacoes().get(0)).getContentTitle());
    }

    @Test
    public void normalPriorityWarnsAndSendsBatteryLog() throws Exception {
        // A self-signed certificate for localhost serves the mock server over HTTPS, and a PKCS12
        // trust store holding it is installed through the javax.net.ssl system properties, so a
        // client using the JVM's default trust accepts the handshake.
        HeldCertificate certificado = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificado).build().sslSocketFactory(), false);
        KeyStore confiaveis = KeyStore.getInstance("PKCS12");
        confiaveis.load(null, null);
        confiaveis.setCertificateEntry("servidor", certificado.certificate());
        File arquivo = File.createTempFile("confiaveis", ".p12");
        try (FileOutputStream saida = new FileOutputStream(arquivo)) {
            confiaveis.store(saida, "senha".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", arquivo.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "senha");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        server.enqueue(new MockResponse().setBody("{\"resultado\":true,\"dados\":{\"status\":\"\"}}"));
        // The host is pointed at the mock server's port as well as urlBase, since the log request
        // is expected on this server; tearDown restores it.
        UrlCliente.host = "localhost:" + server.getPort();
        entrarComoProfissional();

        // Priority 2 is not PRIORITY_HIGH; this push is expected to post an "Alerta" on the
        // messages channel whose tap opens MainActivity with batteryRestriction "S", and to POST a
        // log with the stored token and id in the query.
        push(Map.of("connection", "on"), 2, null);

        Notification notificacao = notificacoes().get(0);
        assertEquals("Alerta", shadowOf(notificacao).getContentTitle());
        assertEquals("channel-mensagens", notificacao.getChannelId());
        Intent intent = toque(notificacao);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("S", intent.getStringExtra("batteryRestriction"));
        RecordedRequest pedido = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", pedido.getMethod());
        assertEquals("/mobile/v50/recebeLogsApp.php?tokenAut=tok&idMotoboy=7", pedido.getPath());
        assertTrue(pedido.getBody().readUtf8().contains("bateriaOtimizada"));
    }

    @Test
    public void clearStorageTrueErasesPreferencesAndFiles() throws Exception {
        util.setSharedPreferences("idProf", "7");
        // The file sits in getFilesDir, inside the data directory the erase walks; "nao" leaves it
        // and the preference, and only "true" removes both.
        File arquivo = new File(app.getFilesDir(), "rotas.txt");
        arquivo.createNewFile();

        push(Map.of("clearStorage", "nao"), 1, null);
        assertEquals("7", util.getSharedPreferences("idProf"));
        assertTrue(arquivo.exists());

        push(Map.of("clearStorage", "true"), 1, null);
        assertEquals("", util.getSharedPreferences("idProf"));
        assertFalse(arquivo.exists());
    }

    @Test
    public void locationServiceRunsInForeground() {
        LocationSocketService service = Robolectric.buildService(LocationSocketService.class).create().startCommand(0, 1).get();
        Notification notificacao = shadowOf(service).getLastForegroundNotification();
        assertEquals(NotificationFactory.CHANNEL_ID_SERVICO_SEGUNDO_PLANO, notificacao.getChannelId());
    }
}
