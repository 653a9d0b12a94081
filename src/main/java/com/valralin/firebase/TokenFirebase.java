/*
 * Rotates the registration token at most once per five-day window. The constructor loads the next
 * due date from "dataParaAtulizacaoToken". When verificaTokenFirebase finds that date empty or
 * reached, it first stores a new date five days ahead, then deletes the token and fetches a fresh
 * one into "idFirebase". Because the date is saved before the rotation finishes, a failed delete
 * or fetch is not retried until the next window. Nothing here calls verificaTokenFirebase on a
 * timer, so the caller decides when to check.
 */
package com.valralin.firebase;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.valralin.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TokenFirebase extends ContextWrapper {

    /**
     * Must use the same pattern as the parser in isTimeAfter, or stored dates would not read back.
     */
    private DateFormat dateFormatAmericano = new SimpleDateFormat("yyyy-MM-dd");
    private Util util = null;
    private String proxMonitoramento;
    private final static String TAG = "TokenFirebase";


    public TokenFirebase(Context base) {
        super(base);
        this.util = new Util(base);
        this.proxMonitoramento = util.getSharedPreferences("dataParaAtulizacaoToken");
    }

    /**
     * Parses the stored date as local midnight and tests whether now is later. For a stored day D
     * it returns true from just after D 00:00:00 onward, so it fires on the due day itself. A
     * non-empty string that fails to parse returns false on every call, so that value never
     * triggers rotation.
     */
    private boolean isTimeAfter(String str) {

        Boolean beforeResultado = false;

        SimpleDateFormat formatada = new SimpleDateFormat("yyyy-MM-dd");

        try {

            Calendar dataAtual = Calendar.getInstance();

            Date dateParaMonitoramento = formatada.parse(str);


            Log.v(TAG,"MonitoramentoRota -- isTimeAfter DateCorrent" + dataAtual.getTime().toString());

            beforeResultado = dataAtual.getTime().after(dateParaMonitoramento);


        } catch (ParseException ex) {
            Log.v(TAG,"VerificaTokenFirebase -- isTimeAfter ..." + ex.getMessage());
        }

        return beforeResultado;
    }

    private void agendaProximaIteracao(){

        //atualizando o token do firebase a cada 5 dias

        Calendar c = Calendar.getInstance();
        // Calendar.DATE rolls over months and years, and only the date is kept, so the window is
        // five calendar days: checked any time on day D, the next rotation is due from the start
        // of day D+5.
        c.add(Calendar.DATE, 5);
        proxMonitoramento = dateFormatAmericano.format(c.getTime());
        Log.v(TAG,"TokenFirebase  -- proxMonitoramentoFirebase data  =" + proxMonitoramento);

        util.setSharedPreferences("dataParaAtulizacaoToken",proxMonitoramento);
    }


    public void verificaTokenFirebase(){

        // The empty-string test short-circuits, so a first run never reaches the parser.
        if(proxMonitoramento.equals("") || isTimeAfter(proxMonitoramento)){
            //atualiza
            agendaProximaIteracao();
            firebaseNewToken();
        } else {
            Log.v(TAG,"TokenFirebase  -- proxMonitoramentoFirebase data  == " + proxMonitoramento );
        }
    }

    private void firebaseNewToken(){

        // This first fetch only logs the token and is not ordered against the deleteToken call
        // below.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {

                            Log.v(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        String token = task.getResult();
                        Log.v(TAG, "token Old ==  " +  token);
                    }
                });


        // A new token is fetched only after deleteToken succeeds. If the delete fails no listener
        // runs, so the stored "idFirebase" stays as it was.
        FirebaseMessaging.getInstance().deleteToken().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                if (!task.isSuccessful()) {

                                        Log.v(TAG, "Fetching FCM registration token failed", task.getException());
                                        return;
                                }

                                // Get new FCM registration token
                                String token = task.getResult();
                                Log.v(TAG, "token New  ==  " +  token);
                                // Writes the same key that onNewToken in the messaging service
                                // also sets when a new token is issued.
                                util.setSharedPreferences("idFirebase",token);
                            }
                        });

            }
        });


    }
}
