package com.renvitia.duni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.renvitia.duni.stubs.Arranque;
import com.renvitia.duni.stubs.ServidorApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 and 2: the app's start and the login against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        ServidorApi.compartido();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DUNI_Prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void sinSesionMuestraElFormulario() {
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Robolectric builds the application class named in the manifest, so this checks that the
        // manifest names MyApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // "[DEFAULT]" is FirebaseApp's name for its default app, so startup must have initialized
        // Firebase.
        assertEquals("[DEFAULT]", FirebaseApp.getInstance().getName());
        assertEquals(View.VISIBLE, actividad.findViewById(R.id.etUsuario).getVisibility());
        assertEquals(View.VISIBLE, actividad.findViewById(R.id.btnLogin).getVisibility());
        assertFalse(actividad.isFinishing());
        assertNull(shadowOf(actividad).getNextStartedActivity());
    }

    @Test
    public void unaSesionGuardadaVaAlDashboardOAlRegistro() {
        // Sets the same keys that a successful login writes.
        prefs.edit().putInt("id_estudiante", 1).putBoolean("datos_apoderado_registrados", true).commit();
        assertEquals(DashboardActivity.class.getName(), siguienteAlAbrir());

        // Only the flag changes, so the id 1 written above still counts as a session.
        prefs.edit().putBoolean("datos_apoderado_registrados", false).commit();
        assertEquals(RegistroApoderadoActivity.class.getName(), siguienteAlAbrir());
    }

    /**
     * Builds a new activity on each call. With a saved session it must finish during setup and
     * have started the returned class.
     */
    private String siguienteAlAbrir() {
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(actividad.isFinishing());
        return shadowOf(actividad).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void loginGuardaLaSesionYAbreElDashboard() throws Exception {
        MainActivity actividad = ingresar("lquispe", "71234567");
        // The reply comes back asynchronously, and finishing is the activity's last step once the
        // session is saved.
        Arranque.esperar(actividad::isFinishing);

        assertEquals(1, prefs.getInt("id_estudiante", 0));
        assertEquals(1, prefs.getInt("id_apoderado", 0));
        assertEquals("Lucía", prefs.getString("nombres_estudiante", null));
        assertEquals("3A", prefs.getString("aula", null));
        assertTrue(prefs.getBoolean("datos_apoderado_registrados", false));
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(actividad).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginConApoderadoIncompletoVaAlRegistro() throws Exception {
        MainActivity actividad = ingresar("mhuaman", "72345678");
        Arranque.esperar(actividad::isFinishing);

        assertFalse(prefs.getBoolean("datos_apoderado_registrados", true));
        assertEquals("Sin asignar", prefs.getString("aula", null));
        assertEquals(RegistroApoderadoActivity.class.getName(),
                shadowOf(actividad).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginMuestraLosErrores() throws Exception {
        // An empty DNI is checked on the device, so the message is read with no wait.
        MainActivity actividad = ingresar("lquispe", "");
        TextView mensaje = actividad.findViewById(R.id.tvMensaje);
        assertEquals("❌ Complete todos los campos", mensaje.getText().toString());

        ((EditText) actividad.findViewById(R.id.etPassword)).setText("00000000");
        actividad.findViewById(R.id.btnLogin).performClick();
        Arranque.esperar(() -> mensaje.getText().toString().contains("incorrectos"));

        assertEquals("❌ Usuario o DNI incorrectos", mensaje.getText().toString());
        // After a failed attempt the button must be usable again and nothing must be saved.
        assertTrue(actividad.findViewById(R.id.btnLogin).isEnabled());
        assertFalse(actividad.isFinishing());
        assertEquals(0, prefs.getInt("id_estudiante", 0));
    }

    /**
     * Fills both fields and taps login without waiting. The caller decides what to wait for.
     */
    private static MainActivity ingresar(String usuario, String dni) {
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) actividad.findViewById(R.id.etUsuario)).setText(usuario);
        ((EditText) actividad.findViewById(R.id.etPassword)).setText(dni);
        actividad.findViewById(R.id.btnLogin).performClick();
        return actividad;
    }
}
