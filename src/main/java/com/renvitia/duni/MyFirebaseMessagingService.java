/*
 * Shows pushed notices and keeps the Firebase Cloud Messaging token in step with the school API.
 * When a new token arrives, it is saved to the "DUNI_Prefs" preferences under "fcm_token", and it
 * is posted to the API only if a nonzero "id_apoderado" is stored there. An incoming message that
 * carries a notification payload becomes a local notification that opens DashboardActivity. The
 * public static sender uses the application context from MyApplication and a shared static Volley
 * queue, so other screens can call it without holding this service.
 */
package com.renvitia.duni;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCMService";
    /**
     * Read once at class load from the "duni.api_url" system property, falling back to the literal
     * URL when the property is unset.
     */
    private static final String API_URL = System.getProperty("duni.api_url", "https://www.colegio.example/api_app_padres.php");
    private static final String CHANNEL_ID = "duni_channel";
    /**
     * Static and created on first use, so one queue serves every call in the process, whichever
     * component triggers it.
     */
    private static RequestQueue queue;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "========== NUEVO TOKEN ==========");
        Log.d(TAG, token);
        Log.d(TAG, "================================");

        // Saving comes first so the token is kept even when no session exists yet and the server
        // step below returns early.
        guardarTokenLocalmente(token);
        registrarTokenEnServidor(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "========== MENSAJE RECIBIDO ==========");

        // Messages carrying only a data payload have no notification part, so they are logged and
        // produce nothing on screen.
        if (remoteMessage.getNotification() != null) {
            String titulo = remoteMessage.getNotification().getTitle();
            String cuerpo = remoteMessage.getNotification().getBody();
            Log.d(TAG, "Título: " + titulo);
            Log.d(TAG, "Cuerpo: " + cuerpo);

            sendNotification(titulo, cuerpo);
        }
    }

    private void sendNotification(String title, String messageBody) {
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the intent fire a single time, and FLAG_IMMUTABLE is required for
        // PendingIntents on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.logo_duni)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8; creating one with an existing id again does not add
        // a duplicate channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Notificaciones del Colegio",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new notification replace the previous one if it is still
        // shown.
        notificationManager.notify(0, notificationBuilder.build());
        Log.d(TAG, "Notificación mostrada");
    }

    private void guardarTokenLocalmente(String token) {
        SharedPreferences prefs = getSharedPreferences("DUNI_Prefs", MODE_PRIVATE);
        prefs.edit().putString("fcm_token", token).apply();
        Log.d(TAG, "Token guardado localmente");
    }

    private void registrarTokenEnServidor(String token) {
        SharedPreferences prefs = getSharedPreferences("DUNI_Prefs", MODE_PRIVATE);
        // A value of 0 is the default when no login has stored an id and is treated as having no
        // session.
        int idApoderado = prefs.getInt("id_apoderado", 0);

        if (idApoderado == 0) {
            Log.d(TAG, "Sin sesión activa, token no registrado");
            return;
        }

        enviarTokenAlServidor(idApoderado, token);
    }

    public static void enviarTokenAlServidor(int idApoderado, String token) {
        // The application context keeps the queue from holding a reference to a short-lived
        // service or activity.
        Context context = MyApplication.getInstance();
        if (context == null) {
            Log.e("FCM", "No se pudo obtener el contexto de la aplicación");
            return;
        }

        if (queue == null) queue = Volley.newRequestQueue(context);
        StringRequest request = new StringRequest(Request.Method.POST, API_URL,
                response -> Log.d("FCM", "Token registrado: " + response),
                error -> Log.e("FCM", "Error registrando token: " + error.getMessage())) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "registrar_token");
                params.put("id_apoderado", String.valueOf(idApoderado));
                params.put("token_fcm", token);
                params.put("modelo_dispositivo", Build.MANUFACTURER + " " + Build.MODEL);
                params.put("sistema_operativo", "Android");
                return params;
            }
        };
        queue.add(request);
    }
}
