/*
 * Shows one student's attendance records for a chosen date range. onCreate wires two date labels
 * that open pickers and three quick-range buttons; each quick button sets fechaInicio and
 * fechaFin, then calls cargarAsistencias. cargarAsistencias reads the student id from the shared
 * DUNI_Prefs store, POSTs the range with Volley, and parses the JSON reply into Asistencia
 * objects. Those objects go into the list that the adapter shares by reference. The adapter
 * formats each row: dates go from yyyy-MM-dd to dd/MM/yyyy, times go through formatearHora, and
 * the status picks an icon and colour. A date picked in a dialog only updates its label, so the
 * range loads only when Filtrar or a quick button is pressed.
 */
package com.renvitia.duni;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsistenciaActivity extends AppCompatActivity {

    /**
     * The endpoint can be overridden through the duni.api_url system property; otherwise the
     * built-in default is used.
     */
    private static final String API_URL = System.getProperty("duni.api_url", "https://www.colegio.example/api_app_padres.php");

    private TextView tvFechaInicio, tvFechaFin;
    private Button btnFiltrar, btnHoy, btnSemana, btnMes;
    private ProgressBar progressBar;
    private RecyclerView rvAsistencias;

    private SharedPreferences prefs;
    /**
     * This one instance is owned by the activity and handed to the adapter, so clearing or filling
     * it here changes what the RecyclerView shows once notifyDataSetChanged is called.
     */
    private List<Asistencia> listaAsistencias;
    private AsistenciaAdapter adapter;
    /**
     * Created lazily on the first load and reused afterwards, so every request shares one queue
     * and cancelAll can reach older ones.
     */
    private RequestQueue queue;

    /**
     * Range bounds are stored as yyyy-MM-dd strings, the form both sdfInput and the request
     * parameters use; they are converted only for display.
     */
    private String fechaInicio, fechaFin;

    /**
     * sdfInput handles the stored and server form and sdfDisplay the form shown to the user; the
     * same day, month and year fields come out in reverse order with slashes.
     */
    private final SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private final SimpleDateFormat sdfDisplay = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asistencia);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null only because setSupportActionBar ran just above; the up
        // arrow enabled here is handled by onSupportNavigateUp.
        getSupportActionBar().setTitle("Mi Asistencia");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Inicializar vistas
        tvFechaInicio = findViewById(R.id.tvFechaInicio);
        tvFechaFin = findViewById(R.id.tvFechaFin);
        btnFiltrar = findViewById(R.id.btnFiltrar);
        btnHoy = findViewById(R.id.btnHoy);
        btnSemana = findViewById(R.id.btnSemana);
        btnMes = findViewById(R.id.btnMes);
        progressBar = findViewById(R.id.progressBar);
        rvAsistencias = findViewById(R.id.rvAsistencias);

        // Same preferences file that MainActivity writes at login; the student id is read from it
        // again on every load, not cached.
        prefs = getSharedPreferences("DUNI_Prefs", MODE_PRIVATE);
        listaAsistencias = new ArrayList<>();
        adapter = new AsistenciaAdapter(listaAsistencias);
        rvAsistencias.setLayoutManager(new LinearLayoutManager(this));
        rvAsistencias.setAdapter(adapter);

        // Establecer fecha actual por defecto
        Calendar cal = Calendar.getInstance();
        // Both bounds start as today, so the automatic first load covers a single day.
        fechaInicio = sdfInput.format(cal.getTime());
        fechaFin = sdfInput.format(cal.getTime());
        actualizarTextosFechas();

        // Selectores de fecha
        tvFechaInicio.setOnClickListener(v -> seleccionarFecha(true));
        tvFechaFin.setOnClickListener(v -> seleccionarFecha(false));

        // Botones rápidos
        btnHoy.setOnClickListener(v -> {
            fechaInicio = sdfInput.format(Calendar.getInstance().getTime());
            fechaFin = sdfInput.format(Calendar.getInstance().getTime());
            actualizarTextosFechas();
            cargarAsistencias();
        });

        btnSemana.setOnClickListener(v -> {
            Calendar calSemana = Calendar.getInstance();
            // The start moves seven days back from now and the end stays today, both formatted
            // with sdfInput.
            calSemana.add(Calendar.DAY_OF_YEAR, -7);
            fechaInicio = sdfInput.format(calSemana.getTime());
            fechaFin = sdfInput.format(Calendar.getInstance().getTime());
            actualizarTextosFechas();
            cargarAsistencias();
        });

        // Botón del Mes
        btnMes.setOnClickListener(v -> {
            // Calendar.add on MONTH clamps the day when the earlier month is shorter, e.g. from
            // day 31 the start lands on the last day of the previous month.
            Calendar calMes = Calendar.getInstance();
            calMes.add(Calendar.MONTH, -1);  // Un mes atrás
            fechaInicio = sdfInput.format(calMes.getTime());
            fechaFin = sdfInput.format(Calendar.getInstance().getTime());
            actualizarTextosFechas();
            cargarAsistencias();
        });

        // Filtrar is the only way to load a range chosen through the date dialogs, since picking a
        // date does not reload.
        btnFiltrar.setOnClickListener(v -> cargarAsistencias());

        // Cargar automáticamente con la fecha de hoy
        cargarAsistencias();
    }

    /**
     * Opens a DatePickerDialog preset to the current value of the chosen bound. If the stored
     * string fails to parse, the calendar keeps today's date and the dialog opens there. The
     * callback writes the new string into the matching field and refreshes the labels without
     * reloading.
     */
    private void seleccionarFecha(boolean esInicio) {
        Calendar cal = Calendar.getInstance();
        try {
            if (esInicio) {
                cal.setTime(sdfInput.parse(fechaInicio));
            } else {
                cal.setTime(sdfInput.parse(fechaFin));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        DatePickerDialog picker = new DatePickerDialog(this,
                (view, year, month, dayOfMonth) -> {
                    // DatePicker months are zero-based, hence month + 1, and both parts are
                    // zero-padded so the string still parses with sdfInput, e.g. month 2 and day 7
                    // give -03-07.
                    String fecha = year + "-" + String.format("%02d", (month + 1)) + "-" +
                            String.format("%02d", dayOfMonth);
                    if (esInicio) {
                        fechaInicio = fecha;
                    } else {
                        fechaFin = fecha;
                    }
                    actualizarTextosFechas();
                },
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
        picker.show();
    }

    /**
     * Converts both stored bounds to display form. If either one fails to parse, the catch
     * overwrites both labels with the raw stored strings, so they never show a mix of formats.
     */
    private void actualizarTextosFechas() {
        try {
            tvFechaInicio.setText(sdfDisplay.format(sdfInput.parse(fechaInicio)));
            tvFechaFin.setText(sdfDisplay.format(sdfInput.parse(fechaFin)));
        } catch (ParseException e) {
            tvFechaInicio.setText(fechaInicio);
            tvFechaFin.setText(fechaFin);
        }
    }

    /**
     * Turns a server time such as 14:05:00 into 12-hour form such as 02:05 PM, with the AM/PM text
     * in the device locale. Null, empty, the literal text null and 00:00:00 all mean no time was
     * recorded and give Pendiente. Any other string that does not parse is returned unchanged.
     */
    private String formatearHora(String hora) {
        if (hora == null || hora.isEmpty() || hora.equals("00:00:00") || hora.equals("null")) {
            return "Pendiente";
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            java.util.Date date = sdf.parse(hora);
            SimpleDateFormat sdfHora = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            return sdfHora.format(date);
        } catch (ParseException e) {
            return hora;
        }
    }

    private void cargarAsistencias() {
        // 0 is the default when no login has stored an id, so it is treated as having no student
        // and nothing is requested.
        int idEstudiante = prefs.getInt("id_estudiante", 0);

        if (idEstudiante == 0) {
            Toast.makeText(this, "Error: No se encontró el estudiante", Toast.LENGTH_SHORT).show();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        // Cleared before the request so old rows disappear while the new range loads; on any
        // failure the list stays empty.
        listaAsistencias.clear();
        adapter.notifyDataSetChanged();

        if (queue == null) queue = Volley.newRequestQueue(this);
        // Only the latest range is shown, so an older request still in flight is cancelled.
        queue.cancelAll(this);

        // POST request whose form body comes from getParams below; both callbacks hide the
        // progress bar first.
        StringRequest request = new StringRequest(Request.Method.POST, API_URL,
                response -> {
                    progressBar.setVisibility(View.GONE);
                    try {
                        JSONObject json = new JSONObject(response);
                        // The reply must carry success true and a data array. Each element needs
                        // id_asistencia, fecha, hora and estado, while hora_salida is optional and
                        // defaults to empty. A missing required key throws and is shown by the
                        // catch below as a toast with the exception message.
                        if (json.getBoolean("success")) {
                            JSONArray data = json.getJSONArray("data");

                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);

                                Asistencia asistencia = new Asistencia();
                                asistencia.id = item.getInt("id_asistencia");
                                asistencia.fecha = item.getString("fecha");
                                asistencia.horaIngreso = item.getString("hora");
                                asistencia.horaSalida = item.optString("hora_salida", "");
                                asistencia.estado = item.getString("estado");

                                listaAsistencias.add(asistencia);
                            }
                            adapter.notifyDataSetChanged();

                            // An empty list after a successful parse means the server returned no
                            // rows for this range.
                            if (listaAsistencias.isEmpty()) {
                                Toast.makeText(this, "No hay registros en este rango de fechas", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(this, "Error al cargar datos", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "Error de red: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "obtener_asistencias");
                params.put("id_estudiante", String.valueOf(idEstudiante));
                params.put("fecha_inicio", fechaInicio);
                params.put("fecha_fin", fechaFin);
                return params;
            }
        };

        // This tag matches the cancelAll(this) call, so the next load can drop this request if it
        // is still pending.
        request.setTag(this);
        queue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatch threads when the screen is destroyed.
        if (queue != null) queue.stop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow just closes this screen, returning to the activity that opened it.
        finish();
        return true;
    }

    // Clase interna para los datos
    static class Asistencia {
        int id;
        /**
         * Kept in the server's yyyy-MM-dd form; conversion to display form happens when a row is
         * bound.
         */
        String fecha;
        String horaIngreso;
        /**
         * Empty when the server omits hora_salida, which the adapter shows as Pendiente.
         */
        String horaSalida;
        String estado;
    }

    // Adapter para el RecyclerView
    class AsistenciaAdapter extends RecyclerView.Adapter<AsistenciaAdapter.ViewHolder> {

        /**
         * Same instance as listaAsistencias, so getItemCount follows every change the activity
         * makes.
         */
        private List<Asistencia> asistencias;

        AsistenciaAdapter(List<Asistencia> asistencias) {
            this.asistencias = asistencias;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing false for attachToRoot lets the RecyclerView attach the row itself while the
            // parent's layout params still apply.
            View view = getLayoutInflater().inflate(R.layout.item_asistencia, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Asistencia asistencia = asistencias.get(position);

            // If the date does not match yyyy-MM-dd, the raw server text is shown instead.
            String fecha = asistencia.fecha;
            try {
                java.util.Date date = sdfInput.parse(asistencia.fecha);
                fecha = sdfDisplay.format(date);
            } catch (ParseException e) {}

            holder.tvFecha.setText(fecha);
            holder.tvHoraIngreso.setText("Ingreso: " + formatearHora(asistencia.horaIngreso));

            String horaSalida = asistencia.horaSalida;
            // Checks the same no-time cases as formatearHora, so this label reads Salida:
            // Pendiente.
            if (horaSalida == null || horaSalida.isEmpty() || horaSalida.equals("00:00:00") || horaSalida.equals("null")) {
                holder.tvHoraSalida.setText("Salida: Pendiente");
            } else {
                holder.tvHoraSalida.setText("Salida: " + formatearHora(horaSalida));
            }

            holder.tvEstado.setText(asistencia.estado);

            // Exact, case-sensitive comparison: only Asistió and Tardanza get their own icon and
            // colour, and any other status text shows the red cross.
            if (asistencia.estado.equals("Asistió")) {
                holder.tvIcono.setText("✅");
                holder.tvEstado.setTextColor(getColor(android.R.color.holo_green_dark));
            } else if (asistencia.estado.equals("Tardanza")) {
                holder.tvIcono.setText("⚠️");
                holder.tvEstado.setTextColor(getColor(android.R.color.holo_orange_dark));
            } else {
                holder.tvIcono.setText("❌");
                holder.tvEstado.setTextColor(getColor(android.R.color.holo_red_dark));
            }
        }

        @Override
        public int getItemCount() {
            return asistencias.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            /**
             * Looked up once per inflated row and reused each time the row is rebound to another
             * record.
             */
            TextView tvIcono, tvFecha, tvHoraIngreso, tvHoraSalida, tvEstado;

            ViewHolder(View itemView) {
                super(itemView);
                tvIcono = itemView.findViewById(R.id.tvIcono);
                tvFecha = itemView.findViewById(R.id.tvFecha);
                tvHoraIngreso = itemView.findViewById(R.id.tvHoraIngreso);
                tvHoraSalida = itemView.findViewById(R.id.tvHoraSalida);
                tvEstado = itemView.findViewById(R.id.tvEstado);
            }
        }
    }
}
