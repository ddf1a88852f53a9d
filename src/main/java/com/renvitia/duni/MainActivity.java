/*
 * Login screen and entry router. onCreate checks the DUNI_Prefs store first: if a student id is
 * saved, it goes straight to the dashboard or to guardian registration, depending on
 * datos_apoderado_registrados. Otherwise realizarLogin POSTs the user name and DNI with Volley. A
 * successful reply's apoderado and estudiante objects are written to the preferences that the
 * other screens read, the FCM token is sent for the guardian, and the same two-way routing
 * follows. Every navigation finishes this activity so it does not stay underneath.
 */
package com.renvitia.duni;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * The endpoint can be overridden through the duni.api_url system property, the same way as in
     * the attendance screen.
     */
    private static final String API_URL = System.getProperty("duni.api_url", "https://www.colegio.example/api_app_padres.php");

    private EditText etUsuario, etPassword;
    private Button btnLogin;
    private TextView tvMensaje;
    private ProgressBar progressBar;
    private SharedPreferences prefs;
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_main);

            // Inicializar vistas
            etUsuario = findViewById(R.id.etUsuario);
            etPassword = findViewById(R.id.etPassword);
            btnLogin = findViewById(R.id.btnLogin);
            tvMensaje = findViewById(R.id.tvMensaje);
            progressBar = findViewById(R.id.progressBar);

            prefs = getSharedPreferences("DUNI_Prefs", MODE_PRIVATE);

            // Verificar si ya está logueado
            int idEstudiante = prefs.getInt("id_estudiante", 0);
            // Absent means false, which sends an already logged-in user to the registration
            // screen.
            boolean datosRegistrados = prefs.getBoolean("datos_apoderado_registrados", false);

            // A non-zero id means an earlier login saved data; return skips wiring the button
            // because this activity is already finishing.
            if (idEstudiante != 0) {
                if (datosRegistrados) {
                    irAlDashboard();
                } else {
                    irARegistroApoderado();
                }
                return; // Salir si ya está logueado
            }

            // Configurar botón de login
            btnLogin.setOnClickListener(v -> realizarLogin());

        } catch (Exception e) {
            Log.e(TAG, "Error fatal en onCreate: " + e.getMessage());
        }
    }

    private void realizarLogin() {
        String usuario = etUsuario.getText().toString().trim();
        String dni = etPassword.getText().toString().trim();

        // Both fields are trimmed first, so input of only spaces counts as empty and no request is
        // sent.
        if (usuario.isEmpty() || dni.isEmpty()) {
            mostrarMensaje("❌ Complete todos los campos", false);
            return;
        }

        // Disabled while the request runs so it cannot be submitted twice; both the success and
        // the error callbacks enable it again.
        btnLogin.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        if (queue == null) queue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, API_URL,
                response -> {
                    // Re-enabled before parsing so the user can retry whatever the outcome.
                    btnLogin.setEnabled(true);
                    progressBar.setVisibility(View.GONE);

                    try {
                        Log.d(TAG, "Respuesta servidor: " + response);
                        JSONObject json = new JSONObject(response);

                        // getBoolean throws if success is missing, which ends in the catch below
                        // with the generic processing message.
                        boolean success = json.getBoolean("success");

                        if (success) {
                            // DENTRO DE "data" vienen los objetos
                            JSONObject data = json.getJSONObject("data");
                            JSONObject apoderado = data.getJSONObject("apoderado");
                            JSONObject estudiante = data.getJSONObject("estudiante");

                            // Required values use getInt and getString, so one missing key aborts
                            // the login; apply() runs only after every put, so nothing is saved in
                            // that case. nombre_aula is optional and defaults to Sin asignar.
                            int idApoderado = apoderado.getInt("id_apoderado");

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("id_estudiante", estudiante.getInt("id_estudiante"));
                            editor.putInt("id_apoderado", idApoderado);
                            editor.putString("nombres_estudiante", estudiante.getString("nombres"));
                            editor.putString("apellidos_estudiante", estudiante.getString("apellidos"));
                            editor.putString("grado", estudiante.getString("nombre_grado"));
                            editor.putString("nivel", estudiante.getString("nombre_nivel"));
                            editor.putString("aula", estudiante.optString("nombre_aula", "Sin asignar"));

                            // Missing tiene_datos_completos counts as false, which routes to
                            // RegistroApoderadoActivity now and on later launches.
                            boolean tieneDatos = apoderado.optBoolean("tiene_datos_completos", false);
                            editor.putBoolean("datos_apoderado_registrados", tieneDatos);
                            editor.apply();

                            // The token is fetched asynchronously, so the navigation below does
                            // not wait for it.
                            registrarTokenFCM(idApoderado);

                            if (tieneDatos) {
                                irAlDashboard();
                            } else {
                                irARegistroApoderado();
                            }
                        } else {
                            // When success is false, the server's message is shown; if message is
                            // missing, the throw leads to the generic error instead.
                            mostrarMensaje("❌ " + json.getString("message"), false);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error JSON: " + e.getMessage());
                        mostrarMensaje("❌ Error al procesar respuesta", false);
                    }
                },
                error -> {
                    btnLogin.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    Log.e(TAG, "Error Volley: " + error.toString());
                    mostrarMensaje("❌ Error de conexión con el servidor", false);
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "login_estudiante");
                params.put("usuario", usuario);
                // The DNI typed into the password field is sent as the dni parameter.
                params.put("dni", dni);
                return params;
            }
        };
        queue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (queue != null) queue.stop();
    }

    /**
     * Fetches the device's FCM token and passes it with the guardian id to
     * MyFirebaseMessagingService.enviarTokenAlServidor; a failed or null result is dropped. The
     * try catches FirebaseMessaging.getInstance throwing when Firebase was not initialised in
     * MyApplication.
     */
    private void registrarTokenFCM(int idApoderado) {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    MyFirebaseMessagingService.enviarTokenAlServidor(idApoderado, task.getResult());
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Firebase no inicializado correctamente: " + e.getMessage());
        }
    }

    /**
     * Finishing removes the login screen from the back stack, so Back from the next screen does
     * not return here.
     */
    private void irAlDashboard() {
        startActivity(new Intent(this, DashboardActivity.class));
        finish();
    }

    private void irARegistroApoderado() {
        startActivity(new Intent(this, RegistroApoderadoActivity.class));
        finish();
    }

    /**
     * esExito picks green or red text; every call in this activity passes false.
     */
    private void mostrarMensaje(String mensaje, boolean esExito) {
        tvMensaje.setText(mensaje);
        tvMensaje.setVisibility(View.VISIBLE);
        tvMensaje.setTextColor(getColor(esExito ? android.R.color.holo_green_dark : android.R.color.holo_red_dark));
    }
}
