package com.renvitia.duni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.renvitia.duni.stubs.Arranque;
import com.renvitia.duni.stubs.ServidorApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Job 3: guardian registration against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistroApoderadoActivityTest {

    @Test
    public void registraAlApoderadoYAbreElDashboard() throws Exception {
        ServidorApi api = ServidorApi.compartido();
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("DUNI_Prefs", Context.MODE_PRIVATE);
        // These are the keys the screen is expected to read for the student header and the initial
        // values of the form.
        prefs.edit().putInt("id_estudiante", 1).putInt("id_apoderado", 1)
                .putString("nombres_estudiante", "Lucía").putString("apellidos_estudiante", "Quispe Rojas")
                .putString("nivel", "Primaria").putString("grado", "3er Grado")
                .putString("nombres_apoderado", "Rosa").putString("apellidos_apoderado", "Rojas Díaz")
                .putString("telefono_apoderado", "987654321").commit();
        RegistroApoderadoActivity actividad = Robolectric.buildActivity(RegistroApoderadoActivity.class)
                .setup().get();

        // The header is expected as surnames, then names, a newline, then level and grade joined
        // by " - ".
        assertEquals("Quispe Rojas Lucía\nPrimaria - 3er Grado",
                ((TextView) actividad.findViewById(R.id.tvEstudianteInfo)).getText().toString());
        assertEquals("Rosa", ((EditText) actividad.findViewById(R.id.etNombres)).getText().toString());

        EditText telefono = actividad.findViewById(R.id.etTelefono);
        // Eight digits fail the nine-digit check. The message is read at once, so this check runs
        // on the device before any request.
        telefono.setText("98765432");
        ((EditText) actividad.findViewById(R.id.etParentesco)).setText("Tía");
        actividad.findViewById(R.id.btnGuardar).performClick();
        assertEquals("❌ Ingrese un número válido de 9 dígitos",
                ((TextView) actividad.findViewById(R.id.tvMensaje)).getText().toString());

        telefono.setText("912345678");
        actividad.findViewById(R.id.btnGuardar).performClick();
        Arranque.esperar(actividad::isFinishing);

        JSONObject apoderado = api.apoderado(1);
        assertEquals("912345678", apoderado.getString("telefono"));
        assertEquals("Tía", apoderado.getString("parentesco"));
        assertEquals("912345678", prefs.getString("telefono_apoderado", null));
        assertTrue(prefs.getBoolean("datos_apoderado_registrados", false));
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(actividad).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void muestraElRechazoDelServidorYCierraSesion() throws Exception {
        ServidorApi.compartido();
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("DUNI_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putInt("id_estudiante", 1).putInt("id_apoderado", 99).commit();
        RegistroApoderadoActivity actividad = Robolectric.buildActivity(RegistroApoderadoActivity.class)
                .setup().get();
        // All four fields are filled with values that pass local checks, so the request is sent.
        for (int campo : new int[] {R.id.etNombres, R.id.etApellidos, R.id.etParentesco}) {
            ((EditText) actividad.findViewById(campo)).setText("Pérez");
        }
        ((EditText) actividad.findViewById(R.id.etTelefono)).setText("912345678");
        actividad.findViewById(R.id.btnGuardar).performClick();
        TextView mensaje = actividad.findViewById(R.id.tvMensaje);
        // The button is re-enabled only after the reply is handled, so this waits for the
        // rejection to be shown.
        Arranque.esperar(() -> actividad.findViewById(R.id.btnGuardar).isEnabled());

        assertEquals("❌ Apoderado no encontrado", mensaje.getText().toString());
        assertFalse(prefs.getBoolean("datos_apoderado_registrados", false));

        // Logout is also offered here, and it must empty the preferences and return to
        // MainActivity.
        assertTrue(actividad.onOptionsItemSelected(new RoboMenuItem(R.id.action_cerrar_sesion)));
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(MainActivity.class.getName(),
                shadowOf(actividad).getNextStartedActivity().getComponent().getClassName());
    }
}
