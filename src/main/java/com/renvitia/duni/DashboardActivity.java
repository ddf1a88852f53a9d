/*
 * Main menu shown after login. onCreate places a centred title inside the toolbar and wires eight
 * cards. Only the attendance card opens another screen; the others show a coming-soon toast. The
 * options menu offers logout, which clears the shared DUNI_Prefs store and opens MainActivity,
 * which shows the login form again once no student id is stored.
 */
package com.renvitia.duni;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

public class DashboardActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private CardView cardMiCuenta, cardMiAsistencia, cardMisCursos, cardHorario,
            cardCumpleanos, cardEnlaces, cardPagos, cardIdentificacion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Ocultar el título predeterminado
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Añadir texto centrado
        TextView tvTitle = new TextView(this);
        // A plain TextView added as a toolbar child replaces the default title, which is hidden
        // above so only one title shows.
        tvTitle.setText("COLEGIO EJEMPLO");
        tvTitle.setTextSize(20);
        tvTitle.setTextColor(getResources().getColor(android.R.color.white));
        tvTitle.setGravity(Gravity.CENTER);

        // CENTER gravity in Toolbar.LayoutParams centres this child across the toolbar instead of
        // placing it after the navigation area.
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER;
        params.topMargin = 20; // Bajar el título 20px

        toolbar.addView(tvTitle, params);

        // Kept so logout can clear the whole store.
        prefs = getSharedPreferences("DUNI_Prefs", MODE_PRIVATE);

        // Inicializar CardViews
        cardMiCuenta = findViewById(R.id.cardMiCuenta);
        cardMiAsistencia = findViewById(R.id.cardMiAsistencia);
        cardMisCursos = findViewById(R.id.cardMisCursos);
        cardHorario = findViewById(R.id.cardHorario);
        cardCumpleanos = findViewById(R.id.cardCumpleanos);
        cardEnlaces = findViewById(R.id.cardEnlaces);
        cardPagos = findViewById(R.id.cardPagos);
        cardIdentificacion = findViewById(R.id.cardIdentificacion);

        // Configurar clicks (todos muestran "Próximamente" excepto Mi Asistencia)
        cardMiCuenta.setOnClickListener(v -> mostrarMensaje("Mi Cuenta - Próximamente"));
        // The dashboard is not finished here, so Up or Back in the attendance screen returns to
        // this menu.
        cardMiAsistencia.setOnClickListener(v -> {
            Intent intent = new Intent(this, AsistenciaActivity.class);
            startActivity(intent);
        });
        cardMisCursos.setOnClickListener(v -> mostrarMensaje("Mis Cursos - Próximamente"));
        cardHorario.setOnClickListener(v -> mostrarMensaje("Horario - Próximamente"));
        cardCumpleanos.setOnClickListener(v -> mostrarMensaje("Cumpleaños - Próximamente"));
        cardEnlaces.setOnClickListener(v -> mostrarMensaje("Enlaces - Próximamente"));
        cardPagos.setOnClickListener(v -> mostrarMensaje("Cronograma de Pagos - Próximamente"));
        cardIdentificacion.setOnClickListener(v -> mostrarMensaje("Mi Identificación - Próximamente"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        // Returning true makes the inflated menu, including the logout item, visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_cerrar_sesion) {
            // clear() removes every key, including id_estudiante and datos_apoderado_registrados,
            // so MainActivity no longer redirects and shows its login form.
            prefs.edit().clear().apply();
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            // Finishing here takes the dashboard off the back stack, so Back from the login screen
            // does not reopen it.
            finish();
            return true;
        }
        // Any other item, such as a system action, falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void mostrarMensaje(String mensaje) {
        Toast.makeText(this, mensaje, Toast.LENGTH_SHORT).show();
    }
}
