/*
 * Tests DetallesActivity, the screen for one asset, using the shared location fixtures and real
 * JPEG files in two places. stored() points under the storage folder and local() under folder 1 of
 * the app's files directory. Most tests grant write permission first, since the edit, delete,
 * recapture, duplicate and rename buttons depend on it. Dialog views are found by walking the view
 * tree for an EditText or a button with a given text. waitFor covers photo work that runs off the
 * main thread.
 */
package com.ht507.sertracenactivos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DetallesActivityTest extends AppTest {

    /**
     * Stores the asset under its own codigo, then opens the details with that code as ConSelID at
     * the test location.
     */
    private DetallesActivity open(Map<String, Object> asset) {
        put("datos/1/global/" + asset.get("codigo"), asset);
        return start(DetallesActivity.class, ConsultaActivityTest.location().putExtra("ConSelID", (String) asset.get("codigo")));
    }

    private static String text(DetallesActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheRecordAndTheLocalPhoto() throws Exception {
        put("config/usuarios/" + UID + "/permisos", "escritura");
        Map<String, Object> asset = ConsultaActivityTest.asset("100", ConsultaActivityTest.HERE, USER);
        // precioCompra 150.5 and vida 5 test how numbers are shown; zcap "2" shows as RECAPTURADO
        // and zattt 1 as SI.
        asset.putAll(map("precioCompra", 150.5, "vida", 5, "zattt", 1, "zcap", "2", "serviceTag", "ST1"));
        File local = local("100.jpg");
        // Pads the small JPEG by 2000 bytes; the expected size text is computed from the file's
        // real length afterwards.
        jpeg(local, 2000);
        DetallesActivity activity = open(asset);
        assertEquals("100", text(activity, R.id.tvDCodigo));
        assertEquals("Dell", text(activity, R.id.tvDMarca));
        assertEquals("ST1", text(activity, R.id.tvDServiceTag));
        assertEquals("150.5", text(activity, R.id.tvPrecioCompra));
        assertEquals("5", text(activity, R.id.tvVidaUtil));
        assertEquals("SI", text(activity, R.id.tvDATTT));
        assertEquals("RECAPTURADO", text(activity, R.id.tvRecap));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btElimActivo).getVisibility());
        // Only the local file exists, with no stored copy, and it is labelled FOTO LOCAL.
        waitFor(() -> text(activity, R.id.tvFotoType).equals("FOTO LOCAL"));
        // Whole kilobytes by integer division with no space before KB; for example, 2500 bytes
        // show as 2KB.
        assertEquals(local.length() / 1024 + "KB", text(activity, R.id.tvImgSize));
        assertTrue(((ImageView) activity.findViewById(R.id.ivDPhoto)).getDrawable() != null);
    }

    /**
     * A path under this test's storage folder, for example 1/activos/100.jpg for asset 100 of
     * company 1.
     */
    static File stored(String path) {
        return new File(System.getProperty("firebase.storage.dir"), path);
    }

    /**
     * The photo path in the app's files directory, for example files/1/100.jpg.
     */
    static File local(String name) {
        return new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "1/" + name);
    }

    @Test
    public void downloadsThePhotoFromStorage() throws Exception {
        put("config/usuarios/" + UID + "/permisos", "escritura");
        // Only the stored copy exists, so the screen has to fetch it.
        jpeg(stored("1/activos/100.jpg"), 0);
        DetallesActivity activity = open(ConsultaActivityTest.asset("100", ConsultaActivityTest.HERE, USER));
        waitFor(() -> text(activity, R.id.tvFotoType).equals("FOTO NUBE"));
        // The downloaded photo is also written to the local path.
        waitFor(() -> local("100.jpg").exists());
        ImageView photo = activity.findViewById(R.id.ivDPhoto);
        // Shown from the main thread, the photo is laid out; a worker thread's call stops halfway.
        waitFor(() -> photo.getDrawable() != null && !photo.isLayoutRequested());
        // The activity's static dialog must be closed once the photo is in.
        assertFalse(DetallesActivity.dialog.isShowing());

        // The connection dropping and coming back does not block the screen again.
        put(".info/connected", false);
        put(".info/connected", true);
        assertFalse(DetallesActivity.dialog.isShowing());
    }

    @Test
    public void reducesALargePhotoAndSaysWhenThereIsNone() throws Exception {
        put("config/usuarios/" + UID + "/permisos", "escritura");
        // 1100 KB of padding pushes the file over 1 MB, so the screen has to shrink it; the wait
        // passes once the file is under 1024 * 1024 bytes.
        jpeg(local("100.jpg"), 1100 * 1024);
        DetallesActivity activity = open(ConsultaActivityTest.asset("100", ConsultaActivityTest.HERE, USER));
        waitFor(() -> local("100.jpg").length() < 1024 * 1024);
        // The size text follows the reduced file, not the original one.
        assertEquals(local("100.jpg").length() / 1024 + "KB", text(activity, R.id.tvImgSize));
        assertTrue(((ImageView) activity.findViewById(R.id.ivDPhoto)).getDrawable() != null);

        // Asset 101 has no photo in either place, so the not-found text and toast appear.
        DetallesActivity none = open(ConsultaActivityTest.asset("101", ConsultaActivityTest.HERE, USER));
        waitFor(() -> none.findViewById(R.id.tvImageNotF).getVisibility() == View.VISIBLE);
        assertEquals("No se encontró la imagen", toast());
    }

    @Test
    public void opensThePhotoAndTheSecondPhotoFullSize() throws Exception {
        put("config/usuarios/" + UID + "/permisos", "escritura");
        Map<String, Object> asset = ConsultaActivityTest.asset("100", ConsultaActivityTest.HERE, USER);
        // foto2 set to 1 marks a second photo, stored only as 100-1.jpg, so it has to be
        // downloaded.
        asset.put("foto2", 1);
        jpeg(local("100.jpg"), 0);
        jpeg(stored("1/activos/100-1.jpg"), 0);
        DetallesActivity activity = open(asset);
        Button second = activity.findViewById(R.id.btVerFoto2);
        assertEquals(View.VISIBLE, second.getVisibility());
        // The button's label changes once the second photo is ready.
        waitFor(() -> second.getText().toString().equals("Ver otra foto"));
        assertTrue(local("100-1.jpg").exists());

        activity.findViewById(R.id.ivDPhoto).performClick();
        Intent view = next(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The photo opens through a FileProvider content URI for files/1/100.jpg, not through a
        // plain file path.
        assertEquals("content://com.ht507.sertracenactivos.fileprovider/files/1/100.jpg", view.getData().toString());
        second.performClick();
        assertEquals("content://com.ht507.sertracenactivos.fileprovider/files/1/100-1.jpg", next(activity).getData().toString());
    }

    @Test
    public void readOnlyOrUnknownUsersGetNoEditButtonsAndOnlyTheOwnerMayDelete() {
        // The five buttons that change an asset; all of them must be hidden without write
        // permission.
        int[] edits = {R.id.btEditarActivo, R.id.btElimActivo, R.id.btRecaptura, R.id.btDuplicar, R.id.btRename};
        Map<String, Object> asset = ConsultaActivityTest.asset("100", ConsultaActivityTest.HERE, USER);
        // A price stored as the string "99" is shown as the number 99.0.
        asset.put("precioCompra", "99");
        // There is no permisos node for the user yet, and every edit button is still hidden.
        DetallesActivity unknown = open(asset);
        assertEquals("99.0", text(unknown, R.id.tvPrecioCompra));
        for (int id : edits) assertEquals(View.INVISIBLE, unknown.findViewById(id).getVisibility());

        put("config/usuarios/" + UID + "/permisos", "lectura");
        DetallesActivity reader = open(asset);
        for (int id : edits) assertEquals(View.INVISIBLE, reader.findViewById(id).getVisibility());

        put("config/usuarios/" + UID + "/permisos", "escritura");
        // With write permission but another user's asset, delete stays hidden while edit shows.
        DetallesActivity other = open(ConsultaActivityTest.asset("101", ConsultaActivityTest.HERE, "otro@example.com"));
        assertEquals(View.INVISIBLE, other.findViewById(R.id.btElimActivo).getVisibility());
        assertEquals(View.VISIBLE, other.findViewById(R.id.btEditarActivo).getVisibility());
        assertEquals("SIN CAMBIOS", text(other, R.id.tvRecap));
        assertEquals("NO", text(other, R.id.tvDATTT));
    }

    /**
     * Grants write permission, stores a photo for the code and opens an asset with extra key-value
     * pairs, for example writer("200", "precioCompra", 450).
     */
    private DetallesActivity writer(String code, Object... fields) throws Exception {
        put("config/usuarios/" + UID + "/permisos", "escritura");
        jpeg(stored("1/activos/" + code + ".jpg"), 0);
        Map<String, Object> asset = ConsultaActivityTest.asset(code, ConsultaActivityTest.HERE, USER);
        asset.putAll(map(fields));
        return open(asset);
    }

    @Test
    public void deleteRemovesTheRecordAndItsPhotoAfterYes() throws Exception {
        DetallesActivity activity = writer("100");
        activity.findViewById(R.id.btElimActivo).performClick();
        // Delete removes nothing until Yes is pressed in its confirmation dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btYes).performClick();
        idle();
        // The global record and the stored photo are both gone, and the next screen is
        // ConsultaActivity.
        assertNull(get("datos/1/global/100"));
        assertFalse(stored("1/activos/100.jpg").exists());
        assertEquals(ConsultaActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void recaptureRecordsTheLocationAndTheHistory() throws Exception {
        DetallesActivity activity = writer("100");
        // Recapture needs no dialog; one click writes the location and the history.
        activity.findViewById(R.id.btRecaptura).performClick();
        idle();
        // The per-location record takes the current location label.
        assertEquals(ConsultaActivityTest.HERE, get("datos/1/porubi/4/100/ubicacion"));
        Map<?, ?> history = (Map<?, ?>) get("datos/1/historico/100");
        // Reads the first entry under historico/100, whatever its key; its zcap "2" is the value
        // the details show as RECAPTURADO.
        assertEquals("2", ((Map<?, ?>) history.values().iterator().next()).get("zcap"));
        assertEquals(UbicaActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void editOpensTheCaptureScreenOnThisCode() throws Exception {
        DetallesActivity activity = writer("100");
        activity.findViewById(R.id.btEditarActivo).performClick();
        Intent edit = next(activity);
        assertEquals(CapturaActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Consulta", edit.getStringExtra("Mode"));
        assertEquals("100", edit.getStringExtra("Codigo"));
    }

    /**
     * Depth-first search for the first view of the type, also matching its text when text is
     * given. The cast to TextView holds for the Button and EditText types used here.
     */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The decor view of the newest dialog, which is the root that find searches.
     */
    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Fills the dialog's first EditText, presses the named button and idles so the check and its
     * toast complete.
     */
    private static void type(String value, String button) {
        find(dialog(), EditText.class, null).setText(value);
        find(dialog(), Button.class, button).performClick();
        idle();
    }

    /** Presses the confirmation dialog's button and lets the copies or the move finish. */
    private static void confirm(String button) {
        find(dialog(), Button.class, button).performClick();
        // 2000 ms of looper time lets delayed or chained steps of the copies or the move run.
        idleFor(2000);
    }

    @Test
    public void duplicateRefusesBadCountsAndCopiesIntoTheNextFreeCodes() throws Exception {
        // 00101 is already taken, so copies of 00100 must skip it; the new codes keep the zero
        // padding.
        put("datos/1/global/00101", ConsultaActivityTest.asset("00101", ConsultaActivityTest.HERE, USER));
        DetallesActivity activity = writer("00100");
        activity.findViewById(R.id.btDuplicar).performClick();
        // Empty, non-numeric and out-of-range counts each get their own toast; the range is 1 to
        // 100, so 101 is refused.
        type("", "Duplicar");
        assertEquals("Ingrese la cantidad de copias", toast());
        type("x", "Duplicar");
        assertEquals("Ingrese un número válido", toast());
        type("101", "Duplicar");
        assertEquals("Ingrese un número entre 1 y 100", toast());

        type("2", "Duplicar");
        // For 2 copies the dialog lists the chosen codes 00102 and 00103 before anything is
        // written.
        assertTrue(find(dialog(), TextView.class, "00102, 00103") != null);
        confirm("Duplicar");
        for (String code : new String[] {"00102", "00103"}) {
            assertEquals(code, get("datos/1/global/" + code + "/codigo"));
            // Each copy gets zcap "1" and its own stored photo, and no third code is used.
            assertEquals("1", get("datos/1/global/" + code + "/zcap"));
            assertTrue(stored("1/activos/" + code + ".jpg").exists());
        }
        assertNull(get("datos/1/global/00104"));
    }

    @Test
    public void duplicateTakesNoCodePastTheCodesItLookedUp() throws Exception {
        Map<String, Object> taken = new HashMap<>();
        // Codes 101 to 1102 are all taken, 1002 in a row, so starting from 100 the search finds no
        // free code.
        for (int code = 101; code <= 1102; code++) taken.put("" + code, map("codigo", "" + code));
        put("datos/1/global", taken);
        DetallesActivity activity = writer("100");
        activity.findViewById(R.id.btDuplicar).performClick();
        type("1", "Duplicar");
        assertEquals("No hay suficientes códigos disponibles. Solo se encontraron 0 códigos libres.", toast());
        // The last taken code keeps its record unchanged, so no existing record was overwritten.
        assertEquals(map("codigo", "1102"), get("datos/1/global/1102"));
    }

    @Test
    public void aWholeNumberPriceShowsWithItsDecimalAndDuplicateKeepsIt() throws Exception {
        // The whole number 450 is shown with its decimal, and the copy at 201 stores it as the
        // string "450.0".
        DetallesActivity activity = writer("200", "precioCompra", 450);
        assertEquals("450.0", text(activity, R.id.tvPrecioCompra));
        activity.findViewById(R.id.btDuplicar).performClick();
        type("1", "Duplicar");
        confirm("Duplicar");
        assertEquals("450.0", get("datos/1/global/201/precioCompra"));
    }

    @Test
    public void renameMovesACodeThatIsNotANumber() throws Exception {
        // Rename accepts a code that is not a number: LAP-07 moves to LAP-08, and the old key is
        // removed.
        DetallesActivity activity = writer("LAP-07");
        activity.findViewById(R.id.btRename).performClick();
        type("LAP-08", "Renombrar");
        confirm("Renombrar");
        assertEquals("LAP-08", get("datos/1/global/LAP-08/codigo"));
        assertNull(get("datos/1/global/LAP-07"));
    }

    @Test
    public void renameMovesTheSecondPhotoToo() throws Exception {
        jpeg(stored("1/activos/100-1.jpg"), 0);
        DetallesActivity activity = writer("100", "foto2", 1);
        // Waits until the second photo is local, so the rename has both of its copies to move.
        waitFor(() -> local("100-1.jpg").exists());
        activity.findViewById(R.id.btRename).performClick();
        type("500", "Renombrar");
        confirm("Renombrar");
        // foto2 comes back as 1L because numbers are read as Long; the stored and local second
        // photos both follow the new code.
        assertEquals(1L, get("datos/1/global/500/foto2"));
        assertTrue(stored("1/activos/500-1.jpg").exists());
        assertFalse(stored("1/activos/100-1.jpg").exists());
        assertTrue(local("500-1.jpg").exists());
    }

    @Test
    public void renameRefusesEmptySameAndTakenCodesAndMovesToAFreeOne() throws Exception {
        put("datos/1/global/101", ConsultaActivityTest.asset("101", ConsultaActivityTest.HERE, USER));
        DetallesActivity activity = writer("100");
        // Empty, unchanged and taken codes are each refused with these toasts, each on a new
        // dialog.
        String[][] refused = {{"", "Ingrese el nuevo código"}, {"100", "El nuevo código debe ser diferente al actual"},
                {"101", "El código 101 ya existe. Elija otro código."}};
        for (String[] attempt : refused) {
            activity.findViewById(R.id.btRename).performClick();
            type(attempt[0], "Renombrar");
            assertEquals(attempt[1], toast());
        }

        activity.findViewById(R.id.btRename).performClick();
        type("500", "Renombrar");
        confirm("Renombrar");
        assertEquals("500", get("datos/1/global/500/codigo"));
        // The moved record's zcap becomes "1", as it does for copies, although the fixture had
        // "0".
        assertEquals("1", get("datos/1/global/500/zcap"));
        assertTrue(stored("1/activos/500.jpg").exists());
        assertNull(get("datos/1/global/100"));
        assertFalse(stored("1/activos/100.jpg").exists());
        // After the move the screen closes itself.
        assertTrue(activity.isFinishing());
    }
}
