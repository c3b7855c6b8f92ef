/*
 * Robolectric tests for inventory sessions. From a location's choice dialog they open the
 * building's inventory list, then filter it and create heads in it, and they drive the capture
 * screen. That screen takes a code from the scan screen, looks it up under "datos/1/global" and
 * registers it. Heads sit at "datos/<kind>/general/head/<id>" and captures at
 * "datos/<kind>/general/data/<id>/<code>", where kind is "inventario", "descarte" or "transfers".
 * Further tests cover the live list of latest captures, the copy into a disposal session and
 * transfers, which have no head.
 */
package com.ht507.sertracenactivos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class InventarioActivityTest extends AppTest {

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Builds an inventory head with a fixed period, status "Nuevo", creator and creation date.
     * Only id, description and store vary, and the store is what decides which building lists the
     * head.
     */
    private static Map<String, Object> head(String id, String description, String store) {
        return map("ID", id, "Description", description, "Period", "2026", "Store", store, "Status", "Nuevo",
                "CreatedBy", "jefe@example.com", "DateCreated", "2026-01-02 08:00:00");
    }

    /**
     * Reaches the inventory dialog as a user would: tap the first location, then the inventory
     * button in the choice dialog. It runs idle before taking the newest dialog.
     */
    private Dialog inventoryDialog(UbicaActivity activity) {
        ListView list = activity.findViewById(R.id.lvubica);
        list.performItemClick(row(list, 0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btInventory).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Gives the signed-in user write permission and one location "Caja" (id 4) under company 1,
     * building 3. It then opens the locations screen for building "Central", which a newly created
     * head must carry as its store.
     */
    private UbicaActivity location() {
        put("config/usuarios/" + UID + "/permisos", "escritura");
        put("ubicaciones/1/3/4", map("id", "4", "ubica", "Caja"));
        return start(UbicaActivity.class, UbicaActivityTest.building());
    }

    @Test
    public void listsFiltersAndOpensTheBuildingsInventories() {
        // Two heads belong to "Central" and one to "Norte". Only two rows are expected, so heads
        // are filtered by the building name in Store.
        put("datos/inventario/general/head/H1", head("H1", "ANUAL", "Central"));
        put("datos/inventario/general/head/H2", head("H2", "MENSUAL", "Central"));
        put("datos/inventario/general/head/H3", head("H3", "OTRO", "Norte"));
        UbicaActivity activity = location();
        Dialog dialog = inventoryDialog(activity);
        ListView list = dialog.findViewById(R.id.lvInventory);
        assertEquals(2, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("ANUAL", text(first, R.id.tvDescription));
        assertEquals("jefe@example.com", text(first, R.id.tvCreatedBy));

        ((EditText) dialog.findViewById(R.id.etFilter)).setText("mens");
        list = dialog.findViewById(R.id.lvInventory);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("MENSUAL", text(row(list, 0), R.id.tvDescription));

        ((EditText) dialog.findViewById(R.id.etFilter)).setText("");
        list = dialog.findViewById(R.id.lvInventory);
        list.performItemClick(row(list, 0), 0, 0);
        Intent intent = next(activity);
        assertEquals(InventarioActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Inventario", intent.getStringExtra("tipo"));
        assertEquals("H1", intent.getStringExtra("ID"));
        assertEquals("ANUAL", intent.getStringExtra("name"));
    }

    @Test
    public void createsAnInventoryOnlyWithDescriptionAndPeriod() {
        UbicaActivity activity = location();
        Dialog dialog = inventoryDialog(activity);
        // No heads exist yet, so the list starts with zero rows.
        assertEquals(0, ((ListView) dialog.findViewById(R.id.lvInventory)).getCount());
        dialog.findViewById(R.id.fabAdd).performClick();
        Dialog create = null;
        // The create dialog is found among every shown dialog by its create button, rather than
        // taken as the latest dialog.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.findViewById(R.id.btCreate) != null) create = shown;
        }
        ((EditText) create.findViewById(R.id.etDescription)).setText("cierre");
        // A description without a period must flag the period field "Obligatorio" and write no
        // head at all.
        create.findViewById(R.id.btCreate).performClick();
        idle();
        assertEquals("Obligatorio", ((EditText) create.findViewById(R.id.etPeriod)).getError().toString());
        assertNull(get("datos/inventario/general/head"));

        ((EditText) create.findViewById(R.id.etPeriod)).setText("2026");
        create.findViewById(R.id.btCreate).performClick();
        idle();
        // The head key is generated, so it is read back as the first entry. The description
        // "cierre" must be stored upper-cased as "CIERRE", with status "Nuevo", store "Central"
        // and the signed-in user as creator.
        Map<?, ?> heads = (Map<?, ?>) get("datos/inventario/general/head");
        Map<?, ?> head = (Map<?, ?>) heads.values().iterator().next();
        assertEquals("CIERRE", head.get("Description"));
        assertEquals("Nuevo", head.get("Status"));
        assertEquals("Central", head.get("Store"));
        assertEquals(USER, head.get("CreatedBy"));
        // The newest dialog's list must now show the one new head, with its generated key in the
        // ID column.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lvInventory);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(heads.keySet().iterator().next(), text(row(list, 0), R.id.tvID));
    }

    @Test
    public void theScanScreenReturnsATypedCodeAndNothingWhenEmpty() {
        CodigoActivity scan = start(CodigoActivity.class, new Intent());
        EditText code = scan.findViewById(R.id.etCodigo);
        // Done on an empty field must keep the scan screen open. With "100" typed, Done must
        // finish it with RESULT_OK and the code in the "Codigo" extra.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(scan.isFinishing());

        code.setText("100");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("100", shadowOf(scan).getResultIntent().getStringExtra("Codigo"));
    }

    /**
     * Stores asset 100 in company 1's global catalogue, already placed at "Alfa - Norte - Sala",
     * then opens a capture session of the given kind and id.
     */
    private InventarioActivity session(String tipo, String id) {
        put("datos/1/global/100", map("codigo", "100", "marca", "Dell", "modelo", "7400", "descripcion", "Laptop",
                "rubro", "Equipo", "estado", "Bueno", "fechaCaptura", "2025-05-05 10:00:00", "ubicacion", "Alfa - Norte - Sala"));
        return start(InventarioActivity.class, sessionIntent(tipo, id));
    }

    /**
     * The session extras give company "Alfa" (id 1), building "Central" and location "Caja". The
     * header is expected to join them as "Alfa - Central - Caja".
     */
    private static Intent sessionIntent(String tipo, String id) {
        return new Intent().putExtra("empresa", "Alfa").putExtra("empid", "1").putExtra("subUbiName", "Caja")
                .putExtra("ubiName", "Central").putExtra("tipo", tipo).putExtra("name", "ANUAL").putExtra("ID", id);
    }

    /**
     * Taps the barcode icon and checks that it asks the scan screen for a result. It then returns
     * the given code as that result and runs idle so the lookup completes before the caller
     * asserts.
     */
    private static void scan(InventarioActivity activity, String code) {
        activity.findViewById(R.id.ivCapBarra).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CodigoActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("Codigo", code));
        idle();
    }

    @Test
    public void registersAScannedAssetInTheInventory() {
        put("datos/inventario/general/head/H1", head("H1", "ANUAL", "Central"));
        // Capture 050 already exists, so after 100 is registered the latest list must hold two
        // rows.
        put("datos/inventario/general/data/H1/050", map("codigo", "050", "fechaCaptura", "2020-01-01 00:00:00"));
        InventarioActivity activity = session("Inventario", "H1");
        assertEquals("Inventario: ANUAL", activity.getTitle().toString());
        assertEquals("Alfa - Central - Caja", text(activity.getWindow().getDecorView(), R.id.tvCurrentLocation));
        assertEquals("jefe@example.com", text(activity.getWindow().getDecorView(), R.id.tvCreadoPor));

        // Unknown code 999 must give the not-found toast and leave the register button disabled.
        scan(activity, "999");
        assertEquals("Este código no existe, verifique", toast());
        assertFalse(activity.findViewById(R.id.btRegistrar).isEnabled());

        scan(activity, "100");
        View screen = activity.getWindow().getDecorView();
        assertEquals("Dell", text(screen, R.id.tvMarca));
        assertEquals("Equipo", text(screen, R.id.tvTipo));
        assertEquals("Alfa - Norte - Sala", text(screen, R.id.tvUbica));
        // The catalogue record has no sub-location field, so "NA" is expected here.
        assertEquals("NA", text(screen, R.id.tvSubUbica));
        activity.findViewById(R.id.btRegistrar).performClick();
        idle();

        // Registering must write the capture under H1 keyed by code, with sub-location "Caja" and
        // the signed-in user. The head must turn "En progreso", and its LastCapture must equal the
        // capture's own fechaCaptura. The form then clears and 100 tops the latest list.
        Map<?, ?> capture = (Map<?, ?>) get("datos/inventario/general/data/H1/100");
        assertEquals("Caja", capture.get("subUbiActual"));
        assertEquals(USER, capture.get("capturadoPor"));
        assertEquals("En progreso", get("datos/inventario/general/head/H1/Status"));
        assertEquals(capture.get("fechaCaptura"), get("datos/inventario/general/head/H1/LastCapture"));
        assertEquals("", text(screen, R.id.tvMarca));
        ListView latest = activity.findViewById(R.id.lvLatest);
        assertEquals(2, latest.getAdapter().getCount());
        assertEquals("100", text(row(latest, 0), R.id.tvConID));

        // The same code scanned again in this session must be refused with a toast naming the
        // sub-location where it was captured.
        scan(activity, "100");
        assertEquals("Este código ya fue capturado en la Sub-ubicación: Caja", toast());
        assertFalse(activity.findViewById(R.id.btRegistrar).isEnabled());
    }

    @Test
    public void theLatestListTakesCapturesFromElsewhereOnceAndStopsWhenLeft() {
        put("datos/inventario/general/head/H1", head("H1", "ANUAL", "Central"));
        put("datos/inventario/general/data/H1/050", map("codigo", "050", "fechaCaptura", "2020-01-01 00:00:00"));
        ActivityController<InventarioActivity> screen = Robolectric.buildActivity(InventarioActivity.class, sessionIntent("Inventario", "H1")).setup();
        idle();
        // These captures go straight through the Firebase client, not through the screen. Each
        // must reach the list once: 050, 060 and 070 give three rows, with the newest date, 070,
        // first.
        FirebaseDatabase.getInstance().getReference("datos/inventario/general/data/H1/060")
                .setValue(map("codigo", "060", "fechaCaptura", "2020-01-02 00:00:00"));
        FirebaseDatabase.getInstance().getReference("datos/inventario/general/data/H1/070")
                .setValue(map("codigo", "070", "fechaCaptura", "2020-01-03 00:00:00"));
        idle();
        ListView latest = screen.get().findViewById(R.id.lvLatest);
        assertEquals(3, latest.getAdapter().getCount());
        assertEquals("070", text(row(latest, 0), R.id.tvConID));

        // After pause, stop and destroy, a later capture must leave the count at three, so the
        // list is expected to stop following changes once the screen is gone.
        screen.pause().stop().destroy();
        put("datos/inventario/general/data/H1/080", map("codigo", "080", "fechaCaptura", "2020-01-04 00:00:00"));
        assertEquals(3, latest.getAdapter().getCount());
    }

    @Test
    public void aTickedDisposalCopiesTheCaptureToTheDisposalSession() {
        put("datos/inventario/general/head/H1", head("H1", "ANUAL", "Central"));
        // A disposal head with the same id H1 must make the disposal box visible. When it is
        // ticked, registering also copies the asset to "datos/descarte/general/data/H1/100" and
        // sets that head's Estado, not Status, to "En progreso".
        put("datos/descarte/general/head/H1", map("Estado", "Nuevo"));
        InventarioActivity activity = session("Inventario", "H1");
        CheckBox descarte = activity.findViewById(R.id.cbDescarte);
        assertEquals(View.VISIBLE, descarte.getVisibility());
        scan(activity, "100");
        descarte.setChecked(true);
        activity.findViewById(R.id.btRegistrar).performClick();
        idle();
        assertEquals("Laptop", get("datos/descarte/general/data/H1/100/descripcion"));
        assertEquals("En progreso", get("datos/descarte/general/head/H1/Estado"));
    }

    @Test
    public void transfersRegisterWithoutAHead() {
        // Asset 100 already sits in transfers session 0 at "Otra". Unlike an inventory, the
        // register button must stay enabled, and registering moves it to "Caja" without creating
        // any head.
        put("datos/transfers/general/data/0/100", map("codigo", "100", "subUbiActual", "Otra", "fechaCaptura", "2020-01-01 00:00:00"));
        InventarioActivity activity = session("Transfers", "0");
        scan(activity, "100");
        assertTrue(activity.findViewById(R.id.btRegistrar).isEnabled());
        activity.findViewById(R.id.btRegistrar).performClick();
        idle();
        assertEquals("Caja", get("datos/transfers/general/data/0/100/subUbiActual"));
        assertNull(get("datos/transfers/general/head"));
    }
}
