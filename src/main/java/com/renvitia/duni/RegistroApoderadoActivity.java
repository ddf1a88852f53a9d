/*
 * Form where a guardian enters names, phone and relationship for the student whose data is already
 * stored in "DUNI_Prefs". Saving validates the fields and posts "registrar_apoderado". On success
 * it stores the values locally, fetches the FCM token and posts "registrar_token". Once the token
 * request finishes, or is skipped because the id is 0, or the token fetch fails, the screen moves
 * on to DashboardActivity. One Volley queue per activity serves both requests and is stopped in
 * onDestroy. The toolbar menu can log out by clearing every stored preference.
 */
package com.renvitia.duni;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegistroApoderadoActivity extends AppCompatActivity {

    private EditText etNombres, etApellidos, etTelefono;
    private AutoCompleteTextView etParentesco;
    private TextView tvMensaje, tvEstudianteInfo;
    private Button btnGuardar;
    private ProgressBar progressBar;
    private SharedPreferences prefs;
    /**
     * Created lazily by whichever request runs first and reused by the second one; it is stopped
     * when the activity is destroyed.
     */
    private RequestQueue queue;

    /**
     * These options only feed the dropdown suggestions: the AutoCompleteTextView still accepts
     * typed text, so any non-empty relationship passes validation.
     */
    private String[] opcionesParentesco = {
            "Padre", "Madre", "Tío", "Tía", "Abuelo", "Abuela",
            "Hermano", "Hermana", "Apoderado", "Otro"
    };

    private static final String TAG = "RegistroApoderado";
    private static final String API_URL = System.getProperty("duni.api_url", "https://www.colegio.example/api_app_padres.php");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro_apoderado);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Registro de Apoderado");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        tvEstudianteInfo = findViewById(R.id.tvEstudianteInfo);
        etNombres = findViewById(R.id.etNombres);
        etApellidos = findViewById(R.id.etApellidos);
        etTelefono = findViewById(R.id.etTelefono);
        etParentesco = findViewById(R.id.etParentesco);
        btnGuardar = findViewById(R.id.btnGuardar);
        tvMensaje = findViewById(R.id.tvMensaje);
        progressBar = findViewById(R.id.progressBar);

        prefs = getSharedPreferences("DUNI_Prefs", MODE_PRIVATE);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, opcionesParentesco);
        etParentesco.setAdapter(adapter);

        // Renders surnames and names on the first line and "level - grade" on the second; keys
        // that were never stored become empty strings, leaving just the separators.
        tvEstudianteInfo.setText(String.format("%s %s\n%s - %s",
                prefs.getString("apellidos_estudiante", ""),
                prefs.getString("nombres_estudiante", ""),
                prefs.getString("nivel", ""),
                prefs.getString("grado", "")));

        String nombresAp = prefs.getString("nombres_apoderado", "");
        String apellidosAp = prefs.getString("apellidos_apoderado", "");
        String telefonoAp = prefs.getString("telefono_apoderado", "");

        // Earlier data counts as present only when names are stored; surname and phone are then
        // filled in as stored, even if they are empty.
        if (!nombresAp.isEmpty()) {
            etNombres.setText(nombresAp);
            etApellidos.setText(apellidosAp);
            etTelefono.setText(telefonoAp);
        }

        btnGuardar.setOnClickListener(v -> registrarApoderado());
    }

    private void registrarApoderado() {
        String nombres = etNombres.getText().toString().trim();
        String apellidos = etApellidos.getText().toString().trim();
        String telefono = etTelefono.getText().toString().trim();
        String parentesco = etParentesco.getText().toString().trim();

        // Values are trimmed first, so input made only of spaces counts as empty.
        if (nombres.isEmpty() || apellidos.isEmpty() || telefono.isEmpty() || parentesco.isEmpty()) {
            mostrarMensaje("❌ Complete los campos obligatorios", false);
            return;
        }

        // Only the character count is checked: "98765432" (8 characters) is rejected, while any
        // 9-character value passes.
        if (telefono.length() != 9) {
            mostrarMensaje("❌ Ingrese un número válido de 9 dígitos", false);
            return;
        }

        // The button stays disabled while a request is in flight, which prevents duplicate
        // submissions; every failure path below re-enables it.
        btnGuardar.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        tvMensaje.setVisibility(View.GONE);

        // Both ids come from earlier preference writes and default to 0; they are sent as they are
        // and captured for the token step.
        int idApoderado = prefs.getInt("id_apoderado", 0);
        int idEstudiante = prefs.getInt("id_estudiante", 0);

        Log.d(TAG, "ID Apoderado desde prefs: " + idApoderado);
        Log.d(TAG, "ID Estudiante desde prefs: " + idEstudiante);

        if (queue == null) queue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, API_URL,
                response -> {
                    try {
                        Log.d(TAG, "Respuesta API: " + response);
                        JSONObject json = new JSONObject(response);
                        // On success the button stays disabled and the spinner stays visible,
                        // because the flow continues into token registration and ends by leaving
                        // the screen.
                        if (json.getBoolean("success")) {
                            // These keys are the same ones read in onCreate, so the form is
                            // pre-filled the next time it opens.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("nombres_apoderado", nombres);
                            editor.putString("apellidos_apoderado", apellidos);
                            editor.putString("telefono_apoderado", telefono);
                            editor.putString("parentesco", parentesco);
                            editor.putBoolean("datos_apoderado_registrados", true);
                            editor.apply();

                            mostrarMensaje("✅ Datos guardados", true);

                            // Registrar token FCM con el ID guardado en preferencias
                            registrarTokenFCM(idApoderado);

                        } else {
                            btnGuardar.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            // JSONObject.getString throws when "message" is absent, and that case
                            // falls into the catch below.
                            mostrarMensaje("❌ " + json.getString("message"), false);
                        }
                    } catch (Exception e) {
                        btnGuardar.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                        mostrarMensaje("❌ Error: " + e.getMessage(), false);
                        Log.e(TAG, "Error: ", e);
                    }
                },
                error -> {
                    btnGuardar.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    mostrarMensaje("❌ Error de red: " + error.getMessage(), false);
                    Log.e(TAG, "Network error: ", error);
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "registrar_apoderado");
                params.put("id_apoderado", String.valueOf(idApoderado));
                params.put("id_estudiante", String.valueOf(idEstudiante));
                params.put("nombres", nombres);
                params.put("apellidos", apellidos);
                params.put("telefono", telefono);
                params.put("parentesco", parentesco);
                return params;
            }
        };
        queue.add(request);
    }

    private void registrarTokenFCM(int idApoderado) {
        Log.d(TAG, "=== REGISTRANDO TOKEN ===");
        Log.d(TAG, "ID Apoderado: " + idApoderado);

        // With id 0 nothing is sent; the user is told and still taken to the dashboard, so the
        // screen never stays stuck in the loading state.
        if (idApoderado == 0) {
            Log.e(TAG, "ERROR: ID Apoderado es 0");
            Toast.makeText(this, "ERROR: ID Apoderado es 0", Toast.LENGTH_LONG).show();
            irAlDashboard();
            return;
        }

        // Storing the id here lets MyFirebaseMessagingService register any later token refresh by
        // itself, because it skips registration when it reads 0.
        prefs.edit().putInt("id_apoderado", idApoderado).apply();

        // getToken runs asynchronously, and the listener is delivered on the main thread, which is
        // why it can show Toasts directly.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                String token = task.getResult();
                Log.d(TAG, "✅ Token obtenido: " + token);
                Toast.makeText(this, "Token: " + token, Toast.LENGTH_LONG).show();
                enviarTokenAlServidor(idApoderado, token);
            } else {
                Log.e(TAG, "❌ Error al obtener token", task.getException());
                Toast.makeText(this, "Error Firebase: " + (task.getException() != null ? task.getException().getMessage() : "null"), Toast.LENGTH_LONG).show();
                irAlDashboard();
            }
        });
    }

    /**
     * Both the success and error handlers navigate to the dashboard, so a failed token
     * registration does not block the user. The fields differ from the service version, which
     * sends "modelo_dispositivo" and "sistema_operativo" instead of "modelo".
     */
    private void enviarTokenAlServidor(int idApoderado, String token) {
        Log.d(TAG, "Enviando token al servidor...");
        if (queue == null) queue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, API_URL,
                response -> {
                    Log.d(TAG, "✅ Token registrado en servidor: " + response);
                    Toast.makeText(this, "Token registrado", Toast.LENGTH_SHORT).show();
                    irAlDashboard();
                },
                error -> {
                    Log.e(TAG, "❌ Error al registrar token: " + error.getMessage());
                    Toast.makeText(this, "Error al registrar token: " + error.getMessage(), Toast.LENGTH_LONG).show();
                    irAlDashboard();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "registrar_token");
                params.put("id_apoderado", String.valueOf(idApoderado));
                params.put("token_fcm", token);
                params.put("modelo", "Android");
                return params;
            }
        };
        queue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatcher threads, so requests still pending are not
        // processed after the activity is gone.
        if (queue != null) queue.stop();
    }

    /**
     * finish() removes this form from the back stack, so pressing back on the dashboard does not
     * return here.
     */
    private void irAlDashboard() {
        Intent intent = new Intent(this, DashboardActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Reuses the dashboard menu; an inflation error is only logged, and returning true still lets
     * the menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        } catch (Exception e) {
            Log.e(TAG, "Error inflando menú: " + e.getMessage());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; it simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_cerrar_sesion) {
            // clear() removes every key in "DUNI_Prefs", including the ids, the stored guardian
            // data and "fcm_token", before returning to MainActivity.
            prefs.edit().clear().apply();
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void mostrarMensaje(String mensaje, boolean esExito) {
        tvMensaje.setText(mensaje);
        tvMensaje.setVisibility(View.VISIBLE);
        tvMensaje.setTextColor(getColor(esExito ? android.R.color.holo_green_dark : android.R.color.holo_red_dark));
        // Each call schedules its own hide 3000 ms later on the message view.
        tvMensaje.postDelayed(() -> tvMensaje.setVisibility(View.GONE), 3000);
    }
}
