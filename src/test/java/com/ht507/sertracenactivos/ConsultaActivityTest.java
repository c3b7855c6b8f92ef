/*
 * Tests ConsultaActivity's asset lists for one location against a seeded database. The seed holds
 * assets at this location owned by the test user and by another user, one of the user's at another
 * location, and one only in the per-location node. Each button or menu filter therefore gives a
 * different code list. The tests cover the default list and its fallback to the per-location node,
 * the buttons that need Yes in a confirmation dialog, the code filter, the tap that opens details,
 * and the back path.
 */
package com.ht507.sertracenactivos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConsultaActivityTest extends AppTest {
    /**
     * The label capturar builds from location()'s extras, so fixtures stored with it count as
     * being at this location.
     */
    static final String HERE = "Alfa - Central - Caja";

    /**
     * Adds location Caja with id 4 to the building extras; the datos/1 paths show the company id
     * is 1, and the back test shows the building id is 3.
     */
    static Intent location() {
        return UbicaActivityTest.building().putExtra("ubica", "Caja").putExtra("ubicaid", "4");
    }

    /**
     * A minimal asset record. zcap "0" and zattt 0 are the values DetallesActivityTest shows as
     * SIN CAMBIOS and NO, and the fixed date lets a row's date be compared.
     */
    static Map<String, Object> asset(String code, String ubicacion, String usuario) {
        return map("codigo", code, "ubicacion", ubicacion, "usuario", usuario, "fechaCaptura", "2026-03-01 09:00:00",
                "rubro", "Equipo", "marca", "Dell", "zcap", "0", "zattt", 0);
    }

    /**
     * 100 is the user's asset here and 101 another user's here. Key 200 holds code A200 at another
     * location, and 300 exists only under porubi/4. A200 shows that the list displays the codigo
     * value, not the key.
     */
    private ConsultaActivity open() {
        put("datos/1/global/100", asset("100", HERE, USER));
        put("datos/1/global/101", asset("101", HERE, "otro@example.com"));
        put("datos/1/global/200", asset("A200", "Alfa - Norte - Sala", USER));
        put("datos/1/porubi/4/300", asset("300", HERE, "otro@example.com"));
        return start(ConsultaActivity.class, location());
    }

    /**
     * Builds each row fresh and reads its code text; while the list has no adapter, the result is
     * an empty list.
     */
    private static List<String> codes(ConsultaActivity activity) {
        ListView list = activity.findViewById(R.id.lvCons);
        List<String> codes = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            codes.add(((TextView) row(list, i).findViewById(R.id.tvZCodigo)).getText().toString());
        }
        return codes;
    }

    /**
     * Clicks the button in the newest dialog, then idles so any load it starts can finish.
     */
    private static void answer(int button) {
        Dialog quest = ShadowDialog.getLatestDialog();
        quest.findViewById(button).performClick();
        idle();
    }

    @Test
    public void opensOnTheUsersAssetsHere() {
        ConsultaActivity activity = open();
        // The default list keeps only the user's assets at this location: 100, and not 101, A200
        // or 300.
        assertEquals(List.of("100"), codes(activity));
        TextView fecha = row((ListView) activity.findViewById(R.id.lvCons), 0).findViewById(R.id.tvZFecha);
        assertEquals("2026-03-01 09:00:00", fecha.getText().toString());
    }

    @Test
    public void fallsBackToTheLocationListWhenTheUserHasNoneHere() {
        put("datos/1/global/101", asset("101", HERE, "otro@example.com"));
        put("datos/1/porubi/4/300", asset("300", HERE, "otro@example.com"));
        // The user has nothing here, so the list comes from porubi/4 and shows 300 even though
        // another user captured it.
        assertEquals(List.of("300"), codes(start(ConsultaActivity.class, location())));
    }

    @Test
    public void mineHereFallsBackToTheLocationListOnceTheUsersAssetsAreGone() {
        ConsultaActivity activity = open();
        // Deleting 100 after the screen opened leaves the mine-here button nothing to find in
        // global, which is what triggers the fallback.
        put("datos/1/global/100", null);
        activity.findViewById(R.id.btMyCapUbi).performClick();
        idle();
        assertEquals(List.of("300"), codes(activity));
    }

    @Test
    public void aReturnAndEachLoadListANewAssetOnce() {
        put("datos/1/global/100", asset("100", HERE, USER));
        // The resume and the two Yes answers on the all button each run a load. The final list
        // checks that the later write of 102 appears exactly once and that 100 is not doubled.
        ActivityController<ConsultaActivity> screen = Robolectric.buildActivity(ConsultaActivity.class, location()).setup();
        idle();
        screen.pause().resume();
        idle();
        ConsultaActivity activity = screen.get();
        activity.findViewById(R.id.btAll).performClick();
        answer(R.id.btYes);
        activity.findViewById(R.id.btAll).performClick();
        answer(R.id.btYes);
        put("datos/1/global/102", asset("102", HERE, USER));
        assertEquals(List.of("100", "102"), codes(activity));
    }

    @Test
    public void saysSoForALocationWithoutAssets() {
        start(ConsultaActivity.class, location());
        // A location with no assets at all gives this toast.
        assertEquals("No hay datos en esta ubicación", toast());
    }

    @Test
    public void theButtonsLoadAllHereMineHereAllAndMine() {
        ConsultaActivity activity = open();
        // All here lists both global assets at this location, 100 and 101, whoever owns them.
        activity.findViewById(R.id.btAllUbi).performClick();
        idle();
        assertEquals(List.of("100", "101"), codes(activity));

        activity.findViewById(R.id.btMyCapUbi).performClick();
        idle();
        assertEquals(List.of("100"), codes(activity));

        activity.findViewById(R.id.btAll).performClick();
        // No closes the dialog without loading, so the previous list stays.
        answer(R.id.btNo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("100"), codes(activity));

        activity.findViewById(R.id.btAll).performClick();
        answer(R.id.btYes);
        // All with Yes lists every global asset, including A200 at the other location; 300 is only
        // under porubi and so is absent.
        assertEquals(List.of("100", "101", "A200"), codes(activity));

        activity.findViewById(R.id.btAllMyCap).performClick();
        answer(R.id.btYes);
        // All mine with Yes keeps the user's assets at any location, 100 and A200.
        assertEquals(List.of("100", "A200"), codes(activity));
    }

    @Test
    public void theCodeFilterKeepsMatchingCodesInAnyCase() {
        ConsultaActivity activity = open();
        activity.findViewById(R.id.btAll).performClick();
        answer(R.id.btYes);
        ((EditText) activity.findViewById(R.id.etFilterCodigo)).setText("a2");
        assertEquals(List.of("A200"), codes(activity));
    }

    @Test
    public void theMenuLoadsTheLocationListAndMineHere() {
        ConsultaActivity activity = open();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The menu items are run through the toolbar's menu, as a tap on them would run them.
        toolbar.getMenu().performIdentifierAction(R.id.filtro_sucursal, 0);
        idle();
        assertEquals(List.of("300"), codes(activity));
        toolbar.getMenu().performIdentifierAction(R.id.filtro_pormisuc, 0);
        idle();
        assertEquals(List.of("100"), codes(activity));
    }

    @Test
    public void aTapOpensTheDetailsAndBackOpensTheLocations() {
        ConsultaActivity activity = open();
        ListView list = activity.findViewById(R.id.lvCons);
        // Tapping the row passes its code as ConSelID and the location id on to DetallesActivity.
        list.performItemClick(row(list, 0), 0, 0);
        Intent details = next(activity);
        assertEquals(DetallesActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("100", details.getStringExtra("ConSelID"));
        assertEquals("4", details.getStringExtra("ubicaid"));

        // Back starts UbicaActivity for building 3, reopening that building's locations.
        activity.onBackPressed();
        Intent back = next(activity);
        assertEquals(UbicaActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("3", back.getStringExtra("edificioid"));
    }
}
