/*
 * The start. Robolectric stands in for the device: this starts the API stand-in, opens the
 * manifest's launcher activity through the manifest's application class and prints what the
 * screen shows. Given -Dusuario and -Ddni, it types them into the login form, taps btnLogin and
 * prints the screen that the app opens next. Run by the README's start command.
 */
package com.renvitia.duni.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renvitia.duni.R;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        ServidorApi.compartido();
        Application app = RuntimeEnvironment.getApplication();
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity pantalla = abrir(lanzador);
        System.out.println("Aplicación: " + app.getClass().getName());
        imprimir(pantalla);

        String usuario = System.getProperty("usuario");
        if (usuario != null && !pantalla.isFinishing()) {
            ((EditText) pantalla.findViewById(R.id.etUsuario)).setText(usuario);
            ((EditText) pantalla.findViewById(R.id.etPassword)).setText(System.getProperty("dni", ""));
            pantalla.findViewById(R.id.btnLogin).performClick();
            esperar(() -> pantalla.isFinishing()
                    || pantalla.findViewById(R.id.tvMensaje).getVisibility() == View.VISIBLE);
            imprimir(pantalla);
        }
        Intent siguiente = shadowOf(pantalla).getNextStartedActivity();
        if (siguiente != null) {
            imprimir(abrir(siguiente));
        }
    }

    /** Runs the main looper, as the device would, until the condition holds; at most 10 s. */
    public static void esperar(BooleanSupplier condicion) throws InterruptedException {
        long limite = System.currentTimeMillis() + 10_000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > limite) {
                throw new AssertionError("Tiempo de espera agotado");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static Activity abrir(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    private static void imprimir(Activity actividad) {
        System.out.println("=== " + actividad.getClass().getSimpleName()
                + (actividad.isFinishing() ? " (terminada)" : "") + " ===");
        imprimir(actividad.getWindow().getDecorView());
    }

    private static void imprimir(View vista) {
        if (vista.getVisibility() != View.VISIBLE) {
            return;
        }
        if (vista instanceof TextView) {
            TextView texto = (TextView) vista;
            String hint = texto.getHint() == null ? "" : " (" + texto.getHint() + ")";
            System.out.println("[" + vista.getClass().getSimpleName() + "] " + texto.getText() + hint);
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                imprimir(((ViewGroup) vista).getChildAt(i));
            }
        }
    }
}
