package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Stand-in for Firebase's messaging service base (not served here). deliver() hands a push to the
 * app the way Firebase does: it creates the service the manifest declares for MESSAGING_EVENT and
 * calls its onMessageReceived. The push-server stand-in and tests call it.
 */
public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void deliver(Context context, RemoteMessage message) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = new Intent(ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
            for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
                try {
                    FirebaseMessagingService service = (FirebaseMessagingService) Class.forName(info.serviceInfo.name).getDeclaredConstructor().newInstance();
                    service.attachBaseContext(context.getApplicationContext());
                    service.onCreate();
                    service.onMessageReceived(message);
                    service.onDestroy();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
