/*
 * Shows the locations of one building of one company, read live from
 * ubicaciones/{empid}/{edificioid}, and lets the user open a location for lookup, capture,
 * inventory counts or transfers. onResume attaches a counter listener and a child listener that
 * rebuild the Items list through setUpdates, and onPause detaches both, so each return to the
 * screen rebuilds the list from the database. Adding a location writes it under the next value of
 * a shared counter in config and then moves that counter forward. The add dialog can copy a name
 * from another building through company, building and location pickers. Inventory sessions for the
 * building are read from datos/inventario/general/head, shown in a filterable dialog and can be
 * created there, and the stored permission decides whether capture is offered.
 */
package com.ht507.sertracenactivos;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ht507.sertracenactivos.adapters.InventarioAdapter;
import com.ht507.sertracenactivos.adapters.UbicaAdapter;
import com.ht507.sertracenactivos.classes.InvHeadClass;
import com.ht507.sertracenactivos.classes.UbicaClass;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UbicaActivity extends AppCompatActivity {

    ListView mLv;

    TextView mTvQuest, mTvAddNew, mTvAddID;
    TextView mTvLID, mTvLUbica, mTvUser, mTvVersion;

    EditText mEtAddNew;
    Button mBtCancel, mBtReg, mBtNew;
    Button mBtNo, mBtSi, mBtOut;

    ProgressBar progressBar;

    /**
     * Each dialog is created once in onCreate and gets a new layout from setContentView every time
     * it is opened, so its views and click handlers come from the latest call. actionDialog serves
     * both the location action menu and the add-location form.
     */
    Dialog actionDialog, inventoryDialog, createInventoryDialog;

    UbicaAdapter ubicaAdapter;

    FirebaseDatabase dbRef;
    FirebaseAuth mAuth;

    /**
     * Backing list of the main ListView. It is cleared in onResume and refilled one entry per
     * child event by setUpdates.
     */
    ArrayList<UbicaClass> Items;

    /**
     * Inventory sessions found for this building. Callers clear it before LookforInventario,
     * because the child listener only appends to it.
     */
    ArrayList<InvHeadClass> aInv;

    /**
     * Context from the launching screen's extras plus the signed-in user's ID, email and
     * permission text. empid and edificioid also form the database path of this building's
     * locations.
     */
    String empresa, empid, edificio, edificioid, sUID, sPerm, sEmail;

    /**
     * Scratch values used by setUpdates while it walks one snapshot's children: the first child
     * gives strID and the second gives strUbica.
     */
    String strID, strUbica;
    /**
     * iLastID is the counter value plus one, and StrLastId is the same number as text. StrLastId
     * is the ID that showAdd displays and that the next new location is written under.
     */
    Integer iLastID;
    String StrLastId;
    /**
     * total is the number of inventory sessions the one-time query found, and contador counts the
     * ones the child listener has delivered so far. The dialog opens when the two are equal.
     */
    long contador, total;

    // The live listeners: the list and the counter are removed in onPause, as onResume adds them
    // again; the inventory lookup is replaced by the next one.
    ChildEventListener ubicaListener, invListener;
    ValueEventListener lastIdListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ubica);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        dbRef = FirebaseDatabase.getInstance();
        mAuth = FirebaseAuth.getInstance();

        // Any of these reads throws if there is no signed-in user or the intent has no extras. The
        // empty catch then leaves the remaining fields null, and the title below shows them as
        // "null".
        try {
            sUID = mAuth.getCurrentUser().getUid();
            sEmail = mAuth.getCurrentUser().getEmail();
            edificio = getIntent().getExtras().getString("edificio");
            edificioid = getIntent().getExtras().getString("edificioid");
            empid = getIntent().getExtras().getString("empid");
            empresa = getIntent().getExtras().getString("empresa");
            // The permission lookup is only started with a non-empty UID. Otherwise sPerm stays
            // null and showSelect treats the user as read-only.
            if (!TextUtils.isEmpty(sUID)) {
                checkPermisos(sUID);
            }
        } catch (Exception e) {

        }

        setTitle("Edificio: " + edificioid + " - " + edificio);

        mLv = findViewById(R.id.lvubica);

        Items = new ArrayList<>();

        aInv = new ArrayList<>();
        actionDialog = new Dialog(this);
        inventoryDialog = new Dialog(this);
        createInventoryDialog = new Dialog(this);

        progressBar = findViewById(R.id.progBar);
        progressBar.setVisibility(View.INVISIBLE);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAdd();
            }
        });

        FloatingActionButton fabBackend = findViewById(R.id.fabBackend);
        fabBackend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);

        // The ID and name are read back from the row's text views rather than from Items, so they
        // are whatever UbicaAdapter displayed in tvLID and tvLDescrip.
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView tvid = view.findViewById(R.id.tvLID);
                TextView tvUbi = view.findViewById(R.id.tvLDescrip);
                String id2 = tvid.getText().toString();
                String ubi = tvUbi.getText().toString();

                showSelect(id2, ubi);
            }
        });


    }

    private void checkPermisos(String zUID) {
        // A persistent listener, so sPerm follows later changes to the stored permission while the
        // activity lives. A missing node leaves sPerm at its previous value.
        dbRef.getReference().child("config/usuarios").child(zUID).child("permisos")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            sPerm = dataSnapshot.getValue(String.class);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }


    /**
     * Builds the action menu for one location. Each button handler captures this call's id and
     * ubica, so reopening the dialog for another row rebinds all of them.
     */
    private void showSelect(String id, String ubica) {
        actionDialog.setContentView(R.layout.ubica_select);
        actionDialog.setCancelable(false);
        Window window = actionDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        TextView mTvUSUbica = actionDialog.findViewById(R.id.tvUSUbica);
        Button mBtUSCancel = actionDialog.findViewById(R.id.btUSCancel);
        Button mBtUSCons = actionDialog.findViewById(R.id.btUSCons);
        Button mBtUSCap = actionDialog.findViewById(R.id.btUSCap);
        Button mBtInventario = actionDialog.findViewById(R.id.btInventory);
        Button mBtTransfers = actionDialog.findViewById(R.id.btTransfers);

        // sPerm is filled asynchronously by the listener in checkPermisos. Until it is, or with no
        // permission stored, the user is read-only, as on the details screen. A "lectura"
        // permission hides the capture button but keeps its space in the layout.
        if (sPerm == null || sPerm.equals("lectura")) {
            mBtUSCap.setVisibility(View.INVISIBLE);
        }

        mTvUSUbica.setText(ubica);

        mBtUSCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionDialog.dismiss();
            }
        });

        mBtUSCons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UbicaActivity.this, ConsultaActivity.class);
                intent.putExtra("empresa", empresa);
                intent.putExtra("empid", empid);
                intent.putExtra("edificio", edificio);
                intent.putExtra("edificioid", edificioid);
                intent.putExtra("ubica", ubica);
                intent.putExtra("ubicaid", id);

                startActivity(intent);
                actionDialog.dismiss();
            }
        });

        mBtUSCap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UbicaActivity.this, CapturaActivity.class);
                intent.putExtra("empresa", empresa);
                intent.putExtra("empid", empid);
                intent.putExtra("edificio", edificio);
                intent.putExtra("edificioid", edificioid);
                intent.putExtra("ubica", ubica);
                intent.putExtra("ubicaid", id);
                intent.putExtra("Mode", "Captura");

                startActivity(intent);
                actionDialog.dismiss();
            }
        });

        // aInv is emptied first because LookforInventario only appends. Without this, each press
        // would show the earlier sessions again as duplicates.
        mBtInventario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aInv.clear();
                LookforInventario(edificio, ubica);
                actionDialog.dismiss();
            }
        });

        // Transfers are not tied to an inventory session, so a fixed name and the ID "0" are sent.
        // This dialog stays open behind the new screen.
        mBtTransfers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectInventario("Transfers", "Transferencia", "0", ubica);
            }
        });

        actionDialog.show();
    }

    /**
     * Works in two steps. A one-time query counts the sessions whose Store equals the building
     * name. A child listener on the same query then delivers each session through onChildAdded,
     * and the dialog opens when the delivered count reaches that total. Example: three matching
     * sessions give total 3, and ShowInvDiag runs on the third onChildAdded.
     */
    private void LookforInventario(String edificio, String ubica) {
        try {
            dbRef.getReference().child("datos/inventario/general/head").orderByChild("Store").equalTo(edificio)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // With no matching session the dialog is still opened, empty, so the
                            // user can create the first session from its add button.
                            if (dataSnapshot.hasChildren()) {
                                total = dataSnapshot.getChildrenCount();
                                contador = 0;
                                // Only one inventory listener is kept. Detaching the previous one
                                // before attaching a new one stops repeated lookups from appending
                                // the same sessions to aInv more than once.
                                if (invListener != null) {
                                    dbRef.getReference().child("datos/inventario/general/head").orderByChild("Store").equalTo(edificio)
                                            .removeEventListener(invListener);
                                }
                                invListener = dbRef.getReference().child("datos/inventario/general/head").orderByChild("Store").equalTo(edificio)
                                        .addChildEventListener(new ChildEventListener() {
                                            @Override
                                            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                                                if (dataSnapshot.hasChildren()) {
                                                    InvHeadClass invHeadClass = dataSnapshot.getValue(InvHeadClass.class);
                                                    aInv.add(invHeadClass);

                                                    // After the first load, onChildAdded also fires for
                                                    // sessions created later. contador then passes
                                                    // total, so those sessions are added to aInv without
                                                    // reopening the dialog.
                                                    contador++;
                                                    if (total == contador) {
                                                        ShowInvDiag(ubica);
                                                    }

                                                }
                                            }

                                            @Override
                                            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                                            }

                                            @Override
                                            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                                            }

                                            @Override
                                            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {

                                            }
                                        });
                            } else {
                                progressBar.setVisibility(View.INVISIBLE);
                                Toast.makeText(UbicaActivity.this, "No hay Toma de inventario activa para esta sucursal", Toast.LENGTH_SHORT).show();
                                ShowInvDiag(ubica);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows aInv in a full-screen list with a text filter, an add button and a close button.
     * Tapping a session opens InventarioActivity for it together with the chosen location.
     */
    private void ShowInvDiag(String ubica) {
        inventoryDialog.setContentView(R.layout.inventory_diag);
        inventoryDialog.setCancelable(false);
        Window window = inventoryDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);

        ListView mLvInventory = inventoryDialog.findViewById(R.id.lvInventory);
        Button mBtClose = inventoryDialog.findViewById(R.id.btClose);
        FloatingActionButton mFabAdd = inventoryDialog.findViewById(R.id.fabAdd);
        EditText mEtFilter = inventoryDialog.findViewById(R.id.etFilter);

        // With an empty aInv no adapter is set, and the list stays blank until the filter sets
        // one.
        if (aInv.size() > 0) {
            InventarioAdapter inventarioAdapter = new InventarioAdapter(this, R.layout.inventory_details, aInv);
            mLvInventory.setAdapter(inventarioAdapter);
        }

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke builds a new adapter over the matching sessions. The match is
                // case-insensitive on Description: typing "gen" matches "INVENTARIO GENERAL". When
                // the text is empty the full aInv list is used.
                ArrayList<InvHeadClass> filtro = new ArrayList<>();

                String sBus = String.valueOf(s);
                for (InvHeadClass inv : aInv) {
                    if (!TextUtils.isEmpty(sBus)) {
                        if (inv.Description.toUpperCase().contains(sBus.toUpperCase())) {
                            filtro.add(inv);
                        }
                    } else {
                        filtro = aInv;
                    }
                }

                InventarioAdapter inventarioAdapter = new InventarioAdapter(UbicaActivity.this, R.layout.inventory_details, filtro);
                mLvInventory.setAdapter(inventarioAdapter);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        mEtFilter.addTextChangedListener(textWatcher);

        mLvInventory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The session ID and name are read from the row views tvID and tvDescription, as
                // InventarioAdapter displays them.
                TextView mTvID = view.findViewById(R.id.tvID);
                TextView mTvDescription = view.findViewById(R.id.tvDescription);
                String id2 = mTvID.getText().toString();
                String description = mTvDescription.getText().toString();

                SelectInventario("Inventario", description, id2, ubica);
                inventoryDialog.dismiss();
            }
        });

        mFabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateNewInvDiag(ubica);
                inventoryDialog.show();
            }
        });

        mBtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inventoryDialog.dismiss();
            }
        });


        inventoryDialog.show();
    }

    /**
     * Form for a new inventory session of this building. Description and period are stored
     * upper-cased, and both must be non-empty before anything is written.
     */
    private void CreateNewInvDiag(String ubica) {
        createInventoryDialog.setContentView(R.layout.inventory_create);
        createInventoryDialog.setCancelable(false);
        Window window = createInventoryDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        Button mBtClose = createInventoryDialog.findViewById(R.id.btClose);
        Button mBtCreate = createInventoryDialog.findViewById(R.id.btCreate);
        EditText mEtDescription = createInventoryDialog.findViewById(R.id.etDescription);
        EditText mEtPeriod = createInventoryDialog.findViewById(R.id.etPeriod);

        mBtCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String description = mEtDescription.getText().toString().toUpperCase();
                String period = mEtPeriod.getText().toString().toUpperCase();

                if (TextUtils.isEmpty(description)) {
                    mEtDescription.setError("Obligatorio");
                    return;
                }
                mEtDescription.setError(null);

                if (TextUtils.isEmpty(period)) {
                    mEtPeriod.setError("Obligatorio");
                    return;
                }
                mEtPeriod.setError(null);

                // The creation time uses the device's default time zone and locale, in the
                // yyyy-MM-dd HH:mm:ss pattern.
                String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
                // push() generates a unique key on the client without a round trip. The same key
                // is both the node name and the stored ID field, so the session can be found again
                // by either.
                String ID = dbRef.getReference().child("datos/inventario/general/head").push().getKey();

                Map<String, Object> newMap = new HashMap<>();
                newMap.put("ApprovedBy", "");
                newMap.put("CreatedBy", sEmail);
                newMap.put("DateApproved", "");
                newMap.put("DateCreated", date);
                newMap.put("Description", description);
                newMap.put("ID", ID);
                newMap.put("Period", period);
                newMap.put("Status", "Nuevo");
                // Store holds the building name, not its ID, and this is the field
                // LookforInventario filters on.
                newMap.put("Store", edificio);

                // Only after the write is confirmed are the dialogs closed and the sessions
                // reloaded. The reload reopens the inventory dialog, now including the new
                // session.
                dbRef.getReference().child("datos/inventario/general/head").child(ID).updateChildren(newMap).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        createInventoryDialog.dismiss();
                        if (inventoryDialog.isShowing()) {
                            inventoryDialog.dismiss();
                        }
                        if (actionDialog.isShowing()) {
                            actionDialog.dismiss();
                        }
                        aInv.clear();
                        LookforInventario(edificio, ubica);
                    }
                });

            }
        });

        mBtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createInventoryDialog.dismiss();
            }
        });

        createInventoryDialog.show();
    }

    /**
     * Opens InventarioActivity for one location. type separates an inventory count ("Inventario")
     * from a transfer ("Transfers"), and name and ID identify the session.
     */
    private void SelectInventario(String type, String sessionName, String sessionId, String ubica) {
        Intent intent = new Intent(UbicaActivity.this, InventarioActivity.class);
        intent.putExtra("subUbiName", ubica);
        intent.putExtra("ubiName", edificio);
        intent.putExtra("empresa", empresa);
        intent.putExtra("empid", empid);
        intent.putExtra("tipo", type);
        intent.putExtra("name", sessionName);
        intent.putExtra("ID", sessionId);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The counter listener is attached before the list loads, so StrLastId is normally ready
        // before the user can open the add dialog.
        LastId();
        // Items must be emptied here because the child listener attached in newRetrieveData
        // replays every existing location as onChildAdded. Otherwise each resume would duplicate
        // the list.
        Items.clear();
        progressBar.setVisibility(ProgressBar.VISIBLE);
        newRetrieveData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listeners are removed with the same database paths they were attached to. Removal
        // through any other reference would leave them active while the screen is paused.
        if (lastIdListener != null) {
            dbRef.getReference().child("config").removeEventListener(lastIdListener);
        }
        if (ubicaListener != null) {
            dbRef.getReference().child("ubicaciones").child(empid).child(edificioid).removeEventListener(ubicaListener);
        }
    }

    /**
     * Reuses actionDialog for the add form. The form's views go into fields rather than locals, so
     * the clone picker can later write the chosen name into mEtAddNew.
     */
    private void showAdd() {
        actionDialog.setTitle("Agregar ubicaci\u00f3n");
        actionDialog.setContentView(R.layout.add_ubica);

        Window window = actionDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        mTvAddID = actionDialog.findViewById(R.id.tvQID);
        mTvAddNew = actionDialog.findViewById(R.id.tvQuestion);
        mEtAddNew = actionDialog.findViewById(R.id.etQAddItem);
        mBtCancel = actionDialog.findViewById(R.id.btCancel);
        mBtReg = actionDialog.findViewById(R.id.btRegNew);
        Button mBtClone = actionDialog.findViewById(R.id.btClone);

        Log.e("id", "LastId" + StrLastId);

        // StrLastId is null until the counter listener has delivered a value, so the ID shown here
        // can be empty right after the screen opens.
        mTvAddID.setText(StrLastId);

        mTvAddNew.setText("Ingrese la ubicaci\u00f3n a agregar:");
        mEtAddNew.setHint("Ingrese la ubicaci\u00f3n");

        mBtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionDialog.dismiss();
            }
        });

        mBtReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strDes = mEtAddNew.getText().toString();

                if (!TextUtils.isEmpty(strDes)) {
                    // The new location gets the displayed ID, StrLastId, and only the name comes
                    // from the text field.
                    writeChanges(StrLastId, strDes);
                } else {
                    mEtAddNew.setError("Obligatorio");
                    Toast.makeText(UbicaActivity.this, "Debe ingresar la ubicaci\u00f3n a registrar", Toast.LENGTH_LONG ).show();
                }
            }
        });

        // El botón clonar muestra un diálogo para seleccionar empresa, edificio y ubicación
        mBtClone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCloneSelectorDialog();
            }
        });

        actionDialog.show();
    }
    
    /**
     * Muestra el diálogo para seleccionar empresa, edificio y ubicación para clonar
     */
    private void showCloneSelectorDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.clone_selector_dialog, null);
        builder.setView(dialogView);
        
        Dialog cloneDialog = builder.create();
        
        // The companies, buildings and locations lists are filled by asynchronous one-time reads.
        // The spinner listeners chain them, so a company choice reloads the buildings and a
        // building choice reloads the locations.
        Spinner spinnerCompanies = dialogView.findViewById(R.id.spinnerCompanies);
        Spinner spinnerBuildings = dialogView.findViewById(R.id.spinnerBuildings);
        ListView lvLocations = dialogView.findViewById(R.id.lvLocations);
        Button btCancel = dialogView.findViewById(R.id.btCancel);
        
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cloneDialog.dismiss();
            }
        });
        
        // Cargar empresas
        ArrayList<String> companyNames = new ArrayList<>();
        // companyIds is kept parallel to companyNames: index i of each describes the same company,
        // and the spinner position picks the ID. Companies without a name are skipped in both
        // lists, so the indexes stay aligned.
        ArrayList<String> companyIds = new ArrayList<>();
        ArrayAdapter<String> companyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, companyNames);
        companyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCompanies.setAdapter(companyAdapter);
        
        // Adapter para edificios
        ArrayList<String> buildingNames = new ArrayList<>();
        ArrayList<String> buildingIds = new ArrayList<>();
        ArrayAdapter<String> buildingAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, buildingNames);
        buildingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBuildings.setAdapter(buildingAdapter);
        
        // Cargar empresas de Firebase
        dbRef.getReference("empresas").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                companyNames.clear();
                companyIds.clear();
                
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    String name = snapshot.child("nombre").getValue(String.class);
                    String id = snapshot.child("id").getValue(String.class);
                    
                    if (name != null) {
                        // The label joins the stored id and name. The ID used for lookups is the
                        // "id" child, not the node key.
                        companyNames.add(id + " - " + name);
                        companyIds.add(id);
                    }
                }
                companyAdapter.notifyDataSetChanged();
                
                // Si hay empresas, cargar los edificios de la primera
                if (!companyIds.isEmpty()) {
                    loadBuildingsForCompany(companyIds.get(0), buildingNames, buildingIds, buildingAdapter, lvLocations, cloneDialog, spinnerBuildings);
                }
            }
            
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(UbicaActivity.this, "Error al cargar empresas", Toast.LENGTH_SHORT).show();
            }
        });
        
        // Listener para selección de empresa
        spinnerCompanies.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check covers selection events that arrive before the company list has
                // been filled.
                if (position >= 0 && position < companyIds.size()) {
                    String selectedEmpId = companyIds.get(position);
                    loadBuildingsForCompany(selectedEmpId, buildingNames, buildingIds, buildingAdapter, lvLocations, cloneDialog, spinnerBuildings);
                }
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        
        // Listener para selección de edificio
        spinnerBuildings.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The company ID is taken from the company spinner's current position, so this
                // event resolves against whichever company is selected now.
                if (position >= 0 && position < buildingIds.size() && !companyIds.isEmpty() && spinnerCompanies.getSelectedItemPosition() >= 0) {
                    String selectedEmpId = companyIds.get(spinnerCompanies.getSelectedItemPosition());
                    String selectedBldId = buildingIds.get(position);
                    loadLocationsForBuilding(selectedEmpId, selectedBldId, lvLocations, cloneDialog);
                }
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        
        cloneDialog.show();
        
        // Ajustar el tamaño del diálogo para que ocupe toda la pantalla
        Window window = cloneDialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
    
    /**
     * Replaces the building lists with the buildings stored under edificios/{companyId}. Each
     * building's ID is its node key and its label is the "edificio" child. Buildings without that
     * child are left out.
     */
    private void loadBuildingsForCompany(String companyId, ArrayList<String> buildingNames, ArrayList<String> buildingIds, ArrayAdapter<String> buildingAdapter, ListView lvLocations, Dialog cloneDialog, Spinner spinnerBuildings) {
        dbRef.getReference("edificios").child(companyId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                buildingNames.clear();
                buildingIds.clear();
                
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    String name = snapshot.child("edificio").getValue(String.class);
                    String id = snapshot.getKey();
                    
                    if (name != null) {
                        buildingNames.add(name);
                        buildingIds.add(id);
                    }
                }
                buildingAdapter.notifyDataSetChanged();
                
                // Si hay edificios, seleccionar el primero automaticamente. Its locations are loaded
                // here, as a selection that is already 0 calls no listener.
                if (!buildingIds.isEmpty()) {
                    spinnerBuildings.setSelection(0);
                    loadLocationsForBuilding(companyId, buildingIds.get(0), lvLocations, cloneDialog);
                } else {
                    // Si no hay edificios, pasar null para vaciar la lista de ubicaciones
                    loadLocationsForBuilding(companyId, null, lvLocations, cloneDialog);
                }
            }
            
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(UbicaActivity.this, "Error al cargar edificios", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * A null buildingId only empties the location list, with no database read.
     */
    private void loadLocationsForBuilding(String companyId, String buildingId, ListView lvLocations, Dialog dialog) {
        if (buildingId == null) {
            // No hay edificios: mostrar la lista vacía
            UbicaAdapter emptyAdapter = new UbicaAdapter(this, R.layout.listas, new ArrayList<>());
            lvLocations.setAdapter(emptyAdapter);
            return;
        }
        
        dbRef.getReference("ubicaciones").child(companyId).child(buildingId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                ArrayList<UbicaClass> locations = new ArrayList<>();
                
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    String name = snapshot.child("ubica").getValue(String.class);
                    String id = snapshot.child("id").getValue(String.class);
                    
                    if (name != null) {
                        // A location without an "id" child gets "0" as its ID. Only the name is
                        // used when it is picked.
                        locations.add(new UbicaClass(id != null ? id : "0", name));
                    }
                }
                
                // Usar el adapter personalizado UbicaAdapter con el layout de listas
                UbicaAdapter adapter = new UbicaAdapter(UbicaActivity.this, R.layout.listas, locations);
                lvLocations.setAdapter(adapter);
                lvLocations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // locations is the list given to this adapter, so the tapped position
                        // indexes the same row that is shown.
                        UbicaClass selected = locations.get(position);
                        
                        // Rellenar el campo de nueva ubicacion
                        mEtAddNew.setText(selected.getUbica());
                        
                        // Cerrar el dialogo (seleccion directa en un clic)
                        dialog.dismiss();
                    }
                });
            }
            
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(UbicaActivity.this, "Error al cargar ubicaciones", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Makes two separate writes: the location under its ID, then the shared counter set to that
     * ID. The counter listener then computes the next free ID. Example: saving with ID "42" sets
     * the counter to "42", and StrLastId becomes "43".
     */
    private void writeChanges(String ID, String Descrip) {

        try {
            UbicaClass datos = new UbicaClass(ID, Descrip);
            dbRef.getReference().child("ubicaciones").child(empid).child(edificioid).child(ID)
                    .setValue(datos);

            // Actualizar el último ID de ubicación
            dbRef.getReference().child("config").child("ubicaciones").child("id")
                    .setValue(ID);

            // setValue returns before the server answers, so this message follows the writes being
            // started. The catch only sees exceptions thrown while building them.
            Toast.makeText(UbicaActivity.this, "Se ha registrado la ubicaci\u00f3n", Toast.LENGTH_LONG).show();
            // Calling LastId replaces the counter listener with a new one, whose first callback
            // delivers the counter value as it stands now.
            LastId();
            actionDialog.dismiss();


        } catch (Exception e) {
            Toast.makeText(UbicaActivity.this, "Error al guardar la ubicaci\u00f3n, Intentelo de nuevo", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Reads the shared counter config/ubicaciones/id as text and keeps the next ID in StrLastId,
     * so "41" becomes "42". The listener stays attached until onPause or the next call, so
     * StrLastId follows later changes to the counter. If the value is missing or not a number, the
     * parse throws. StrLastId then keeps the raw value read, or null, and iLastID stays 0.
     */
    private void LastId() {
        if (lastIdListener != null) {
            dbRef.getReference().child("config").removeEventListener(lastIdListener);
        }
        lastIdListener = dbRef.getReference().child("config").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                iLastID = 0;
                try {
                    StrLastId = dataSnapshot.child("ubicaciones").child("id").getValue(String.class);
                    iLastID = Integer.parseInt(StrLastId) + 1;
                    StrLastId = iLastID.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Two listeners on the same path. The one-time read only detects a building with no locations,
     * since a child listener gives no callback for an empty node and the progress bar would
     * otherwise stay visible. The child listener feeds each add, change and removal to setUpdates
     * as "A", "S" or "R".
     */
    private void newRetrieveData() {

        dbRef.getReference().child("ubicaciones").child(empid).child(edificioid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    progressBar.setVisibility(ProgressBar.INVISIBLE);
                    Toast.makeText(UbicaActivity.this, "No se encontraron ubicaciones", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressBar.setVisibility(ProgressBar.INVISIBLE);
            }
        });
        ubicaListener = dbRef.getReference().child("ubicaciones").child(empid).child(edificioid).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey) {
                setUpdates(snapshot, "A");
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey) {
                setUpdates(snapshot, "S");
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                setUpdates(snapshot, "R");
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Reads one location snapshot by the order of its children, not by their names: the first
     * value becomes strID and the second strUbica, and once both are set the change is applied to
     * Items. The adapter is then rebuilt over the whole list.
     */
    private void setUpdates(DataSnapshot ds, String sTyp) {
        Integer cont = 0;
        Boolean grab = false;

        for (DataSnapshot data : ds.getChildren()) {

            try {
                cont++;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cont == 1) {
                strID = (String) data.getValue();
                grab = false;
            } else if (cont == 2) {
                strUbica = (String) data.getValue();
                grab = true;
            }
            if (grab) {
                if (sTyp.equals("S")) {
                    // The list position is that of the location with this ID: IDs come from a
                    // counter that all buildings share, so they need not run 1, 2, 3.
                    Items.set(position(strID), new UbicaClass(strID, strUbica));
                } else if (sTyp.equals("A")) {
                    Items.add(new UbicaClass(strID, strUbica));
                } else if (sTyp.equals("R")) {
                    Items.remove(position(strID));
                }
                grab = false;
            }
        }


        // Each event builds a new adapter. When the last location is removed, the list keeps its
        // previous adapter and only "No data" is shown.
        if (Items.size() > 0) {
            ubicaAdapter = new UbicaAdapter(this, R.layout.listas, Items);
            mLv.setAdapter(ubicaAdapter);
            progressBar.setVisibility(ProgressBar.INVISIBLE);
        } else {
            Toast.makeText(UbicaActivity.this, "No data", Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(ProgressBar.INVISIBLE);
        }
    }

    /**
     * Linear search by ID. Example: with IDs "12", "15" and "20" in Items, position("15") returns
     * 1. Returns -1 when no entry has that ID.
     */
    private int position(String id) {
        for (int i = 0; i < Items.size(); i++) {
            if (Items.get(i).getID().equals(id)) return i;
        }
        return -1;
    }

    /**
     * Goes back to the buildings list of the same company, passing empresa and empid so that
     * screen can reload, and then finishes this activity.
     */
    @Override
    public void onBackPressed() {
        {
            Log.e("TEST", "HERE");
            super.onBackPressed();
            try {
                Intent intent = new Intent(UbicaActivity.this, EdificiosActivity.class);
                intent.putExtra("empresa", empresa);
                intent.putExtra("empid", empid);
                startActivity(intent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
