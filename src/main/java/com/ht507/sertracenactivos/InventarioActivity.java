/*
 * Runs a scan-and-register screen for assets within one session, whose kind (Inventario, Transfers
 * or any other, which the button labels as disposal) and id arrive as intent extras. A scanned
 * code comes back through onActivityResult. Except for Transfers, it is checked against the
 * session's own data, then looked up in the company's global catalogue to fill the read-only
 * fields and enable registering. registrarCaptura writes the record under the session, updates the
 * session header on success, and can mirror the record into the disposal session with the same id.
 * A live query lists the session's latest 100 captures, newest first, and the listeners kept in
 * fields are removed in onDestroy.
 */
package com.ht507.sertracenactivos;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.ht507.sertracenactivos.adapters.ConsultAdapter;
import com.ht507.sertracenactivos.classes.ConsultClass;
import com.ht507.sertracenactivos.classes.HistorySession;
import com.ht507.sertracenactivos.classes.InventarioClass;
import com.ht507.sertracenactivos.classes.SessionClass;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class InventarioActivity extends AppCompatActivity {

    /**
     * Filled only from the scanner result; clearAll keeps it disabled, so a code cannot be typed
     * by hand.
     */
    EditText mEtCodigo;
    ImageView mIvClear, mIvBarCode;
    /**
     * Hidden until validateDisposal finds a disposal session with this id, and enabled only after
     * a catalogue hit; when checked, registrarCaptura also writes the capture into that disposal
     * session.
     */
    CheckBox mCbDescarte;
    TextView mTvMarca, mTvModelo, mTvDescrip, mTvTipo, mTvEstado,
            mTvFecha, mTvUbica, mTvSubUbica, mTvCreatedBy, mTvCurrentLocation;

    Button mBtRegistrar;
    ListView mLvLatest;
    ProgressBar mProgBar;

    /**
     * Session context read from the intent extras, except usuario, which is the signed-in user's
     * email and is stored as capturadoPor on each capture.
     */
    String subUbiName, ubicacion, ubiName, tipo, name, id, usuario, empresa, empID;

    FirebaseDatabase fBase;
    FirebaseAuth fAuth;

    /**
     * Backing list for the history adapter; it is cleared on every history value event and rebuilt
     * from child callbacks.
     */
    ArrayList<ConsultClass> arrayList;
    /**
     * lAll is the child count of the latest history value, and lChilds counts onChildAdded
     * callbacks since then; the list is shown when the two are equal.
     */
    long lAll, lChilds;

    // The live listeners, removed in onDestroy. Each history value replaces historialChildListener.
    Query historial;
    ValueEventListener historialListener, disposalListener;
    ChildEventListener historialChildListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventario);

        try {
            fAuth = FirebaseAuth.getInstance();
            fBase = FirebaseDatabase.getInstance();
            // fAuth and fBase are assigned before this line, so if there is no signed-in user and
            // getCurrentUser() is null, only usuario stays null and the later database calls still
            // have fBase.
            usuario = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        } catch (Exception e) {

        }

        mEtCodigo = findViewById(R.id.etCodigo);
        mIvClear = findViewById(R.id.ivClear);
        mIvBarCode = findViewById(R.id.ivCapBarra);
        mTvMarca = findViewById(R.id.tvMarca);
        mTvModelo = findViewById(R.id.tvModelo);
        mTvDescrip = findViewById(R.id.tvDescrip);
        mTvTipo = findViewById(R.id.tvTipo);
        mTvEstado = findViewById(R.id.tvEstado);
        mTvFecha = findViewById(R.id.tvFecha);
        mTvUbica = findViewById(R.id.tvUbica);
        mTvSubUbica = findViewById(R.id.tvSubUbica);
        mTvCreatedBy = findViewById(R.id.tvCreadoPor);
        mTvCurrentLocation = findViewById(R.id.tvCurrentLocation);
        mBtRegistrar = findViewById(R.id.btRegistrar);
        mLvLatest = findViewById(R.id.lvLatest);
        mProgBar = findViewById(R.id.progBar);
        arrayList = new ArrayList<>();

        mCbDescarte = findViewById(R.id.cbDescarte);
        // Starts invisible for every session type; only validateDisposal, which runs for
        // Inventario sessions, ever makes it visible.
        mCbDescarte.setVisibility(View.INVISIBLE);
        mCbDescarte.setEnabled(false);
        mProgBar.setVisibility(View.INVISIBLE);

        // Runs before the extras are read, so the register button is disabled and scanning is
        // enabled from the start.
        clearAll();

        try {
            // If the activity was started without extras, getExtras() is null and the catch skips
            // the rest of this block, leaving the title, location and all listeners unset.
            empresa = getIntent().getExtras().getString("empresa");
            empID = getIntent().getExtras().getString("empid");
            subUbiName = getIntent().getExtras().getString("subUbiName");
            ubiName = getIntent().getExtras().getString("ubiName");
            tipo = getIntent().getExtras().getString("tipo");
            name = getIntent().getExtras().getString("name");
            id = getIntent().getExtras().getString("ID");
            String title = tipo + ": " + name;
            setTitle(title);
            // For example, empresa "E", ubiName "U" and subUbiName "S" give "E - U - S", which is
            // also saved as fullUbicaActual.
            ubicacion = empresa + " - " + ubiName + " - " + subUbiName;
            mTvCurrentLocation.setText(ubicacion);
            // Only Inventario sessions load the creator name and watch for a disposal session with
            // the same id; every other string gets the disposal label.
            if (tipo.equals("Inventario")) {
                mBtRegistrar.setText("Registrar Captura");
                buscarInfoSession(tipo);
                validateDisposal();
            } else if (tipo.equals("Transfers")) {
                mBtRegistrar.setText("Registrar Transferencia");
            } else {
                mBtRegistrar.setText("Registrar Descarte");
            }
            // Runs for every session type, since all of them keep their captures under
            // datos/<type>/general/data/<id>.
            buscarHistorial(id, tipo);
        } catch (Exception e) {

        }

        mIvClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAll();
            }
        });

        mIvBarCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InventarioActivity.this, CodigoActivity.class);
                // Request code 0 is the only one that onActivityResult handles.
                startActivityForResult(intent, 0);
            }
        });

        mBtRegistrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registrarCaptura();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (historial != null) {
            // historialListener is set on the same line that assigns historial, so it is never
            // null at this point.
            historial.removeEventListener(historialListener);
            if (historialChildListener != null) {
                historial.removeEventListener(historialChildListener);
            }
        }
        if (disposalListener != null) {
            // The path is rebuilt from the same string and id, because the reference used to add
            // the listener was not kept.
            fBase.getReference().child("datos/descarte/general/head").child(id).removeEventListener(disposalListener);
        }
    }

    /**
     * Stays subscribed until onDestroy. The checkbox becomes visible as soon as a disposal session
     * with this id has data, and this listener never hides it again.
     */
    private void validateDisposal() {

        // With a null or empty id no listener is added, disposalListener stays null, and onDestroy
        // skips its removal.
        if (id != null && !TextUtils.isEmpty(id)) {
            disposalListener = fBase.getReference()
                    .child("datos/descarte/general/head").child(id).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    Log.e("snapshot", String.valueOf(snapshot));
                    // Any child under the disposal header counts as an existing session; an empty
                    // or missing node leaves the checkbox hidden.
                    if (snapshot.hasChildren()) {
                        mCbDescarte.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });

        }
    }

    /**
     * Reads back the fields that datosDelActivo filled, so it depends on a successful catalogue
     * lookup, which is also the only thing that enables the button that calls it.
     */
    private void registrarCaptura() {

        String codigo = mEtCodigo.getText().toString();
        String marca = mTvMarca.getText().toString();
        String modelo = mTvModelo.getText().toString();
        String descrip = mTvDescrip.getText().toString();
        String estado = mTvEstado.getText().toString();
        String type = mTvTipo.getText().toString();
        String fechaRegistro = mTvFecha.getText().toString();
        // This fixed-width, zero-padded pattern makes string order match time order, which the
        // orderByChild("fechaCaptura") history queries rely on.
        String fechaCaptura = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        String ubica = mTvUbica.getText().toString();
        String subUbica = mTvSubUbica.getText().toString();

        Map<String, Object> sMap = new HashMap<>();

        // action and fechaAprobado are written empty on every capture, so re-registering a code
        // resets any values stored earlier under these keys.
        sMap.put("action", "");
        sMap.put("codigo", codigo);
        sMap.put("marca", marca);
        sMap.put("modelo", modelo);
        sMap.put("descripcion", descrip);
        sMap.put("empresa", empresa);
        sMap.put("estado", estado);
        sMap.put("type", type);
        sMap.put("fechaAprobado", "");
        sMap.put("fechaRegistro", fechaRegistro);
        sMap.put("fechaCaptura", fechaCaptura);
        sMap.put("tipoCaptura", tipo);
        sMap.put("nombreCaptura", name);
        sMap.put("idCaptura", id);
        sMap.put("ubica", ubica);
        sMap.put("subUbica", subUbica);
        // ubica and subUbica come from the catalogue, while ubiActual and subUbiActual record the
        // session's location, so each record holds both where the asset should be and where it was
        // found.
        sMap.put("ubiActual", ubiName);
        sMap.put("subUbiActual", subUbiName);
        sMap.put("fullUbicaActual", ubicacion);
        sMap.put("capturadoPor", usuario);

        // For example, tipo "Inventario" writes to datos/inventario/general/data/<id>/<codigo>;
        // updateChildren merges these keys and leaves any other existing keys of that record in
        // place.
        fBase.getReference().child("datos").child(tipo.toLowerCase()).child("general/data").child(id).child(codigo)
                .updateChildren(sMap).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                Toast.makeText(InventarioActivity.this, "Activo registrado: " + codigo, Toast.LENGTH_LONG).show();
                //actualizar el estado de la sesión
                Map<String, Object> uMap = new HashMap<>();

                // Inventario headers use English key names and the other session types use Spanish
                // ones, so the map is keyed by type.
                if (tipo.equals("Inventario")) {
                    uMap.put("Status", "En progreso");
                    uMap.put("LastCapture", fechaCaptura);
                } else {
                    uMap.put("Estado", "En progreso");
                    uMap.put("UltCap", fechaCaptura);
                }
                //las transferencias no actualizan la cabecera de la sesión
                if (!tipo.equals("Transfers")) {
                    fBase.getReference().child("datos").child(tipo.toLowerCase()).child("general/head").child(id).updateChildren(uMap);
                }

                // Checked only after the main write succeeds, so a failed capture is never
                // mirrored into the disposal session.
                if (mCbDescarte.isChecked()) {
                    // The disposal header takes only its own keys, not the Inventario ones.
                    uMap.clear();
                    uMap.put("Estado", "En progreso");
                    uMap.put("UltCap", fechaCaptura);
                    // The same sMap is written, so the disposal copy keeps tipoCaptura and
                    // idCaptura of the originating session; neither this write nor the header
                    // update is observed for success or failure.
                    fBase.getReference().child("datos").child("descarte").child("general/data").child(id).child(codigo).updateChildren(sMap);
                    fBase.getReference().child("datos").child("descarte").child("general/head").child(id).updateChildren(uMap);
                }

                // Runs only on success; on failure the filled form stays as it is, so the user can
                // retry.
                clearAll();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // The form is not cleared here, and no header or disposal write is attempted.
                Toast.makeText(InventarioActivity.this, "ERROR al registrar el activo. Vuelva a intentarlo", Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Resets the form to its waiting-for-scan state: register and checkbox disabled, checkbox
     * unchecked, code field empty and not editable, scanner enabled again.
     */
    private void clearAll() {

        mBtRegistrar.setEnabled(false);
        mEtCodigo.setText("");
        mEtCodigo.setEnabled(false);
        mTvMarca.setText("");
        mTvModelo.setText("");
        mTvDescrip.setText("");
        mTvTipo.setText("");
        mTvEstado.setText("");
        mTvFecha.setText("");
        mTvUbica.setText("");
        mTvSubUbica.setText("");
        mCbDescarte.setChecked(false);
        mCbDescarte.setEnabled(false);
        mIvBarCode.setEnabled(true);
        // Removes the dark grey that datosDelActivo sets while scanning is locked.
        mIvBarCode.setBackgroundColor(getResources().getColor(R.color.transparent));

    }

    /**
     * A single read of the session header that only fills the created-by label; the tipo parameter
     * shadows the field but carries the same value at the call site.
     */
    private void buscarInfoSession(String tipo) {

        fBase.getReference().child("datos").child(tipo.toLowerCase()).child("general").child("head").child(id)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        // Inventario headers map to InventarioClass and other types to
                        // SessionClass, whose getters differ in name.
                        if (tipo.equals("Inventario")) {
                            InventarioClass ac = snapshot.getValue(InventarioClass.class);
                            String creado = ac.getCreatedBy();
                            mTvCreatedBy.setText(creado);
                        } else {
                            SessionClass sc = snapshot.getValue(SessionClass.class);
                            String creado = sc.getCreaterBy();
                            mTvCreatedBy.setText(creado);
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Matches the request code used when CodigoActivity is started; if the result carries no
        // data, the exception is caught and only printed.
        if (requestCode == 0) {
            try {
                String codigo = data.getStringExtra("Codigo");
                mEtCodigo.setText(codigo);

                // Transfers skip the duplicate check and go straight to the catalogue; every other
                // type first checks whether this code is already in this session.
                if (tipo.equals("Transfers")) {
                    datosDelActivo(codigo);
                } else {
                    //verificar si el activo ya ha sido usado
                    buscarInfoActivo(codigo, tipo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Gatekeeper for non-Transfers sessions: the catalogue lookup runs only when no record exists
     * under this session id for the code.
     */
    private void buscarInfoActivo(String codigo, String tipo) {

        fBase.getReference().child("datos").child(tipo.toLowerCase()).child("general/data").child(id).child(codigo)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        if (snapshot.exists()) {
                            // Reads subUbiActual as written by registrarCaptura to tell the user
                            // where the earlier capture was made.
                            String subUbicaActual = snapshot.child("subUbiActual").getValue().toString();
                            Toast.makeText(InventarioActivity.this, "Este código ya fue capturado en la Sub-ubicación: "
                                    + subUbicaActual, Toast.LENGTH_LONG).show();
                        } else {
                            //traer información del activo
                            datosDelActivo(codigo);
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

    }

    /**
     * Looks the code up in the company catalogue at datos/<empID>/global/<codigo>; the catalogue
     * is keyed by empID rather than by session type.
     */
    private void datosDelActivo(String codigo) {
        fBase.getReference().child("datos").child(empID).child("global").child(codigo)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        if (snapshot.exists()) {

                            Log.e("dataSnapshot", String.valueOf(snapshot));

                            // Each field is copied only when present, so an absent key keeps the
                            // empty text that clearAll left.
                            if (snapshot.child("marca").exists()) {
                                mTvMarca.setText(snapshot.child("marca").getValue().toString());
                            }
                            if (snapshot.child("modelo").exists()) {
                                mTvModelo.setText(snapshot.child("modelo").getValue().toString());
                            }
                            if (snapshot.child("descripcion").exists()) {
                                mTvDescrip.setText(snapshot.child("descripcion").getValue().toString());
                            }
                            if (snapshot.child("estado").exists()) {
                                mTvEstado.setText(snapshot.child("estado").getValue().toString());
                            }
                            if (snapshot.child("rubro").exists()) {
                                // The catalogue's rubro key fills the type label, which
                                // registrarCaptura saves as type.
                                mTvTipo.setText(snapshot.child("rubro").getValue().toString());
                            }
                            if (snapshot.child("fechaCaptura").exists()) {
                                mTvFecha.setText(snapshot.child("fechaCaptura").getValue().toString());
                            }
                            if (snapshot.child("ubicacion").exists()) {
                                mTvUbica.setText(snapshot.child("ubicacion").getValue().toString());
                            }
                            // A missing sub-location shows "NA", and that text is what
                            // registrarCaptura then saves as subUbica.
                            if (snapshot.child("subUbica").exists()) {
                                mTvSubUbica.setText(snapshot.child("subUbica").getValue().toString());
                            } else {
                                mTvSubUbica.setText("NA");
                            }

                            // Locks scanning until clearAll runs, either after a successful
                            // registration or from the clear icon, so the shown fields always
                            // belong to the code being registered.
                            mBtRegistrar.setEnabled(true);
                            mCbDescarte.setEnabled(true);
                            mIvBarCode.setEnabled(false);
                            mIvBarCode.setBackgroundColor(Color.DKGRAY);
                        } else {
                            // The form stays unchanged and scanning stays enabled, so the user can
                            // scan again.
                            Toast.makeText(InventarioActivity.this, "Este código no existe, verifique", Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    /**
     * Keeps the query and both listeners in fields so onDestroy can detach them.
     */
    private void buscarHistorial(String id, String tipo) {

        // Orders by fechaCaptura and keeps the last 100, so the list holds the most recent
        // captures of this session.
        historial = fBase.getReference().child("datos").child(tipo.toLowerCase()).child("general/data").child(id)
                .orderByChild("fechaCaptura").limitToLast(100);
        historialListener = historial.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Each value event restarts the count and the list, so a new capture
                        // rebuilds the whole list.
                        lAll = snapshot.getChildrenCount();
                        lChilds = 0;
                        arrayList.clear();

                        Log.e("lAll", String.valueOf(lAll));

                        // The child listener first delivers every existing child in ascending
                        // fechaCaptura order. The list is built from those callbacks, so the
                        // listener that the value before added is removed first.
                        if (historialChildListener != null) {
                            historial.removeEventListener(historialChildListener);
                        }
                        historialChildListener = historial.addChildEventListener(new ChildEventListener() {
                                    @Override
                                    public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

                                        // Only children with sub-keys are mapped and counted
                                        // toward lChilds.
                                        if (snapshot.hasChildren()) {
                                            HistorySession hs = snapshot.getValue(HistorySession.class);
                                            lChilds = lChilds + 1;

                                            Log.e("lChils", String.valueOf(lChilds));

                                            String ID = hs.getCodigo();
                                            String Piso = hs.getUbiActual();
                                            String Date = hs.getFechaCaptura();
                                            String Usuario = hs.getCapturadoPor();
                                            String Ubica = hs.getSubUbiActual();

                                            ConsultClass cc = new ConsultClass(ID, Piso, Date, Usuario, Ubica);
                                            arrayList.add(cc);

                                            // Children arrive oldest first, so the list is
                                            // reversed once it is complete; for example, three
                                            // captures at 09:00, 10:00 and 11:00 give [09, 10,
                                            // 11], which is displayed as [11, 10, 09].
                                            if (lAll == lChilds) {
                                                Collections.reverse(arrayList);
                                                ConsultAdapter consultAdapter = new ConsultAdapter(InventarioActivity.this,
                                                        R.layout.consultas, arrayList);
                                                mLvLatest.setAdapter(consultAdapter);
                                            }
                                        }

                                    }

                                    @Override
                                    public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

                                    }

                                    @Override
                                    public void onChildRemoved(@NonNull DataSnapshot snapshot) {

                                    }

                                    @Override
                                    public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {

                                    }
                                });

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

    }

    /**
     * Builds the same newest-first list as buscarHistorial from a separate query, but keeps no
     * reference to either listener in fields.
     */
    private void buscarTransferencias(String id, String tipo) {

        fBase.getReference().child("datos").child(tipo.toLowerCase()).child("general/data").child(id)
                .orderByChild("fechaCaptura").limitToLast(100)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        lAll = snapshot.getChildrenCount();
                        lChilds = 0;
                        arrayList.clear();

                        Log.e("lAll", String.valueOf(lAll));

                        // A fresh query is built inside each value event, and its onChildAdded
                        // callbacks fill arrayList exactly as buscarHistorial does.
                        fBase.getReference().child("datos").child(tipo.toLowerCase()).child("general/data").child(id)
                                .orderByChild("fechaCaptura").limitToLast(100)
                                .addChildEventListener(new ChildEventListener() {
                                    @Override
                                    public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

                                        if (snapshot.hasChildren()) {
                                            HistorySession hs = snapshot.getValue(HistorySession.class);
                                            lChilds = lChilds + 1;

                                            Log.e("lChils", String.valueOf(lChilds));

                                            String ID = hs.getCodigo();
                                            String Piso = hs.getUbiActual();
                                            String Date = hs.getFechaCaptura();
                                            String Usuario = hs.getCapturadoPor();
                                            String Ubica = hs.getSubUbiActual();

                                            ConsultClass cc = new ConsultClass(ID, Piso, Date, Usuario, Ubica);
                                            arrayList.add(cc);

                                            if (lAll == lChilds) {
                                                Collections.reverse(arrayList);
                                                ConsultAdapter consultAdapter = new ConsultAdapter(InventarioActivity.this,
                                                        R.layout.consultas, arrayList);
                                                mLvLatest.setAdapter(consultAdapter);
                                            }
                                        }

                                    }

                                    @Override
                                    public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

                                    }

                                    @Override
                                    public void onChildRemoved(@NonNull DataSnapshot snapshot) {

                                    }

                                    @Override
                                    public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {

                                    }
                                });

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

    }

}
