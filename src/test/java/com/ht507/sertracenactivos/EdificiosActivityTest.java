/*
 * Robolectric tests for the buildings screen, opened for company id "1" named "Alfa". They check
 * the list order and that it follows later additions, and that one update per change is kept after
 * a pause and resume. They also cover the empty-list toast, the add dialog with its next-id
 * counter and required name, and cloning a name from another company's building. The last test
 * checks that a tap leads to the locations screen and that back leads to the companies screen.
 */
package com.ht507.sertracenactivos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class EdificiosActivityTest extends AppTest {

    /**
     * Uses the same two extras in every test; the navigation test expects exactly these values to
     * be passed on to the next screen.
     */
    private EdificiosActivity open() {
        return start(EdificiosActivity.class, new Intent().putExtra("empid", "1").putExtra("empresa", "Alfa"));
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheBuildingsInIdOrderAndFollowsAdditions() {
        // Ten buildings get ids 1 to 10. Row 1 must hold "2" and row 9 "Torre 10", so the order is
        // numeric: a text sort would put "10" right after "1", and row 1 would then show "10".
        for (int i = 1; i <= 10; i++) put("edificios/1/" + i, map("edificio", "Torre " + i, "id", "" + i));
        EdificiosActivity activity = open();
        ListView list = activity.findViewById(R.id.lvedif);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("2", text(row(list, 1), R.id.tvLID));
        assertEquals("Torre 10", text(row(list, 9), R.id.tvLDescrip));

        // This building is added after the screen is open and must appear as row 10 without
        // reopening the screen.
        put("edificios/1/11", map("edificio", "Anexo", "id", "11"));
        assertEquals("Anexo", text(row((ListView) activity.findViewById(R.id.lvedif), 10), R.id.tvLDescrip));
    }

    @Test
    public void aReturnFollowsEachChangeOnceWhateverTheIds() {
        put("edificios/1/5", map("edificio", "Central", "id", "5"));
        put("edificios/1/9", map("edificio", "Norte", "id", "9"));
        ActivityController<EdificiosActivity> screen = Robolectric.buildActivity(EdificiosActivity.class,
                new Intent().putExtra("empid", "1").putExtra("empresa", "Alfa")).setup();
        // Pausing and resuming before the changes checks that a return leaves one update per
        // change. After renaming id 9, removing id 5 and adding id 12, exactly two rows must
        // remain, "Sur" then "12", with no repeated rows.
        screen.pause().resume();
        idle();
        put("edificios/1/9", map("edificio", "Sur", "id", "9"));
        // Writing null here removes building 5; the count of two below depends on it being gone
        // from the list.
        put("edificios/1/5", null);
        put("edificios/1/12", map("edificio", "Anexo", "id", "12"));
        ListView list = screen.get().findViewById(R.id.lvedif);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Sur", text(row(list, 0), R.id.tvLDescrip));
        assertEquals("12", text(row(list, 1), R.id.tvLID));
    }

    @Test
    public void saysWhenThereAreNoBuildings() {
        open();
        // With nothing stored under "edificios/1", this toast text is expected.
        assertEquals("No se encontraron edificios", toast());
    }

    @Test
    public void addsABuildingWithTheNextIdAndRefusesAnEmptyName() {
        // The stored counter is 4, so the dialog must offer 5, and after a save both the record id
        // and the counter must read 5.
        put("config/edificios/id", "4");
        EdificiosActivity activity = open();
        activity.findViewById(R.id.fab).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        assertEquals("5", ((TextView) add.findViewById(R.id.tvQID)).getText().toString());

        // Saving with an empty name must set the "Obligatorio" error on the field and write
        // nothing under "edificios/1".
        add.findViewById(R.id.btRegNew).performClick();
        idle();
        assertEquals("Obligatorio", ((EditText) add.findViewById(R.id.etQAddItem)).getError().toString());
        assertNull(get("edificios/1"));

        ((EditText) add.findViewById(R.id.etQAddItem)).setText("Bodega");
        add.findViewById(R.id.btRegNew).performClick();
        idle();
        assertEquals(map("edificio", "Bodega", "id", "5"), get("edificios/1/5"));
        assertEquals("5", get("config/edificios/id"));
        ListView list = activity.findViewById(R.id.lvedif);
        assertEquals("Bodega", text(row(list, 0), R.id.tvLDescrip));
    }

    @Test
    public void clonePicksACompanyThenOneOfItsBuildings() {
        // Company key "a" with id 2 and name "Beta" must appear as "2 - Beta" in the first picker.
        // Picking it lists that company's buildings in id order, so item 1 is "Norte", which must
        // land in the name field of the add dialog that is still open.
        put("empresas/a", map("id", "2", "nombre", "Beta"));
        put("edificios/2/1", map("edificio", "Central", "id", "1"));
        put("edificios/2/2", map("edificio", "Norte", "id", "2"));
        EdificiosActivity activity = open();
        activity.findViewById(R.id.fab).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        add.findViewById(R.id.btClone).performClick();
        idle();
        AlertDialog companies = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("2 - Beta", shadowOf(companies).getItems()[0].toString());
        shadowOf(companies).clickOnItem(0);
        idle();
        AlertDialog buildings = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(buildings).clickOnItem(1);
        assertEquals("Norte", ((EditText) add.findViewById(R.id.etQAddItem)).getText().toString());
    }

    @Test
    public void aTapOpensTheLocationsAndBackOpensTheCompanies() {
        put("edificios/1/1", map("edificio", "Central", "id", "1"));
        EdificiosActivity activity = open();
        ListView list = activity.findViewById(R.id.lvedif);
        // A row tap must start the locations screen with the building's name and id, and pass the
        // company extras through unchanged.
        list.performItemClick(row(list, 0), 0, 0);
        Intent intent = next(activity);
        assertEquals(UbicaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Central", intent.getStringExtra("edificio"));
        assertEquals("1", intent.getStringExtra("edificioid"));
        assertEquals("1", intent.getStringExtra("empid"));
        assertEquals("Alfa", intent.getStringExtra("empresa"));

        // Back is expected to start the companies screen explicitly, which the next started intent
        // shows.
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());
    }
}
