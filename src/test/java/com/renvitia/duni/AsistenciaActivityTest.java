package com.renvitia.duni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import com.renvitia.duni.stubs.Arranque;
import com.renvitia.duni.stubs.ServidorApi;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 5: the attendance list against the API stand-in's rows for student 1. */
@RunWith(RobolectricTestRunner.class)
public class AsistenciaActivityTest {

    /**
     * Kept beside the activity so a test can run destroy() and watch the request threads go away.
     */
    private ActivityController<AsistenciaActivity> controlador;
    private AsistenciaActivity actividad;
    private RecyclerView lista;

    /**
     * setup() runs create, start and resume at once, so the student id has to be in the
     * preferences before buildActivity for the screen to load that student's rows.
     */
    private void abrir(int idEstudiante) throws Exception {
        ServidorApi.compartido();
        // commit() writes synchronously, so the value is already stored when the activity reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("DUNI_Prefs", Context.MODE_PRIVATE)
                .edit().putInt("id_estudiante", idEstudiante).commit();
        controlador = Robolectric.buildActivity(AsistenciaActivity.class).setup();
        actividad = controlador.get();
        lista = actividad.findViewById(R.id.rvAsistencias);
    }

    @Test
    public void semanaMuestraFilasConFechaHorasEIconoDeCadaEstado() throws Exception {
        abrir(1);
        // The screen opens on today's range, which the test expects to hold one row, before any
        // button is tapped.
        Arranque.esperar(() -> lista.getAdapter().getItemCount() == 1);
        actividad.findViewById(R.id.btnSemana).performClick();
        // The week range is expected to hold four rows. Only the first three are checked by text
        // below.
        Arranque.esperar(() -> lista.getAdapter().getItemCount() == 4);
        // The week starts 7 days before today and ends today, both formatted as hace formats them.
        assertEquals(hace(Calendar.DAY_OF_YEAR, 7), texto(R.id.tvFechaInicio));
        assertEquals(hace(Calendar.DAY_OF_YEAR, 0), texto(R.id.tvFechaFin));
        // Room for every row, as on a taller screen.
        lista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        // A RecyclerView only binds holders for rows it has laid out. Without this measure and
        // layout pass, findViewHolderForAdapterPosition in fila would return null.
        lista.layout(0, 0, 480, 2000);

        // Row 0 is today's. A missing exit time is expected to show as "Pendiente", and each state
        // gets its own icon.
        assertEquals("✅ " + hace(Calendar.DAY_OF_YEAR, 0) + " Ingreso: 07:45 AM Salida: Pendiente Asistió", fila(0));
        assertEquals("⚠️ " + hace(Calendar.DAY_OF_YEAR, 1) + " Ingreso: 08:10 AM Salida: 01:30 PM Tardanza", fila(1));
        assertEquals("❌ " + hace(Calendar.DAY_OF_YEAR, 2) + " Ingreso: Pendiente Salida: Pendiente Falta", fila(2));
    }

    @Test
    public void mesTrasSemanaYHoyEnUnaSolaCola() throws Exception {
        abrir(1);
        Arranque.esperar(() -> lista.getAdapter().getItemCount() == 1);
        assertEquals(hace(Calendar.DAY_OF_YEAR, 0), texto(R.id.tvFechaInicio));
        // Baseline count of Volley dispatcher threads after the first load, compared after more
        // taps and after destroy.
        long hilos = hilosDeVolley();

        // Two taps in a row: only the last range's rows stay.
        actividad.findViewById(R.id.btnSemana).performClick();
        // The tap comes before the week reply has been waited for, so both requests can be in
        // flight together.
        actividad.findViewById(R.id.btnMes).performClick();
        // Six rows is the month count, as opposed to the four rows of the week.
        Arranque.esperar(() -> lista.getAdapter().getItemCount() == 6);
        // The pause and idle give a late week reply time to land. If it replaced the list, the
        // count would read 4 instead of 6.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, lista.getAdapter().getItemCount());
        // Month start is one calendar month back. Calendar clamps the day, so on 31 March hace
        // gives the last day of February.
        assertEquals(hace(Calendar.MONTH, 1), texto(R.id.tvFechaInicio));

        actividad.findViewById(R.id.btnHoy).performClick();
        Arranque.esperar(() -> lista.getAdapter().getItemCount() == 1);
        // The extra taps must not have started more dispatcher threads than the first load had.
        assertTrue(hilosDeVolley() <= hilos);
        controlador.destroy();
        // Destroying the activity is expected to drop the count below the baseline, so a queue
        // bound to the screen stops with it.
        Arranque.esperar(() -> hilosDeVolley() < hilos);
    }

    private static long hilosDeVolley() {
        // Counts live threads that are NetworkDispatcher instances, which are the workers a Volley
        // RequestQueue starts.
        return Thread.getAllStackTraces().keySet().stream().filter(h -> h instanceof NetworkDispatcher).count();
    }

    @Test
    public void rangoElegidoSinRegistrosYSinEstudiante() throws Exception {
        abrir(1);
        // Months are zero-based here as in Calendar, so 0 is January.
        elegirFecha(R.id.tvFechaInicio, 2020, 0, 1);
        elegirFecha(R.id.tvFechaFin, 2020, 0, 31);
        assertEquals("01/01/2020", texto(R.id.tvFechaInicio));
        actividad.findViewById(R.id.btnFiltrar).performClick();
        // The toast is the only sign that the reply came back empty, so the wait keys on its text.
        Arranque.esperar(() -> "No hay registros en este rango de fechas".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, lista.getAdapter().getItemCount());

        // Reopening with id 0 builds a second activity. The expected toast is checked without
        // waiting, so it must appear during setup with no request made.
        abrir(0);
        assertEquals("Error: No se encontró el estudiante", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Tapping the date label opens a DatePickerDialog. updateDate sets the picker, and the
     * positive click fires the dialog's date listener just as pressing OK would, which updates the
     * label.
     */
    private void elegirFecha(int etiqueta, int anio, int mes, int dia) {
        actividad.findViewById(etiqueta).performClick();
        DatePickerDialog dialogo = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialogo.updateDate(anio, mes, dia);
        dialogo.onClick(dialogo, DialogInterface.BUTTON_POSITIVE);
    }

    private String texto(int id) {
        return ((TextView) actividad.findViewById(id)).getText().toString();
    }

    /**
     * Joins the row's icon, date, entry, exit and state texts with single spaces. Row 1 reads, for
     * example, "⚠️ <date> Ingreso: 08:10 AM Salida: 01:30 PM Tardanza". The row must have been
     * laid out first.
     */
    private String fila(int posicion) {
        View item = lista.findViewHolderForAdapterPosition(posicion).itemView;
        StringBuilder textos = new StringBuilder();
        for (int id : new int[] {R.id.tvIcono, R.id.tvFecha, R.id.tvHoraIngreso, R.id.tvHoraSalida, R.id.tvEstado}) {
            textos.append(textos.length() > 0 ? " " : "").append(((TextView) item.findViewById(id)).getText());
        }
        return textos.toString();
    }

    private static String hace(int campo, int cantidad) {
        // Uses the default time zone and locale, which match what the activity is expected to
        // show.
        Calendar fecha = Calendar.getInstance();
        fecha.add(campo, -cantidad);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(fecha.getTime());
    }
}
