/*
 * Turns one form into an asset record in the Realtime Database. onCreate copies the company,
 * building and location extras and the mode. In "Consulta" mode it locks the code field and fills
 * the form from the stored record with one read. The save button then goes either to capturar or
 * to guardarCambios. capturar writes a full CapturaClass to both the global node and the
 * per-location node. guardarCambios patches only the form's keys on the global node. Both send
 * their writes without waiting for a result, then show a toast and close the screen.
 */
package com.ht507.sertracenactivos;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ht507.sertracenactivos.classes.CapturaClass;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Records an asset. Mode "Captura" writes a new one at the location passed in the extras; mode
 * "Consulta" loads the asset "Codigo" and saves the form back into its record.
 */
public class CapturaActivity extends AppCompatActivity {

    /**
     * Form fields; text() trims their content before any check or write.
     */
    EditText mEtCodigo, mEtRubro, mEtMarca, mEtModelo, mEtSerie, mEtServiceTag, mEtDescrip, mEtCeCo, mEtEstado;
    CheckBox mCbATTT;
    Button mBtGuardar;

    FirebaseDatabase dbRef;
    /**
     * Copied once in onCreate. sEmpID picks the company subtree under "datos", sUbicaID the
     * location key under "porubi", and sCodigo the record that Consulta mode loads and patches.
     */
    String sMode, sEmpresa, sEmpID, sEdif, sUbica, sUbicaID, sCodigo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_captura);
        dbRef = FirebaseDatabase.getInstance();

        mEtCodigo = findViewById(R.id.etCodigo);
        mEtRubro = findViewById(R.id.etRubro);
        mEtMarca = findViewById(R.id.etMarca);
        mEtModelo = findViewById(R.id.etModelo);
        mEtSerie = findViewById(R.id.etSerie);
        mEtServiceTag = findViewById(R.id.etServiceTag);
        mEtDescrip = findViewById(R.id.etDescripcion);
        mEtCeCo = findViewById(R.id.etCentroCosto);
        mEtEstado = findViewById(R.id.etEstado);
        mCbATTT = findViewById(R.id.cbATTT);
        mBtGuardar = findViewById(R.id.btGuardar);

        // getExtras() is used directly, so the screen must be started with extras; a key that is
        // absent just leaves its field null.
        Bundle extras = getIntent().getExtras();
        sMode = extras.getString("Mode");
        sEmpresa = extras.getString("empresa");
        sEmpID = extras.getString("empid");
        sEdif = extras.getString("edificio");
        sUbica = extras.getString("ubica");
        sUbicaID = extras.getString("ubicaid");
        sCodigo = extras.getString("Codigo");

        // Any mode other than exactly "Consulta", null included, is handled as a new capture.
        if ("Consulta".equals(sMode)) {
            setTitle("Editar: " + sCodigo);
            mEtCodigo.setText(sCodigo);
            // The code is the record key, so it cannot be changed while editing; guardarCambios
            // writes under sCodigo, not under this field's text.
            mEtCodigo.setEnabled(false);
            // The read is asynchronous, so the fields fill in after onCreate has returned.
            cargarActivo();
        } else {
            setTitle("Captura: " + sUbica);
        }

        // sMode does not change after onCreate, so this branch always matches the one taken above.
        mBtGuardar.setOnClickListener(v -> {
            if ("Consulta".equals(sMode)) {
                guardarCambios();
            } else {
                capturar();
            }
        });
    }

    /**
     * Builds the path datos/<empid>/global/<codigo>; for example, empid "1" and code "700" give
     * datos/1/global/700.
     */
    private DatabaseReference activo(String codigo) {
        return dbRef.getReference().child("datos").child(sEmpID).child("global").child(codigo);
    }

    /**
     * Because of the trim, a field holding only spaces counts as empty in the code check in
     * capturar.
     */
    private static String text(EditText et) {
        return et.getText().toString().trim();
    }

    private void cargarActivo() {
        activo(sCodigo).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A key that is absent gives null, and setText(null) shows an empty field.
                mEtRubro.setText(snapshot.child("rubro").getValue(String.class));
                mEtMarca.setText(snapshot.child("marca").getValue(String.class));
                mEtModelo.setText(snapshot.child("modelo").getValue(String.class));
                mEtSerie.setText(snapshot.child("serie").getValue(String.class));
                mEtServiceTag.setText(snapshot.child("serviceTag").getValue(String.class));
                mEtDescrip.setText(snapshot.child("descripcion").getValue(String.class));
                mEtCeCo.setText(snapshot.child("centroCosto").getValue(String.class));
                mEtEstado.setText(snapshot.child("estado").getValue(String.class));
                // zattt is read as a number; the box is checked only for 1, and an absent value or
                // any other number leaves it unchecked.
                Integer zattt = snapshot.child("zattt").getValue(Integer.class);
                mCbATTT.setChecked(zattt != null && zattt == 1);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    private void capturar() {
        String codigo = text(mEtCodigo);
        // An empty code sets an error on the field and returns, so nothing is written and the
        // screen stays open.
        if (TextUtils.isEmpty(codigo)) {
            mEtCodigo.setError("Obligatorio");
            return;
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Capture time in the device's time zone, in the form 2026-03-01 09:00:00.
        String fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        // The location label joins the three names, for example "Alfa - Central - Caja". The user
        // is stored by email, or as null when nobody is signed in. The "1" and the two zeros are
        // the same for every new capture.
        CapturaClass datos = new CapturaClass(sEmpresa + " - " + sEdif + " - " + sUbica, text(mEtRubro), codigo,
                text(mEtMarca), text(mEtModelo), text(mEtSerie), text(mEtServiceTag), text(mEtDescrip),
                user != null ? user.getEmail() : null, fecha, text(mEtCeCo), "1", mCbATTT.isChecked() ? 1 : 0,
                text(mEtEstado), 0);

        // The same object goes to the global record and to
        // datos/<empid>/porubi/<ubicaid>/<codigo>; setValue replaces whatever is already stored
        // under that code.
        activo(codigo).setValue(datos);
        dbRef.getReference().child("datos").child(sEmpID).child("porubi").child(sUbicaID).child(codigo).setValue(datos);
        Toast.makeText(this, "Se ha registrado el activo: " + codigo, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void guardarCambios() {
        // updateChildren changes only these keys, so stored keys the form lacks, such as
        // macAddress, stay in place; only the global record is touched here.
        Map<String, Object> newMap = new HashMap<>();
        newMap.put("rubro", text(mEtRubro));
        newMap.put("marca", text(mEtMarca));
        newMap.put("modelo", text(mEtModelo));
        newMap.put("serie", text(mEtSerie));
        newMap.put("serviceTag", text(mEtServiceTag));
        newMap.put("descripcion", text(mEtDescrip));
        newMap.put("centroCosto", text(mEtCeCo));
        newMap.put("estado", text(mEtEstado));
        // Stored as the number 1 or 0, which is the form cargarActivo reads back.
        newMap.put("zattt", mCbATTT.isChecked() ? 1 : 0);
        activo(sCodigo).updateChildren(newMap);
        Toast.makeText(this, "Se ha actualizado el activo: " + sCodigo, Toast.LENGTH_SHORT).show();
        finish();
    }
}
