package com.ht507.sertracenactivos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

public class MainActivityTest extends AppTest {

    private RecyclerView twoCompanies() {
        put("empresas", map("a", map("id", "1", "nombre", "Alfa"), "b", map("id", "2", "nombre", "Beta")));
        MainActivity main = start(MainActivity.class, new Intent());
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
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aTapOpensTheCompanysBuildings() {
        RecyclerView list = twoCompanies();
        list.getChildAt(1).performClick();
        Intent intent = next((android.app.Activity) list.getContext());
        assertEquals(EdificiosActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("empid"));
        assertEquals("Beta", intent.getStringExtra("empresa"));
    }

    @Test
    public void showsAStoredLogoAndLogo1WithoutOne() throws Exception {
        File logo = new File(System.getProperty("firebase.storage.dir"), "companies/2.jpg");
        logo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(logo)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        RecyclerView list = twoCompanies();
        ImageView withLogo = list.getChildAt(1).findViewById(R.id.ivLogo);
        ImageView without = list.getChildAt(0).findViewById(R.id.ivLogo);
        for (int i = 0; i < 50 && !(withLogo.getDrawable() instanceof BitmapDrawable
                && shadowOf(withLogo.getDrawable()).getCreatedFromResId() != R.drawable.logo1); i++) {
            Thread.sleep(100);
            idle();
        }
        assertNotNull(withLogo.getDrawable());
        assertTrue(shadowOf(withLogo.getDrawable()).getCreatedFromResId() != R.drawable.logo1);
        assertEquals(R.drawable.logo1, shadowOf(without.getDrawable()).getCreatedFromResId());
    }
}
