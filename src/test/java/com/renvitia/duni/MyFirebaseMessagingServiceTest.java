package com.renvitia.duni;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.renvitia.duni.stubs.Arranque;
import com.renvitia.duni.stubs.ServidorApi;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 6 and 7: the push service as the manifest registers it. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Fails if the manifest doesn't register the class for com.google.firebase.MESSAGING_EVENT in
     * this package. The service is then built directly rather than through the intent.
     */
    private MyFirebaseMessagingService servicio() {
        List<ResolveInfo> servicios = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(MyFirebaseMessagingService.class.getName(), servicios.get(0).serviceInfo.name);
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @Test
    public void nuevoTokenSeGuardaYSeRegistraParaElApoderado() throws Exception {
        ServidorApi api = ServidorApi.compartido();
        // The token is registered for the guardian id found in the preferences, here 2.
        app.getSharedPreferences("DUNI_Prefs", Context.MODE_PRIVATE).edit().putInt("id_apoderado", 2).commit();

        servicio().onNewToken("token-de-prueba");

        // The preference is read with no wait, so the service must store it synchronously.
        assertEquals("token-de-prueba", app.getSharedPreferences("DUNI_Prefs", Context.MODE_PRIVATE)
                .getString("fcm_token", null));
        Arranque.esperar(() -> "token-de-prueba".equals(api.apoderado(2).optString("token_fcm")));
    }

    @Test
    public void mensajeConNotificacionAbreElDashboard() {
        MyFirebaseMessagingService servicio = servicio();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // A bundle without the gcm.n.* keys gives a RemoteMessage whose getNotification() is null.
        Bundle soloDatos = new Bundle();
        soloDatos.putString("aviso", "sin notificación");
        servicio.onMessageReceived(new RemoteMessage(soloDatos));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        Bundle datos = new Bundle();
        // "gcm.n.e" set to "1" marks the bundle as a notification message, and gcm.n.title and
        // gcm.n.body become its title and body.
        datos.putString("gcm.n.e", "1");
        datos.putString("gcm.n.title", "Reunión de padres");
        datos.putString("gcm.n.body", "Viernes a las 6 pm");
        servicio.onMessageReceived(new RemoteMessage(datos));

        Notification notificacion = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Reunión de padres", notificacion.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Viernes a las 6 pm", notificacion.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.logo_duni, notificacion.getSmallIcon().getResId());
        assertEquals("duni_channel", notificacion.getChannelId());
        // The saved intent of the PendingIntent shows which activity a tap on the notification
        // opens.
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(notificacion.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
