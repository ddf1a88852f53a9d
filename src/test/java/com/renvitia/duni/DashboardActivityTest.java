/*
 * Builds the dashboard with a logged-in session and guardian data marked as registered, then
 * checks in one pass: the toolbar's school title, the logout menu entry, that all eight cards are
 * shown, that one card opens attendance, that the payments card shows a placeholder toast, and
 * that logout empties the preferences and returns to the login screen.
 */
package com.renvitia.duni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Job 4: the dashboard's cards and its logout. */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Test
    public void tarjetasYCerrarSesion() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("DUNI_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putInt("id_estudiante", 1).putBoolean("datos_apoderado_registrados", true).commit();
        DashboardActivity actividad = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        Toolbar toolbar = actividad.findViewById(R.id.toolbar);
        ArrayList<View> titulo = new ArrayList<>();
        // findViewsWithText matches TextViews whose text contains the string, ignoring case. The
        // assertion asks for exactly one.
        toolbar.findViewsWithText(titulo, "COLEGIO EJEMPLO", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, titulo.size());
        assertNotNull(toolbar.getMenu().findItem(R.id.action_cerrar_sesion));
        for (int tarjeta : new int[] {R.id.cardMiCuenta, R.id.cardMiAsistencia, R.id.cardMisCursos,
                R.id.cardHorario, R.id.cardCumpleanos, R.id.cardEnlaces, R.id.cardPagos, R.id.cardIdentificacion}) {
            // isShown is true only when the card and every ancestor are visible inside an attached
            // window.
            assertTrue(actividad.findViewById(tarjeta).isShown());
        }

        actividad.findViewById(R.id.cardMiAsistencia).performClick();
        // getNextStartedActivity removes the intent it returns, so the check after logout sees
        // only the intent started later.
        assertEquals(AsistenciaActivity.class.getName(),
                shadowOf(actividad).getNextStartedActivity().getComponent().getClassName());

        actividad.findViewById(R.id.cardPagos).performClick();
        assertEquals("Cronograma de Pagos - Próximamente", ShadowToast.getTextOfLatestToast());

        assertTrue(actividad.onOptionsItemSelected(new RoboMenuItem(R.id.action_cerrar_sesion)));
        // Logout is expected to remove every key, not only the session ids.
        assertTrue(prefs.getAll().isEmpty());
        assertTrue(actividad.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(actividad).getNextStartedActivity().getComponent().getClassName());
    }
}
