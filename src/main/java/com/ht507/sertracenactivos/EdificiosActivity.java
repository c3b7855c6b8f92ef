/*
 * Lists the buildings of one company, stored in the Firebase Realtime Database under
 * edificios/<empid>, and lets the user add a new building whose ID comes from the counter at
 * config/edificios/id. onCreate reads empresa and empid from the intent extras and wires up the
 * list and buttons. Each onResume refreshes the next ID through LastId, clears Items and, when
 * empid is set, starts newRetrieveData, whose child listener feeds setUpdates to rebuild the list.
 * onPause detaches both live listeners. Tapping a row opens UbicaActivity, and the add dialog can
 * prefill its name from a building picked in another company through two chained pick dialogs.
 */
package com.ht507.sertracenactivos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ht507.sertracenactivos.adapters.EdifAdapter;
import com.ht507.sertracenactivos.classes.EdifClass;

import java.util.ArrayList;

public class EdificiosActivity extends AppCompatActivity {

    //Firebase
    FirebaseDatabase dbRef;

    //Edit Text
    EditText mEtAddNew;

    //Text View
    TextView mTvAddID, mTvQuest, mTvAddNew, mTvLUbica, mTvLID, mTvVersion, mTvUser;

    //Buttons
    Button mBtCancel, mBtReg, mBtNew, mBtNo, mBtSi, mBtOut;

    //List View
    ListView mLv;

    //Progress Bar
    ProgressBar progressBar;

    //var
    Dialog addDialog;
    /**
     * strID and strUbica are scratch values that setUpdates overwrites for each building snapshot
     * before acting on them.
     */
    String strID, strUbica, empid, empresa;
    /**
     * Items is the backing list handed to every EdifAdapter. It is rebuilt only from the
     * child-listener events.
     */
    ArrayList<EdifClass> Items;


    //last id
    String StrLastId;
    /**
     * iLastID holds the next ID as a number, or 0 when the stored counter is missing or not
     * numeric.
     */
    Integer iLastID;

    /**
     * A new adapter replaces this one after every building event.
     */
    EdifAdapter edifAdapter;

    // The live listeners, removed in onPause: onResume adds them again.
    ChildEventListener edifListener;
    ValueEventListener lastIdListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edificios);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Firebase
        dbRef = FirebaseDatabase.getInstance();

        //List View
        mLv = findViewById(R.id.lvedif);

        //Items
        Items = new ArrayList<>();

        // The dialog is created once and reused: showAdd sets its content view again on every
        // open, so mEtAddNew and the buttons always point at the latest inflated layout.
        addDialog = new Dialog(this);

        //Progress bar
        // Crear instancia del ProgressBar
        progressBar = findViewById(R.id.progBar);
        // Ocultar el ProgressBar por defecto
        progressBar.setVisibility(View.INVISIBLE);

        //Get data from previous view
        try {

            // Without extras, getExtras returns null and the call throws. The catch swallows that,
            // leaving empid and empresa null, so onResume skips loading and the title shows
            // "null".
            Bundle extras = getIntent().getExtras();
            empresa = extras.getString("empresa");
            empid = extras.getString("empid");

        }catch (Exception e){
            e.printStackTrace();
        }

        setTitle("Empresa: " + empid+" - "+empresa);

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
            }});
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The ID and name are read from the tapped row's own views, not from Items. This
                // relies on the row layout containing tvLDescrip and tvLID.
                mTvLUbica = view.findViewById(R.id.tvLDescrip);
                mTvLID = view.findViewById(R.id.tvLID);

                String ubiID = mTvLID.getText().toString();

                Intent intent = new Intent(EdificiosActivity.this, UbicaActivity.class);

                intent.putExtra("edificio", mTvLUbica.getText().toString());
                intent.putExtra("edificioid", ubiID);
                intent.putExtra("empid", empid);
                intent.putExtra("empresa", empresa);
                startActivity(intent);
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // LastId runs on every resume because onPause removed the counter listener.
        LastId();

        // The list is cleared because the child listener added below replays every existing
        // building as onChildAdded. Without the clear, each resume would duplicate the rows.
        Items.clear();

        // With no company ID nothing is loaded, and the progress bar stays hidden.
        if (!TextUtils.isEmpty(empid)){
            progressBar.setVisibility(View.VISIBLE);
            newRetrieveData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (lastIdListener != null) {
            dbRef.getReference().child("config").removeEventListener(lastIdListener);
        }
        if (edifListener != null) {
            // edifListener is only set when empid was non-empty, so the same path is rebuilt here
            // to remove it.
            dbRef.getReference().child("edificios").child(empid).removeEventListener(edifListener);
        }
    }

    private void showAdd() {
        addDialog.setTitle("Agregar ubicación");
        addDialog.setContentView(R.layout.add_edificio);

        final Window window = addDialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        mTvAddID = addDialog.findViewById(R.id.tvQID);
        mTvAddNew = addDialog.findViewById(R.id.tvQuestion);
        mEtAddNew = addDialog.findViewById(R.id.etQAddItem);


        mBtCancel = addDialog.findViewById(R.id.btCancel);
        mBtReg = addDialog.findViewById(R.id.btRegNew);
        Button mBtClone = addDialog.findViewById(R.id.btClone);

        // The proposed ID is whatever LastId last computed. If the counter has not arrived yet,
        // StrLastId is still null.
        mTvAddID.setText(StrLastId);
        mTvAddNew.setText("Ingrese la ubicación a agregar:");
        mEtAddNew.setHint("Ingrese la ubicación");

        mBtClone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showCompanySelectionDialog();
            }
        });

        mBtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDialog.dismiss();
            }
        });

        mBtReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strDes = mEtAddNew.getText().toString();

                if (!TextUtils.isEmpty(strDes)) {

                    // The displayed next ID becomes the new building's key.
                    writeChanges(StrLastId, strDes);

                } else {
                    mEtAddNew.setError("Obligatorio");
                    Toast.makeText(EdificiosActivity.this, "Debe ingresar el edificio a registrar", Toast.LENGTH_LONG).show();

                }
            }
        });

        addDialog.show();
    }

    /**
     * Writes the building under edificios/<empid>/<ID> and then stores that same ID as the shared
     * counter. For example, ID "8" makes the next StrLastId "9". Because setValue is not awaited,
     * the success toast appears once the writes are queued, and the catch only sees exceptions
     * thrown while building the requests.
     */
    private void writeChanges(String ID, String Descrip) {
        try {
            //Object
            EdifClass datos = new EdifClass(ID, Descrip);

            dbRef.getReference()
                    .child("edificios")
                    .child(empid)
                    .child(ID)
                    .setValue(datos);

            //guardar el valor del ultimo ID
            dbRef.getReference()
                    .child("config").child("edificios")
                    .child("id")
                    .setValue(ID);

            Toast.makeText(EdificiosActivity.this, "Se ha registrado el edificio", Toast.LENGTH_LONG).show();

            // The active counter listener also fires when config changes; calling LastId here
            // replaces it with a fresh one.
            LastId();

            addDialog.dismiss();

        } catch (Exception e) {
            Toast.makeText(EdificiosActivity.this, "Error al guardar el edifcio, Intentelo de nuevo", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Keeps StrLastId one above the stored counter: "7" in config/edificios/id gives "8". The
     * listener, one at a time, fires again whenever config changes. If the value is missing,
     * StrLastId stays null; if it is not numeric, StrLastId keeps the raw text. In both cases
     * iLastID is 0.
     */
    private void LastId() {
        if (lastIdListener != null) {
            dbRef.getReference().child("config").removeEventListener(lastIdListener);
        }
        lastIdListener = dbRef.getReference()
                .child("config")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        iLastID = 0;
                        try {
                            StrLastId = dataSnapshot.child("edificios").child("id").getValue(String.class);

                            //Increase +1
                            iLastID = Integer.parseInt(StrLastId) + 1;

                            StrLastId = iLastID.toString();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

    }

    /**
     * Two listeners are used because a child listener fires nothing for an empty node. The
     * one-time value read covers that case by hiding the progress bar and showing a message, while
     * the child listener fills and updates the list.
     */
    private void newRetrieveData() {

        dbRef.getReference()
                .child("edificios")
                .child(empid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (!dataSnapshot.exists()) {
                            //Ocultando el ProgressBar
                            progressBar.setVisibility(View.INVISIBLE);
                            Toast.makeText(EdificiosActivity.this, "No se encontraron edificios", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        //Ocultando el ProgressBar
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });


        // Delivers every existing building as onChildAdded first, then later changes. It stays
        // registered until onPause.
        edifListener = dbRef.getReference()
                .child("edificios")
                .child(empid)
                .addChildEventListener(new ChildEventListener() {

                    // Counts adds and changes seen by this listener instance. It restarts at 0 on
                    // every resume because a new listener is created each time.
                    Integer c = 0;

                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {


                        setUpdates(dataSnapshot,"A");

                        //Incrementar el contador
                        c = c + 1;
                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                        //incrementar el contador
                        c = c + 1;

                        setUpdates(dataSnapshot, "S");
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {

                        setUpdates(dataSnapshot, "R");
                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Turns one building snapshot into one list edit: "A" appends, "S" replaces and "R" removes
     * the entry with the same ID. The first child value is taken as the name and the second as the
     * ID. For example, children "Torre A" and "8" append EdifClass("8", "Torre A"). A snapshot
     * with fewer than two children changes nothing, and children after the second are ignored
     * because grab was reset.
     */
    private void setUpdates(DataSnapshot ds, String sTyp){
        //set a counter
        Integer cont = 0;
        Boolean grab = false;

        for (DataSnapshot data : ds.getChildren()){

            try{
                //Increase counter
                cont = cont +1;

            }catch (Exception e){e.printStackTrace();}

            // grab turns true only on the second child, so the edit runs once, after both the name
            // and the ID have been read.
            if (cont == 1){
                strUbica = (String) data.getValue();
                grab = false;
            }else if (cont == 2){
                strID = (String) data.getValue();
                grab = true;
            }

            // For "S" and "R" the list position is that of the building with this ID: IDs come
            // from a counter that all companies share, so they need not run 1, 2, 3.
            if (grab){

                //Actualiza el item en la lista al cambiar en firebase

                if (sTyp.equals("S")){

                    //set the item in the list
                    Items.set(position(strID), new EdifClass(strID, strUbica));

                }else if (sTyp.equals("A")){
                    Items.add(new EdifClass(strID, strUbica));

                    //se usa al borrar un item
                }else if (sTyp.equals("R")){
                    Items.remove(position(strID));

                }

                grab = false;
            }
        }

        //Assign adapter
        //create adapter

        if (Items.size() > 0){
            edifAdapter = new EdifAdapter(this, R.layout.listas, Items);
            mLv.setAdapter(edifAdapter);
            //Ocultando el ProgressBar
            progressBar.setVisibility(View.INVISIBLE);
        }else{
            Toast.makeText(this, "No data", Toast.LENGTH_SHORT).show();
            //Ocultando el ProgressBar
            progressBar.setVisibility(View.INVISIBLE);
        }


    }

    /**
     * Linear search of Items by ID. It returns the first match, or -1 when no entry has that ID.
     */
    private int position(String id) {
        for (int i = 0; i < Items.size(); i++) {
            if (Items.get(i).getID().equals(id)) return i;
        }
        return -1;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes this activity; MainActivity is then started
        // explicitly.
        super.onBackPressed();

        try{

            Intent intent = new Intent(EdificiosActivity.this,MainActivity.class);
            startActivity(intent);
            finish();

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void showCompanySelectionDialog() {

        Dialog companyDialog = new Dialog(this);
        companyDialog.setTitle("Seleccione una empresa");
        companyDialog.setContentView(R.layout.listas);

        // companyNames and companyIds are parallel lists filled together, so a picked label's
        // index is also the index of its ID. A company with no name is skipped in both; one with a
        // name but no ID still shows as "null - name".
        ArrayList<String> companyNames = new ArrayList<>();
        ArrayList<String> companyIds = new ArrayList<>();

        dbRef.getReference("empresas").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    String name = snapshot.child("nombre").getValue(String.class);
                    String id = snapshot.child("id").getValue(String.class);
                    if (name != null) {
                        companyNames.add(id + " - " + name);
                        companyIds.add(id);
                    }
                }

                // Create the selection dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(EdificiosActivity.this);
                builder.setTitle("Seleccione Empresa");
                builder.setItems(companyNames.toArray(new String[0]), (dialog, which) -> {
                   // Guards the index before it is used with companyIds.
                   if (which >= 0 && which < companyIds.size()) {
                        showBuildingSelectionDialog(companyIds.get(which));
                    }
                });
                builder.show();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(EdificiosActivity.this, "Error al cargar empresas", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Loads the chosen company's buildings once and offers their "edificio" names. Picking one
     * only copies the name into the add field; nothing is written until the user presses register.
     */
    private void showBuildingSelectionDialog(String selectedEmpId) {
     ArrayList<String> buildingNames = new ArrayList<>();

        dbRef.getReference("edificios").child(selectedEmpId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    String name = snapshot.child("edificio").getValue(String.class);
                    if (name != null) buildingNames.add(name);
                }

                // If no building has a name, the pick dialog is not shown.
                if (buildingNames.isEmpty()) {
                    Toast.makeText(EdificiosActivity.this, "No hay edificios en esta empresa", Toast.LENGTH_SHORT).show();
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(EdificiosActivity.this);
                builder.setTitle("Seleccione Edificio para Clonar");
                builder.setItems(buildingNames.toArray(new String[0]), (dialog, which) -> {
                     if (which >= 0 && which < buildingNames.size()) {
                        // mEtAddNew belongs to the add dialog, which is still open behind this
                        // picker, so the chosen name lands in its field.
                        mEtAddNew.setText(buildingNames.get(which));
                    }
                });
                builder.show();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(EdificiosActivity.this, "Error al cargar edificios", Toast.LENGTH_SHORT).show();
            }
        });
    }

}
