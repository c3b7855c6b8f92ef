/*
 * Robolectric tests for the locations screen of building 3 ("Central") in company 1 ("Alfa").
 * Locations under "ubicaciones/1/3" must list and follow changes, and the add dialog takes its
 * next id from "config/ubicaciones/id". Cloning goes through company, building and location
 * choices, and a location's choice dialog opens consultation, capture or transfers. Capture is
 * shown only to a user with "escritura" stored at "config/usuarios/<UID>/permisos".
 */
package com.ht507.sertracenactivos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class UbicaActivityTest extends AppTest {

    /**
     * Also used by the inventory tests to open the same building.
     */
    static Intent building() {
        return new Intent().putExtra("empid", "1").putExtra("empresa", "Alfa")
                .putExtra("edificioid", "3").putExtra("edificio", "Central");
    }

    /**
     * Stores the user's permission before the screen starts; "escritura" shows the capture button
     * and "lectura" hides it.
     */
    private UbicaActivity open(String permiso) {
        put("config/usuarios/" + UID + "/permisos", permiso);
        return start(UbicaActivity.class, building());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheLocationsAndFollowsAdditions() {
        put("ubicaciones/1/3/1", map("id", "1", "ubica", "Recepción"));
        UbicaActivity activity = open("escritura");
        ListView list = activity.findViewById(R.id.lvubica);
        assertEquals("1", text(row(list, 0), R.id.tvLID));
        assertEquals("Recepción", text(row(list, 0), R.id.tvLDescrip));

        // A location added while the screen is open must be appended as a second row.
        put("ubicaciones/1/3/2", map("id", "2", "ubica", "Caja"));
        list = activity.findViewById(R.id.lvubica);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Caja", text(row(list, 1), R.id.tvLDescrip));
    }

    @Test
    public void aReturnFollowsEachChangeOnceWhateverTheIds() {
        put("ubicaciones/1/3/5", map("id", "5", "ubica", "Recepción"));
        put("ubicaciones/1/3/9", map("id", "9", "ubica", "Caja"));
        put("config/usuarios/" + UID + "/permisos", "escritura");
        ActivityController<UbicaActivity> screen = Robolectric.buildActivity(UbicaActivity.class, building()).setup();
        // After the pause and resume, a rename of 9, a removal of 5 and an addition of 12 must
        // leave exactly two rows, "Bodega" then "12", with no repeated rows.
        screen.pause().resume();
        idle();
        put("ubicaciones/1/3/9", map("id", "9", "ubica", "Bodega"));
        put("ubicaciones/1/3/5", null);
        put("ubicaciones/1/3/12", map("id", "12", "ubica", "Archivo"));
        ListView list = screen.get().findViewById(R.id.lvubica);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Bodega", text(row(list, 0), R.id.tvLDescrip));
        assertEquals("12", text(row(list, 1), R.id.tvLID));
    }

    @Test
    public void saysWhenThereAreNoLocations() {
        open("escritura");
        assertEquals("No se encontraron ubicaciones", toast());
    }

    @Test
    public void addsALocationWithTheNextIdAndRefusesAnEmptyName() {
        // Counter 7 means the dialog offers 8. An empty name gives "Obligatorio" and writes
        // nothing. After "Caja" is saved, both the record id and the counter must be 8.
        put("config/ubicaciones/id", "7");
        UbicaActivity activity = open("escritura");
        activity.findViewById(R.id.fab).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        assertEquals("8", ((TextView) add.findViewById(R.id.tvQID)).getText().toString());

        add.findViewById(R.id.btRegNew).performClick();
        idle();
        assertEquals("Obligatorio", ((EditText) add.findViewById(R.id.etQAddItem)).getError().toString());
        assertNull(get("ubicaciones/1/3"));

        ((EditText) add.findViewById(R.id.etQAddItem)).setText("Caja");
        add.findViewById(R.id.btRegNew).performClick();
        idle();
        assertEquals(map("id", "8", "ubica", "Caja"), get("ubicaciones/1/3/8"));
        assertEquals("8", get("config/ubicaciones/id"));
        assertEquals("Caja", text(row((ListView) activity.findViewById(R.id.lvubica), 0), R.id.tvLDescrip));
    }

    @Test
    public void cloneListsCompaniesBuildingsAndLocationsAndCopiesTheName() {
        // Company 2 "Beta" has one building, "Norte", which has two locations. The clone dialog
        // must preselect that company and building in its spinners and list both locations.
        // Tapping row 1 ("Bodega") copies the name into the add dialog.
        put("empresas/a", map("id", "2", "nombre", "Beta"));
        put("edificios/2/1", map("edificio", "Norte", "id", "1"));
        put("ubicaciones/2/1/1", map("id", "1", "ubica", "Archivo"));
        put("ubicaciones/2/1/2", map("id", "2", "ubica", "Bodega"));
        UbicaActivity activity = open("escritura");
        activity.findViewById(R.id.fab).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        add.findViewById(R.id.btClone).performClick();
        idle();
        Dialog clone = ShadowAlertDialog.getLatestDialog();
        assertEquals("2 - Beta", ((Spinner) clone.findViewById(R.id.spinnerCompanies)).getSelectedItem());
        assertEquals("Norte", ((Spinner) clone.findViewById(R.id.spinnerBuildings)).getSelectedItem());
        ListView locations = clone.findViewById(R.id.lvLocations);
        assertEquals(2, locations.getAdapter().getCount());
        locations.performItemClick(row(locations, 1), 1, 0);
        assertEquals("Bodega", ((EditText) add.findViewById(R.id.etQAddItem)).getText().toString());
    }

    /**
     * Taps the first location and returns the newest dialog; it is called again before each
     * button, so every check starts from a freshly opened choice dialog.
     */
    private Dialog choose(UbicaActivity activity) {
        ListView list = activity.findViewById(R.id.lvubica);
        list.performItemClick(row(list, 0), 0, 0);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theChoiceDialogOpensConsultationCaptureAndTransfers() {
        put("ubicaciones/1/3/4", map("id", "4", "ubica", "Caja"));
        UbicaActivity activity = open("escritura");
        Dialog select = choose(activity);
        assertEquals("Caja", ((TextView) select.findViewById(R.id.tvUSUbica)).getText().toString());
        assertEquals(View.VISIBLE, select.findViewById(R.id.btUSCap).getVisibility());

        // Consultation must receive the location id, its name and the building name. Capture must
        // also get Mode "Captura". Transfers must open the capture session screen with kind
        // "Transfers" and the names that make up its location line.
        select.findViewById(R.id.btUSCons).performClick();
        Intent consulta = next(activity);
        assertEquals(ConsultaActivity.class.getName(), consulta.getComponent().getClassName());
        assertEquals("4", consulta.getStringExtra("ubicaid"));
        assertEquals("Caja", consulta.getStringExtra("ubica"));
        assertEquals("Central", consulta.getStringExtra("edificio"));

        choose(activity).findViewById(R.id.btUSCap).performClick();
        Intent captura = next(activity);
        assertEquals(CapturaActivity.class.getName(), captura.getComponent().getClassName());
        assertEquals("Captura", captura.getStringExtra("Mode"));
        assertEquals("4", captura.getStringExtra("ubicaid"));

        choose(activity).findViewById(R.id.btTransfers).performClick();
        Intent transfers = next(activity);
        assertEquals(InventarioActivity.class.getName(), transfers.getComponent().getClassName());
        assertEquals("Transfers", transfers.getStringExtra("tipo"));
        assertEquals("Caja", transfers.getStringExtra("subUbiName"));
        assertEquals("Central", transfers.getStringExtra("ubiName"));

        // Back must start the buildings screen with the company id, just as the buildings screen's
        // back starts the companies screen.
        activity.onBackPressed();
        Intent back = next(activity);
        assertEquals(EdificiosActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("1", back.getStringExtra("empid"));
    }

    @Test
    public void readOnlyUsersDoNotSeeCapture() {
        put("ubicaciones/1/3/4", map("id", "4", "ubica", "Caja"));
        UbicaActivity activity = open("lectura");
        // With "lectura" the capture button must be INVISIBLE rather than GONE, so it keeps its
        // place in the layout.
        assertEquals(View.INVISIBLE, choose(activity).findViewById(R.id.btUSCap).getVisibility());

        // A user with no permission stored is read-only too, as on the details screen.
        put("config/usuarios", null);
        activity = start(UbicaActivity.class, building());
        assertEquals(View.INVISIBLE, choose(activity).findViewById(R.id.btUSCap).getVisibility());
    }
}
