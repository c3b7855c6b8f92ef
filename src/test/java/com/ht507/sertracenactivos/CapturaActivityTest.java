/*
 * Drives CapturaActivity through its views and checks the result in the database and in the
 * screens that read it. A new capture with a code reaches the per-location node,
 * ConsultaActivity's list and DetallesActivity. A capture without a code writes nothing. An edit
 * changes the fields shown in the details while keeping stored keys the form does not have.
 */
package com.ht507.sertracenactivos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Map;

public class CapturaActivityTest extends AppTest {

    /**
     * Sets the text directly, as typing would; the activity reads it only when Guardar is clicked.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Gives the test user write permission before opening the details for this code at the shared
     * test location.
     */
    private DetallesActivity details(String code) {
        put("config/usuarios/" + UID + "/permisos", "escritura");
        return start(DetallesActivity.class, ConsultaActivityTest.location().putExtra("ConSelID", code));
    }

    @Test
    public void aCaptureIsListedByTheConsultationAndShownInTheDetails() {
        CapturaActivity capture = start(CapturaActivity.class, ConsultaActivityTest.location().putExtra("Mode", "Captura"));
        type(capture, R.id.etCodigo, "700");
        type(capture, R.id.etMarca, "HP");
        type(capture, R.id.etDescripcion, "Impresora");
        ((CheckBox) capture.findViewById(R.id.cbATTT)).setChecked(true);
        capture.findViewById(R.id.btGuardar).performClick();
        // The click sends the writes; idling lets them land before the database is read.
        idle();
        assertTrue(capture.isFinishing());
        // A record under location id 4 shows that capturar wrote the per-location path as well as
        // the global one.
        assertEquals("HP", get("datos/1/porubi/4/700/marca"));

        ConsultaActivity consulta = start(ConsultaActivity.class, ConsultaActivityTest.location());
        ListView list = consulta.findViewById(R.id.lvCons);
        assertEquals("700", ((TextView) row(list, 0).findViewById(R.id.tvZCodigo)).getText().toString());

        DetallesActivity details = details("700");
        assertEquals(ConsultaActivityTest.HERE, text(details, R.id.tvDUbica));
        assertEquals("Impresora", text(details, R.id.tvDDescrip));
        assertEquals(USER, text(details, R.id.tvDUsuario));
        // The checked box was stored as zattt 1, which the details show as SI.
        assertEquals("SI", text(details, R.id.tvDATTT));
        assertEquals("NUEVO", text(details, R.id.tvRecap));
    }

    @Test
    public void aCaptureNeedsACode() {
        CapturaActivity capture = start(CapturaActivity.class, ConsultaActivityTest.location().putExtra("Mode", "Captura"));
        type(capture, R.id.etMarca, "HP");
        capture.findViewById(R.id.btGuardar).performClick();
        idle();
        // The error text is the field's own setError message, and nothing at all is stored under
        // "datos".
        assertEquals("Obligatorio", ((EditText) capture.findViewById(R.id.etCodigo)).getError().toString());
        assertFalse(capture.isFinishing());
        assertNull(get("datos"));
    }

    @Test
    public void anEditKeepsTheOtherKeysAndIsShownInTheDetails() {
        Map<String, Object> asset = ConsultaActivityTest.asset("100", ConsultaActivityTest.HERE, USER);
        asset.put("macAddress", "AA:BB");
        // macAddress is a key the edit form lacks; its survival shows that updateChildren leaves
        // other keys alone.
        put("datos/1/global/100", asset);
        CapturaActivity edit = start(CapturaActivity.class, ConsultaActivityTest.location()
                .putExtra("Mode", "Consulta").putExtra("Codigo", "100"));
        assertEquals("Dell", text(edit, R.id.etMarca));
        // marca has already been loaded from the stored record, and the code field is locked in
        // edit mode.
        assertFalse(edit.findViewById(R.id.etCodigo).isEnabled());
        type(edit, R.id.etMarca, "Lenovo");
        edit.findViewById(R.id.btGuardar).performClick();
        idle();
        assertTrue(edit.isFinishing());

        DetallesActivity details = details("100");
        assertEquals("Lenovo", text(details, R.id.tvDMarca));
        assertEquals("AA:BB", text(details, R.id.tvMacAddress));
        // rubro was not edited, so the value Equipo loaded into the form is written back
        // unchanged.
        assertEquals("Equipo", text(details, R.id.tvDRubro));
    }
}
