/*
 * Shows a live list of captured assets stored in Firebase Realtime Database under "datos/<empid>",
 * for the company, building and location passed in the launching Intent. Each load first runs a
 * one-time existence check on a query, then hands the same query to listen(), which attaches a
 * child listener and replaces the previous one. Child events go through getUpdates or
 * getUpdatesByMe, which patch the shared Items list and then rebuild the on-screen ItemsFiltered
 * list through filterResults, using the text in the code filter box. onResume always starts with
 * the signed-in user's captures at this location, and onPause detaches the active listener.
 */
package com.ht507.sertracenactivos;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.ht507.sertracenactivos.adapters.ConsultaAdapter;
import com.ht507.sertracenactivos.classes.ConsultaClass;

import java.util.ArrayList;

public class ConsultaActivity extends AppCompatActivity {

    /**
     * Company, building and location names and ids, all read from the launching Intent's extras
     * and forwarded unchanged to DetallesActivity and, in part, to UbicaActivity.
     */
    String sEmpresa;
    String sEmpID;
    String sEdif;
    String sEdifID;
    String sUbica;
    String sUbicaID;
    /**
     * Location key in the form "empresa - edificio - ubica", compared against each asset's
     * "ubicacion" field by the per-location queries.
     */
    String sUbicaGlobal;
    String sUserEmail;
    TextWatcher filterTextWatcher;

    Button mBtAll;
    Button mBtMyC;
    Button mBtAllUbi;
    Button mBtMyUbi;
    ProgressBar progressBar;
    FirebaseAuth myAuth;
    FirebaseDatabase dbRef;
    TextView mTvConID;
    ListView mLv;
    /**
     * Items holds every asset the current listener has delivered, while ItemsFiltered holds the
     * subset shown, rebuilt from Items on each filter pass.
     */
    ArrayList<ConsultaClass> Items;
    ArrayList<ConsultaClass> ItemsFiltered;
    ConsultaAdapter mConsultAdapt;
    String StrUbiID;
    EditText mEtFilterCodigo;
    /**
     * lCons holds the child count of the last per-location check, and lCont how many of those
     * children the signed-in user captured.
     */
    long lCons, lCont;
    String StrUser;
    String IDArt;
    /**
     * Fields of the most recent snapshot processed, shared by getUpdates and getUpdatesByMe; they
     * keep their old values between events.
     */
    String strZCod,strZUbi,strZUser,strZFecha;
    Boolean bExist;
    Dialog questDialog;
    // The live query of the list shown, and its listener: each load replaces them.
    Query listQuery;
    ChildEventListener listListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consulta);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Database access is wrapped so a failure is only printed; dbRef then stays null, and any
        // later query on it would throw.
        myAuth = FirebaseAuth.getInstance();
        try{
            dbRef = FirebaseDatabase.getInstance();
        }catch(Exception ex){
            ex.printStackTrace();
        }

        // A missing signed-in user or missing extras throws here and is silently swallowed,
        // leaving the remaining fields null; sUbicaGlobal would then contain the text "null", for
        // example "A - null - null".
        try{
            StrUser = myAuth.getCurrentUser().getUid();
            sUserEmail = myAuth.getCurrentUser().getEmail();
            sEmpresa = getIntent().getExtras().getString("empresa");
            sEmpID = getIntent().getExtras().getString("empid");
            sEdif = getIntent().getExtras().getString("edificio");
            sEdifID = getIntent().getExtras().getString("edificioid");
            sUbica = getIntent().getExtras().getString("ubica");
            sUbicaID = getIntent().getExtras().getString("ubicaid");
            sUbicaGlobal = sEmpresa + " - " + sEdif + " - " + sUbica;
            Log.e("Ubicacion Global", sUbicaGlobal);
        }catch(Exception e){
        }
        // String concatenation prints "Consulta: null" when the "ubica" extra was absent.
        setTitle("Consulta: "+sUbica);
        Items = new ArrayList<>();
        ItemsFiltered = new ArrayList<>();
        mLv = findViewById(R.id.lvCons);
        mBtAll = findViewById(R.id.btAll);
        mBtAllUbi = findViewById(R.id.btAllUbi);
        mBtMyC = findViewById(R.id.btAllMyCap);
        mBtMyUbi = findViewById(R.id.btMyCapUbi);
        mEtFilterCodigo = findViewById(R.id.etFilterCodigo);
        questDialog = new Dialog(this);
        progressBar = findViewById(R.id.progBar);
        progressBar.setVisibility(View.INVISIBLE);
        // Filters only once Items holds data, so editing the box during an empty load does
        // nothing; otherwise each keystroke rebuilds the visible list.
        filterTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(Items.size() > 0){
                    filterResults(charSequence.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        mEtFilterCodigo.addTextChangedListener(filterTextWatcher);

        // Loading the whole company listing goes through a confirmation dialog first, because it
        // may be large.
        mBtAll.setOnClickListener(v -> {
            advertencia("all");
        });

        mBtAllUbi.setOnClickListener(v -> {
            // Each reload clears both lists and the adapter before querying, so rows from the
            // previous listing never mix with the new one.
            Items.clear();
            ItemsFiltered.clear();
            mLv.setAdapter(null);
            // The watcher is detached while the box is cleared, so the reset itself does not
            // trigger a filter pass, and is then reattached for typing.
            mEtFilterCodigo.removeTextChangedListener(filterTextWatcher);
            mEtFilterCodigo.setText("");
            mEtFilterCodigo.addTextChangedListener(filterTextWatcher);
            progressBar.setVisibility(View.VISIBLE);
            retrieveAllPerUbi(sUbicaGlobal);
        });

        mBtMyUbi.setOnClickListener(v -> {
            Items.clear();
            ItemsFiltered.clear();
            mLv.setAdapter(null);
            mEtFilterCodigo.removeTextChangedListener(filterTextWatcher);
            mEtFilterCodigo.setText("");
            mEtFilterCodigo.addTextChangedListener(filterTextWatcher);
            progressBar.setVisibility(View.VISIBLE);
            retrieveAllPerSucByMe(sUbicaGlobal, sUserEmail);
        });

        // The progress bar is shown before the dialog; choosing "No" in advertencia hides it
        // again.
        mBtMyC.setOnClickListener(v -> {
            progressBar.setVisibility(View.VISIBLE);
            advertencia("own");
        });

        // The asset code is taken from the clicked row's tvZCodigo view rather than from the list
        // data, then passed to DetallesActivity along with all six location extras.
        mLv.setOnItemClickListener((adapterView, view, i, l) -> {
            TextView tvCodigo = view.findViewById(R.id.tvZCodigo);
            mTvConID = tvCodigo;
            IDArt = mTvConID.getText().toString();
            Intent intSelConsul = new Intent(ConsultaActivity.this, DetallesActivity.class);
            intSelConsul.putExtra("ConSelID", IDArt);
            intSelConsul.putExtra("empresa", sEmpresa);
            intSelConsul.putExtra("empid", sEmpID);
            intSelConsul.putExtra("edificio", sEdif);
            intSelConsul.putExtra("edificioid", sEdifID);
            intSelConsul.putExtra("ubica", sUbica);
            intSelConsul.putExtra("ubicaid", sUbicaID);
            startActivity(intSelConsul);
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Case-insensitive substring match on each asset's codigo; for example, "ab" keeps "XAB12" but
     * drops "XYZ". Empty text copies all of Items. A fresh adapter is created on every call, so
     * the ListView always reflects the current ItemsFiltered.
     */
    private void filterResults(String text){
        ItemsFiltered.clear();
        if(text.isEmpty()){
            ItemsFiltered.addAll(Items);
        }else{
            for(ConsultaClass codigo : Items){
                if(codigo.getCodigo().toLowerCase().contains(text.toLowerCase())){
                    ItemsFiltered.add(codigo);
                }
            }
        }
        mConsultAdapt = new ConsultaAdapter(this, R.layout.lista_consulta, ItemsFiltered);
        mLv.setAdapter(mConsultAdapt);
    }

    /**
     * Reuses the single questDialog, replacing its content and click handlers on each call; typ
     * "all" loads the full company listing, and any other value loads only the user's own
     * captures.
     */
    private void advertencia(final String typ){
        questDialog.setContentView(R.layout.quest);
        questDialog.setCancelable(false);
        TextView mTvQuest = questDialog.findViewById(R.id.tvQuest);
        Button mBtYes = questDialog.findViewById(R.id.btYes);
        Button mBtNo = questDialog.findViewById(R.id.btNo);
        mTvQuest.setText("Esta operación puede tardar dependiendo de la cantidad de activos ¿Desea continuar?");
        mBtYes.setOnClickListener(v -> {
            Items.clear();
            ItemsFiltered.clear();
            mLv.setAdapter(null);
            // The watcher stays attached here, but Items was just cleared, so the size check in
            // onTextChanged skips filtering.
            mEtFilterCodigo.setText("");
            if(typ.equals("all")){
                retrieveAll();
            }else{
                retrieveOwn(sUserEmail);
            }
            progressBar.setVisibility(View.VISIBLE);
            questDialog.dismiss();
        });
        mBtNo.setOnClickListener(v -> {
            progressBar.setVisibility(View.INVISIBLE);
            questDialog.dismiss();
        });
        questDialog.show();
    }

    /**
     * Queries the company's "global" node for children whose "usuario" equals strUser. The
     * one-time read only decides between attaching the live listener and showing a no-data toast.
     */
    private void retrieveOwn(final String strUser){
        dbRef.getReference().child("datos").child(sEmpID).child("global").orderByChild("usuario").equalTo(strUser)
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    retrieveOwn_details(strUser);
                }else{
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(),"No hay datos en esta ubicación",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Firebase delivers onChildAdded once for every matching existing child and then for new ones,
     * so this single listener both fills the list and keeps it current.
     */
    private void retrieveOwn_details(final String strUser){
        listen(dbRef.getReference().child("datos").child(sEmpID).child("global").orderByChild("usuario").equalTo(strUser), new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                getUpdates(dataSnapshot, "A");
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                getUpdates(dataSnapshot, "S");
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                getUpdates(dataSnapshot, "R");
            }

            // Order changes are ignored; list order stays the order in which children were added.
            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    // sTyp: "A" = child added, "S" = child changed, "R" = child removed
    private void getUpdates(final DataSnapshot ds,final String sTyp){
        Integer cont = 0;
        Boolean grab = false;

        // The four fields are read from ds itself, not from sn, once per child of ds; a snapshot
        // with no children leaves them at the previous event's values.
        for(DataSnapshot sn : ds.getChildren()){
            try{
                cont++;
            }catch(Exception e){
                e.printStackTrace();
            }
            strZCod = ds.child("codigo").getValue().toString();
            strZUbi = ds.child("ubicacion").getValue().toString();
            strZUser = ds.child("usuario").getValue().toString();
            strZFecha = ds.child("fechaCaptura").getValue().toString();
            grab = true;
            // grab is set just before it is tested, and both event branches are empty, so this
            // block only resets the flag.
            if(grab){
                if(sTyp.equals("A") || sTyp.equals("S")){
                }else if(sTyp.equals("R")){

                }
                grab = false;
            }
        }

        if(sTyp.equals("A")){
            Items.add(new ConsultaClass(strZCod, strZUbi, strZUser, strZFecha));
        }else if(sTyp.equals("S")){
            Integer i = 0;
            for(ConsultaClass codigo : Items){
                i++;
                if(codigo.getCodigo().equals(strZCod)){
                    Items.set(i - 1,new ConsultaClass(strZCod, strZUbi, strZUser, strZFecha));
                }
            }
        }else if(sTyp.equals("R")){
            // d keeps the last 1-based position whose codigo matches, and 0 means no match. For
            // example, with codes [X, Y, Z], removing Y gives d = 2 and removes index 1.
            Integer i = 0;
            Integer d = 0;
            for(ConsultaClass codigo : Items){
                i++;
                if(codigo.getCodigo().equals(strZCod)){
                    Log.e("INDEX",String.valueOf(i));
                    d = i;
                }
            }
            if(d > 0){
                Items.remove(d - 1);
            }
        }

        // The filter box text is reapplied after every event, so live changes respect whatever the
        // user has typed.
        if(Items.size() > 0){
            filterResults(mEtFilterCodigo.getText().toString());
            progressBar.setVisibility(View.INVISIBLE);
        }else{
            progressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(this,"No data",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Same event handling as getUpdates, but an event changes Items only when the snapshot's
     * usuario equals sUserEmail. The sCorreo argument is not read.
     */
    private void getUpdatesByMe(final DataSnapshot ds, final String sTyp, final String sCorreo){
        Integer cont = 0;
        Boolean grab = false;

        for(DataSnapshot sn : ds.getChildren()){
            try{
                cont++;
            }catch(Exception e){
                e.printStackTrace();
            }
            strZCod = ds.child("codigo").getValue().toString();
            strZUbi = ds.child("ubicacion").getValue().toString();
            strZUser = ds.child("usuario").getValue().toString();
            strZFecha = ds.child("fechaCaptura").getValue().toString();
            grab = true;
            if(grab){
                if(sTyp.equals("A") || sTyp.equals("S")){
                }else if(sTyp.equals("R")){

                }
                grab = false;
            }
        }
        // Events for assets captured by other users leave Items untouched but still refresh the
        // list and progress bar below.
        if(strZUser.equals(sUserEmail)){
            if(sTyp.equals("A")){
                Items.add(new ConsultaClass(strZCod, strZUbi, strZUser, strZFecha));
            }else if(sTyp.equals("S")){
                Integer i = 0;
                for(ConsultaClass codigo : Items){
                    i++;
                    if(codigo.getCodigo().equals(strZCod)){
                        Items.set(i - 1,new ConsultaClass(strZCod, strZUbi, strZUser, strZFecha));
                    }
                }
            }else if(sTyp.equals("R")){
                Integer i = 0;
                Integer d = 0;
                for(ConsultaClass codigo : Items){
                    i++;
                    if(codigo.getCodigo().equals(strZCod)){
                        Log.e("INDEX",String.valueOf(i));
                        d = i;
                    }
                }
                if(d > 0){
                    Items.remove(d - 1);
                }
            }
        }
        if(Items.size() > 0){
            filterResults(mEtFilterCodigo.getText().toString());
            progressBar.setVisibility(View.INVISIBLE);
        }else{
            progressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(this,"No hay datos capturados por usted, buscando en el listado general", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unfiltered load of every asset under the company's "global" node, checked for existence
     * before the live listener is attached.
     */
    private void retrieveAll(){
        dbRef.getReference().child("datos").child(sEmpID).child("global").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    retrieveAll_details();
                }else{
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(),"No hay datos disponibles",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void retrieveAll_details(){
        listen(dbRef.getReference().child("datos").child(sEmpID).child("global"), new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                getUpdates(dataSnapshot, "A");
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                getUpdates(dataSnapshot, "S");
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                getUpdates(dataSnapshot, "R");
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Matches assets whose "ubicacion" equals strUbi exactly, so the Intent values must form the
     * same "empresa - edificio - ubica" text stored in the database.
     */
    private void retrieveAllPerUbi(final String strUbi){
        dbRef.getReference().child("datos").child(sEmpID).child("global").orderByChild("ubicacion").equalTo(strUbi).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    retrieveAllPerUbi_details(strUbi);
                }else{
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(),"No hay datos en esta ubicación",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void retrieveAllPerUbi_details(final String strUbi){
        listen(dbRef.getReference().child("datos").child(sEmpID).child("global").orderByChild("ubicacion").equalTo(strUbi), new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                getUpdates(dataSnapshot, "A");
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                getUpdates(dataSnapshot, "S");
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                getUpdates(dataSnapshot, "R");
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Reads the separate "porubi" node keyed by sUbicaID rather than filtering "global"; strUbiSuc
     * is only logged.
     */
    private void retrieveAllPerSuc(final String strUbiSuc){
        Log.e("Sucursal",strUbiSuc);
        dbRef.getReference().child("datos").child(sEmpID).child("porubi").child(sUbicaID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    retrieveAllPerSuc_details(strUbiSuc);
                }else{
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(),"No hay datos en esta ubicación",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void retrieveAllPerSuc_details(final String strUbiSuc){
        // Children of this node feed the same getUpdates handler, so they are expected to carry
        // the same codigo, ubicacion, usuario and fechaCaptura fields.
        listen(dbRef.getReference().child("datos").child(sEmpID).child("porubi").child(sUbicaID), new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                getUpdates(dataSnapshot, "A");
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                getUpdates(dataSnapshot, "S");
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                getUpdates(dataSnapshot, "R");
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Fetches every asset at this location once and counts those whose usuario equals zUserMail. A
     * count above zero loads only the user's captures here; zero falls back to the "porubi"
     * listing. For example, 5 assets with 2 by the user give lCons = 5 and lCont = 2, so the
     * user's view is chosen.
     */
    private void retrieveAllPerSucByMe(final String strUbiSuc, final String zUserMail){
        dbRef.getReference().child("datos").child(sEmpID).child("global").orderByChild("ubicacion").equalTo(strUbiSuc).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    lCons = dataSnapshot.getChildrenCount();
                    lCont = 0;
                    for(DataSnapshot sn : dataSnapshot.getChildren()){
                        // getValue(String.class) may return null; calling equals on zUserMail
                        // keeps a missing usuario from throwing.
                        String userEmail = sn.child("usuario").getValue(String.class);
                        if(zUserMail.equals(userEmail)){
                            lCont++;
                        }
                    }
                    Log.e("contador",String.valueOf(lCont));
                    // lCont counts the user's assets of this query alone.
                    if(lCont > 0){
                        // The details load is passed the sUbicaGlobal and sUserEmail fields, not
                        // this method's arguments; onResume and both callers pass those same
                        // fields anyway.
                        retrieveAllPerSucByMe_details(sUbicaGlobal,sUserEmail);
                    }else{
                        Toast.makeText(getApplicationContext(), "Buscando en listado general...", Toast.LENGTH_SHORT).show();
                        retrieveAllPerSuc(sUbicaGlobal);
                    }
                }else{
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(),"No hay datos en esta ubicación",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void retrieveAllPerSucByMe_details(final String strUbiSuc, final String sUser){
        // Listens to the whole location and leaves the per-user filtering to getUpdatesByMe,
        // because a query can order by only one child.
        listen(dbRef.getReference().child("datos").child(sEmpID).child("global").orderByChild("ubicacion").equalTo(strUbiSuc), new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                getUpdatesByMe(dataSnapshot, "A", sUser);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                getUpdatesByMe(dataSnapshot, "S", sUser);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                getUpdatesByMe(dataSnapshot, "R", sUser);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /** Only the latest load keeps adding to the list, and none while the screen is away. */
    private void listen(Query query, ChildEventListener listener){
        // The previous listener is removed first, so a listing still loading cannot add rows to
        // Items after a new load has cleared it.
        stopListening();
        listQuery = query;
        listListener = query.addChildEventListener(listener);
    }

    /**
     * listQuery is not reset after removal, so a second call removes the same listener again
     * before any new one is attached.
     */
    private void stopListening(){
        if(listQuery != null){
            listQuery.removeEventListener(listListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching here means no events reach the list while the screen is hidden; onResume
        // rebuilds the list from scratch.
        stopListening();
    }

    /**
     * Runs after onCreate as well, so the first listing every time the screen appears is the
     * user's own captures at this location, falling back to the location listing when the user has
     * none.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mLv.setAdapter(null);
        Items.clear();
        ItemsFiltered.clear();
        mEtFilterCodigo.removeTextChangedListener(filterTextWatcher);
        mEtFilterCodigo.setText("");
        mEtFilterCodigo.addTextChangedListener(filterTextWatcher);
        progressBar.setVisibility(View.VISIBLE);
        retrieveAllPerSucByMe(sUbicaGlobal, sUserEmail);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_consulta, menu);
        return true;
    }

    /**
     * Two menu entries reload the list: filtro_sucursal loads the "porubi" listing, and
     * filtro_pormisuc loads the same view as onResume.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.filtro_sucursal) {
            Log.e("SUC", "AQUI");
            Items.clear();
            ItemsFiltered.clear();
            mEtFilterCodigo.removeTextChangedListener(filterTextWatcher);
            mEtFilterCodigo.setText("");
            mEtFilterCodigo.addTextChangedListener(filterTextWatcher);
            progressBar.setVisibility(View.VISIBLE);
            retrieveAllPerSuc(sUbicaGlobal);
            return true;
        }
        if(id == R.id.filtro_pormisuc){
            Log.e("SUCporMi", "AQUI");
            Items.clear();
            ItemsFiltered.clear();
            mEtFilterCodigo.removeTextChangedListener(filterTextWatcher);
            mEtFilterCodigo.setText("");
            mEtFilterCodigo.addTextChangedListener(filterTextWatcher);
            progressBar.setVisibility(View.VISIBLE);
            retrieveAllPerSucByMe(sUbicaGlobal, sUserEmail);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * After default back handling, opens UbicaActivity with only the company and building extras,
     * so location selection starts again there, then finishes this screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try{
            Intent intP = new Intent(ConsultaActivity.this, UbicaActivity.class);
            intP.putExtra("empresa", sEmpresa);
            intP.putExtra("empid", sEmpID);
            intP.putExtra("edificio", sEdif);
            intP.putExtra("edificioid", sEdifID);
            startActivity(intP);
            finish();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
