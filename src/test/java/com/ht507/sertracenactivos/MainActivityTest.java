/*
 * Robolectric tests for the companies screen. The two companies stored under "empresas" must show
 * in a RecyclerView, and the progress dialog must close. A tap must open that company's buildings.
 * Each row's logo must come from storage by company id, with drawable logo1 when none is stored.
 */
package com.ht507.sertracenactivos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class MainActivityTest extends AppTest {

    private MainActivity main;

    /**
     * A RecyclerView creates its child rows only after measure and layout, so the list is laid out
     * at 1000 by 2000 before any getChildAt call.
     */
    private RecyclerView twoCompanies() {
        put("empresas", map("a", map("id", "1", "nombre", "Alfa"), "b", map("id", "2", "nombre", "Beta")));
        main = start(MainActivity.class, new Intent());
        RecyclerView list = main.findViewById(R.id.rvEmpresas);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    @Test
    public void listsTheCompaniesAndHidesTheProgressDialog() {
        RecyclerView list = twoCompanies();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Alfa", ((TextView) list.getChildAt(0).findViewById(R.id.tvNombreEmpresa)).getText().toString());
        assertEquals("Beta", ((TextView) list.getChildAt(1).findViewById(R.id.tvNombreEmpresa)).getText().toString());
        // The latest dialog here is the progress dialog, which must be hidden once the companies
        // are listed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aTapOpensTheCompanysBuildings() {
        RecyclerView list = twoCompanies();
        list.getChildAt(1).performClick();
        Intent intent = next(main);
        assertEquals(EdificiosActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("empid"));
        assertEquals("Beta", intent.getStringExtra("empresa"));
    }

    @Test
    public void showsAStoredLogoAndLogo1WithoutOne() throws Exception {
        // A JPEG is written at "companies/2.jpg" under the directory in the firebase.storage.dir
        // property, so only company 2 (Beta, row 1) has a logo.
        File logo = new File(System.getProperty("firebase.storage.dir"), "companies/2.jpg");
        jpeg(logo, 0);
        RecyclerView list = twoCompanies();
        ImageView withLogo = list.getChildAt(1).findViewById(R.id.ivLogo);
        ImageView without = list.getChildAt(0).findViewById(R.id.ivLogo);
        // The logo arrives later than the row, so the test waits for row 1 to hold a bitmap not
        // made from logo1, while row 0 must keep logo1.
        waitFor(() -> withLogo.getDrawable() instanceof BitmapDrawable
                && shadowOf(withLogo.getDrawable()).getCreatedFromResId() != R.drawable.logo1);
        assertEquals(R.drawable.logo1, shadowOf(without.getDrawable()).getCreatedFromResId());
    }
}
