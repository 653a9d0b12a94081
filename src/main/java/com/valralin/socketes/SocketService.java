package com.valralin.socketes;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plain stand-in for the courier's socket service: its socket to the backend is outside this
 * project. It can be started and stopped, and binds to nothing.
 */
public class SocketService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Nothing binds to it. Starts use the inherited onStartCommand.
        return null;
    }
}
