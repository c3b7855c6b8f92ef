/*
 * Shows one asset record from the realtime database, with its main photo and an optional second
 * photo, and lets a user with write permission recapture, edit, delete, duplicate or rename it.
 * onCreate reads the extras, and checkPermisos then starts busquedaInfo, whose listener fills the
 * views and schedules checkFiles; checkFiles uses a cached JPEG under the company folder or
 * fetches it from cloud storage through infoFoto and ImageDownloader. Cached photos of 1024 KB or
 * more go through ReduceFileSize and rotateDesfile, which downsample the photo, turn it upright
 * and replace the cached file. Static fields (DA, iv, dialog, directory, destFile, mTvImgSize,
 * sFile) let the static task and method reach the screen. Duplication and renaming chain
 * asynchronous database and storage calls through callbacks, and each step starts only after the
 * previous one has reported back.
 */
package com.ht507.sertracenactivos;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.ht507.sertracenactivos.classes.CapturaClass;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class DetallesActivity extends AppCompatActivity {
    /**
     * Only busquedaInfo fills these views, and several are read back later. The delete and edit
     * buttons read mTvCodigo, and createRenamedAsset and createSingleDuplicateAsset read the
     * purchase fields, copying their displayed text rather than the database values.
     */
    TextView mTvUbica, mTvRubro, mTvCodigo, mTvMarca, mTvModelo, mTvSerie, mTvServiceTag, mTvMacAddress, mTvDescrip,
            mTvCeCo, mTvRecap, mTvUsuario, mTvFotoType, mTvPrecioCompra,
            mTvFechaCompra, mTvVidaUtil, mTvProveedor, mTvFactura;
    /**
     * Static so that the static ReduceFileSize task and rotateDesfile can set the size label and
     * the picture. onCreate assigns them on every creation, so they always point at the views of
     * the latest DetallesActivity.
     */
    static TextView mTvImgSize;
    static ImageView iv;

    /**
     * Record values cached by busquedaInfo's listener. Codigo names the photo files (Codigo.jpg
     * and Codigo-1.jpg) and is the base for duplicate and rename, while the other fields are
     * copied into new records. sPerm holds the permission string that checkPermisos sets before
     * busquedaInfo starts.
     */
    String User, Ubica, Rubro, Codigo, Marca, Modelo, Serie, ServiceTag, Descrip, Usuario, CentroCosto,
            FotoType, StrEmail, StrUbiID, MacAddress, sPerm, ESTADO, ZCap, sEmpID, iDArt;

    /**
     * One progress dialog shared by the loading step, the photo download and the compression;
     * whichever path finishes the photo closes it.
     */
    static ProgressDialog dialog;

    Button mBtEdit, mBtElim, mBtRecap, mBtSi, mBtNo, mBtVerFoto2, mBtDuplicar, mBtRename;
    TextView mTvQuest;
    Dialog elimDialog, fotoDialog;

    /**
     * destFile is the img_<name>.jpg temporary of a reduction; directory is the per-company cache
     * folder set in onCreate and read by every photo path.
     */
    static File destFile, directory;
    File imageFile;
    Uri filUri;

    StorageReference storageRef;

    FirebaseAuth myAuth;
    FirebaseDatabase dbRef;

    String sEmpresa, sEdif, sUbica, sEdifID, sUbicaID;

    /**
     * The current screen, used by the static ReduceFileSize and by ImageDownloader to post work to
     * the main thread.
     */
    static DetallesActivity DA;

    Bitmap myImage;
    /**
     * strImg keeps the last download URL found by infoFoto, and imgName the last name passed to
     * checkFiles; downloadLogo reads both.
     */
    String strImg, imgName;
    static String sFile;
    /**
     * Size in bytes from the storage metadata; a size of zero is handled the same as a missing
     * photo.
     */
    long fileSize;
    TextView mTvImagNotF;

    /**
     * A single task instance, created in onCreate and started from checkFiles or ImageDownloader
     * when a cached main photo is 1024 KB or more.
     */
    ReduceFileSize reduceFileSize;

    ProgressBar progressBar, progBar2;
    TextView mTvDUbicaAct, mTvATTT, mTvEstado;
    /**
     * ZATTT mirrors the record's zattt (0 shown as NO, 1 as SI). iFoto2 is 1 when the record has a
     * second photo. iFotoReady turns 1 once that photo is saved locally, which switches the
     * second-photo button from downloading to opening.
     */
    int ZATTT, iFoto2, iFotoReady;

    /** Follows the shown record until the screen is destroyed. */
    ValueEventListener infoListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalles);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set before any task can run, so the static helpers post to this instance.
        DA = this;

        myAuth = FirebaseAuth.getInstance();
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // ConSelID is the record key used by busquedaInfo and onDestroy. A missing extras bundle
        // makes getExtras() return null, and the catch then leaves both keys null.
        try {
            iDArt = getIntent().getExtras().getString("ConSelID");
            StrUbiID = getIntent().getExtras().getString("ubiID");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no signed-in user, getCurrentUser() returns null, the exception is swallowed and
        // User stays null. This later skips checkPermisos and with it the whole record load.
        try {
            User = myAuth.getCurrentUser().getUid();
            StrEmail = myAuth.getCurrentUser().getEmail();
        } catch (Exception e) {

        }

        iv = findViewById(R.id.ivDPhoto);
        dialog = new ProgressDialog(this);
        elimDialog = new Dialog(this);
        fotoDialog = new Dialog(this);
        progressBar = findViewById(R.id.progBar);
        progressBar.setVisibility(View.INVISIBLE);

        try {
            dbRef = FirebaseDatabase.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }


        mTvUbica = findViewById(R.id.tvDUbica);
        mTvRubro = findViewById(R.id.tvDRubro);
        mTvCodigo = findViewById(R.id.tvDCodigo);
        mTvMarca = findViewById(R.id.tvDMarca);
        mTvModelo = findViewById(R.id.tvDModelo);
        mTvSerie = findViewById(R.id.tvDSerie);
        mTvServiceTag = findViewById(R.id.tvDServiceTag);
        mTvDescrip = findViewById(R.id.tvDDescrip);
        mTvUsuario = findViewById(R.id.tvDUsuario);
        mTvCeCo = findViewById(R.id.tvCeCo);
        mTvRecap = findViewById(R.id.tvRecap);
        mTvFotoType = findViewById(R.id.tvFotoType);
        mTvImgSize = findViewById(R.id.tvImgSize);
        mTvMacAddress = findViewById(R.id.tvMacAddress);

        mTvFechaCompra = findViewById(R.id.tvFechaCompra);
        mTvPrecioCompra = findViewById(R.id.tvPrecioCompra);
        mTvVidaUtil = findViewById(R.id.tvVidaUtil);
        mTvProveedor = findViewById(R.id.tvProveedor);
        mTvFactura = findViewById(R.id.tvFactura);

        mBtElim = findViewById(R.id.btElimActivo);
        mBtEdit = findViewById(R.id.btEditarActivo);
        mBtRecap = findViewById(R.id.btRecaptura);
        mBtVerFoto2 = findViewById(R.id.btVerFoto2);

        mBtDuplicar = findViewById(R.id.btDuplicar);
        mBtRename = findViewById(R.id.btRename);

        mBtVerFoto2.setVisibility(View.INVISIBLE);
        mTvDUbicaAct = findViewById(R.id.tvDUbicaAct);
        mTvATTT = findViewById(R.id.tvDATTT);
        mTvEstado = findViewById(R.id.tvDEstado);
        mTvImagNotF = findViewById(R.id.tvImageNotF);
        mTvImagNotF.setVisibility(View.INVISIBLE);

        reduceFileSize = new ReduceFileSize();
        progressBar = findViewById(R.id.progBar);

        progBar2 = findViewById(R.id.progBar2);
        progBar2.setVisibility(View.INVISIBLE);

        // Location and company context, passed on unchanged to CapturaActivity, ConsultaActivity
        // and UbicaActivity. sEmpID also prefixes every database and storage path used here.
        try {
            sEmpresa = getIntent().getExtras().getString("empresa");
            sEmpID = getIntent().getExtras().getString("empid");
            sEdif = getIntent().getExtras().getString("edificio");
            sEdifID = getIntent().getExtras().getString("edificioid");
            sUbica = getIntent().getExtras().getString("ubica");
            sUbicaID = getIntent().getExtras().getString("ubicaid");
        } catch (Exception e) {
        }

        // Per-company photo cache inside app-private storage, for example files/<sEmpID>/150.jpg
        // and 150-1.jpg. mkdirs creates it the first time.
        directory = new File(getFilesDir(), sEmpID+"/");
        String path = directory.getAbsolutePath();
        Log.e("Directory Path", path);
        if (!directory.exists()){
            directory.mkdirs();
        }

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // busquedaInfo is started only from checkPermisos, so the record is shown only for a
        // signed-in user.
        if (!TextUtils.isEmpty(User)){
            checkPermisos(User);
        }

        // Clears the layout's placeholder text before the listener fills the views; a field
        // missing from the record leaves its view empty.
        mTvUbica.setText("");
        mTvRubro.setText("");
        mTvCodigo.setText("");
        mTvMarca.setText("");
        mTvModelo.setText("");
        mTvSerie.setText("");
        mTvServiceTag.setText("");
        mTvDescrip.setText("");
        mTvUsuario.setText("");
        mTvCeCo.setText("");
        mTvRecap.setText("");
        mTvDUbicaAct.setText("");
        mTvEstado.setText("");
        mTvATTT.setText("");
        mTvMacAddress.setText("");
        mTvImgSize.setText("");
        ZATTT=0;
        iFoto2=0;
        iFotoReady=0;

        // Shows the location from the extras. If ubiID was given, buscarUbica later overwrites it
        // with the name stored in the database.
        mTvDUbicaAct.setText(sEmpresa+" - "+sEdif+" - "+sUbica);

        // .info/connected is the client's own connection flag. The loading dialog opens once the
        // client reports connected, and the photo paths close it.
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                boolean connected = dataSnapshot.getValue(Boolean.class);
                if (connected) {
                    // Shown once: after a reconnection no photo load would close it again.
                    connectedRef.removeEventListener(this);
                    dialog.setTitle("Cargando info y foto");
                    dialog.setMessage("Espere unos segundos mientras se carga la info");
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });

        // Reads the code from the view rather than the field; both hold the same value once the
        // record has loaded.
        mBtElim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cod = mTvCodigo.getText().toString();
                elimActivo(cod, User, sUbicaID);
            }
        });

        // Hands the code to CapturaActivity in Consulta mode with the same location extras, then
        // finishes so that Back does not return here.
        mBtEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String DCod = mTvCodigo.getText().toString();
                Intent intent = new Intent(DetallesActivity.this, CapturaActivity.class);
                intent.putExtra("empresa", sEmpresa);
                intent.putExtra("empid", sEmpID);
                intent.putExtra("edificio", sEdif);
                intent.putExtra("edificioid", sEdifID);
                intent.putExtra("ubica", sUbica);
                intent.putExtra("ubicaid", sUbicaID);
                intent.putExtra("Mode", "Consulta");
                intent.putExtra("Codigo", DCod);
                startActivity(intent);
                finish();
            }
        });

        // Recapture writes the displayed values back with zcap 2 and the current time. The
        // location it sends is mTvDUbicaAct, the current location line, not the record's stored
        // ubicacion.
        mBtRecap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String currentDateandTime = sdf.format(new Date());

                String Ubicacion = mTvDUbicaAct.getText().toString();
                String Rubro = mTvRubro.getText().toString();
                String Codigo = mTvCodigo.getText().toString();
                String Marca = mTvMarca.getText().toString();
                String Modelo = mTvModelo.getText().toString();
                String Serie = mTvSerie.getText().toString();
                String ServiceTag = mTvServiceTag.getText().toString();
                String Descripcion = mTvDescrip.getText().toString();
                String USuario = mTvUsuario.getText().toString();
                String CeCo = mTvCeCo.getText().toString();
                String ZCAP = "2";
                String Estado = ESTADO;

                writeChanges(Ubicacion, Rubro, Codigo, Marca, Modelo, Serie, ServiceTag, Descripcion, USuario, currentDateandTime, CeCo, ZCAP, ZATTT, Estado);
            }
        });

        if (!TextUtils.isEmpty(StrUbiID)){
            buscarUbica(StrUbiID);
        }

        // The first tap downloads the second photo through infoFoto with iPhoto 1. Once
        // ImageDownloader has saved it and set iFotoReady to 1, later taps open Codigo-1.jpg in an
        // external viewer.
        mBtVerFoto2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sFoto2 = Codigo+"-1";
                if (iFotoReady==0){
                    infoFoto(sFoto2, 1);
                } else if (iFotoReady==1){
                    verFoto(directory, sFoto2);
                }
            }
        });

        // Opens the cached main photo, Codigo.jpg, in an external viewer.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verFoto(directory, Codigo);
            }
        });

        mBtDuplicar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDuplicateDialog();
            }
        });

        mBtRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });

    }//end of OnCreate

    /**
     * Reads config/usuarios/<uid>/permisos. The value lectura, or a missing node, hides every
     * editing button. In both branches sPerm is set before busquedaInfo starts, which the usuario
     * check in busquedaInfo needs.
     */
    private void checkPermisos(String zUID){
        // Read once, so that busquedaInfo, whose listener then follows the record, starts once.
        dbRef.getReference().child("config/usuarios").child(zUID).child("permisos").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    sPerm = dataSnapshot.getValue(String.class);
                    if (!TextUtils.isEmpty(sPerm)){
                        if (sPerm.equals("lectura")){
                            mBtEdit.setVisibility(View.INVISIBLE);
                            mBtElim.setVisibility(View.INVISIBLE);
                            mBtRecap.setVisibility(View.INVISIBLE);
                            mBtDuplicar.setVisibility(View.INVISIBLE);
                            mBtRename.setVisibility(View.INVISIBLE);
                        }
                    }
                    busquedaInfo();
                } else {
                    // A user with no permission entry is treated as read-only.
                    sPerm = "lectura";
                    busquedaInfo();
                    mBtEdit.setVisibility(View.INVISIBLE);
                    mBtElim.setVisibility(View.INVISIBLE);
                    mBtRecap.setVisibility(View.INVISIBLE);
                    mBtDuplicar.setVisibility(View.INVISIBLE);
                    mBtRename.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Builds a content Uri through the app's FileProvider and grants the viewer read access, so
     * another app can open the private file. Any failure is only printed.
     */
    private void verFoto(File location, String codigo) {
        try {
            File viewFile = new File(location, codigo + ".jpg");
            Uri filUri = FileProvider.getUriForFile(this, "com.ht507.sertracenactivos.fileprovider", viewFile);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(filUri, "image/*");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the ver_foto dialog for directory/<photoname>.jpg; iType is not read. A missing or
     * unreadable file leaves the image empty, but the dialog still opens.
     */
    private void viewFoto(String photoname, int iType) {
        fotoDialog.setContentView(R.layout.ver_foto);
        fotoDialog.setCancelable(false);
        Button mBtCerrar = fotoDialog.findViewById(R.id.btCerrar);
        Button mBtChangePic = fotoDialog.findViewById(R.id.btChangePic);
        ImageView mIView = fotoDialog.findViewById(R.id.iview);

        try {
            File viewFile = new File(directory, photoname + ".jpg");
            // Stored in the field so that the image's click handler can pass it to the viewer as a
            // plain file Uri.
            filUri = Uri.fromFile(viewFile);
            FileInputStream fis = new FileInputStream(viewFile);
            Bitmap b = BitmapFactory.decodeStream(fis, null, null);
            fis.close();
            mIView.setImageBitmap(b);
        } catch (Exception e){

        }
        // The main progress bar is hidden once the file has been tried, whether or not it loaded.
        progressBar.setVisibility(View.INVISIBLE);


        mIView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(filUri, "image/*");
                startActivity(intent);
                fotoDialog.dismiss();
            }
        });

        mBtChangePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        mBtCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fotoDialog.dismiss();
            }
        });
        fotoDialog.show();
    }

    /**
     * Asks for confirmation in the quest dialog. On yes, it deletes the global record and the
     * storage photo, plus the second photo when iFoto2 is 1, and then removes old copies under the
     * external sertracenact folder.
     */
    private void elimActivo(String codigo, String usuario, String ubiacion) {
        elimDialog.setTitle("entrar");
        elimDialog.setContentView(R.layout.quest);
        mTvQuest = elimDialog.findViewById(R.id.tvQuest);
        mBtSi = elimDialog.findViewById(R.id.btYes);
        mBtNo = elimDialog.findViewById(R.id.btNo);
        mTvQuest.setText("¿Esta seguro que desea elminar este activo?");
        mBtSi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // removeValue is not awaited. The toast and the move to ConsultaActivity follow
                // right after the deletes are started, and only the storage deletes report back,
                // with their own toasts.
                dbRef.getReference().child("datos").child(sEmpID).child("global/"+codigo).removeValue();

                try {
                    storageRef = FirebaseStorage.getInstance().getReference().child(sEmpID+"/activos/"+codigo+".jpg");
                    storageRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            Toast.makeText(getApplicationContext(), "Foto Eliminada", Toast.LENGTH_SHORT).show();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            Toast.makeText(getApplicationContext(), "Error al eliminar la foto", Toast.LENGTH_SHORT).show();
                        }
                    });

                    if (iFoto2==1){
                        storageRef = FirebaseStorage.getInstance().getReference().child(sEmpID+"/activos/"+codigo+"-1.jpg");
                        storageRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                Toast.makeText(getApplicationContext(), "Foto Eliminada", Toast.LENGTH_SHORT).show();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                Toast.makeText(getApplicationContext(), "Error al eliminar la foto", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    // These four paths are in shared external storage, not in directory. Each file
                    // is removed only if present, and any exception in this block is swallowed so
                    // that navigation still happens.
                    File fOldFile = new File(Environment.getExternalStorageDirectory(), "sertracenact/"+sEmpID+"/" +codigo+".jpg");
                    if (fOldFile.exists()){
                        fOldFile.delete();
                    }

                    File fOldFile2 = new File(Environment.getExternalStorageDirectory(), "sertracenact/"+sEmpID+"/" +codigo+"-1.jpg");
                    if (fOldFile2.exists()){
                        fOldFile2.delete();
                    }

                    File fOldDown = new File(Environment.getExternalStorageDirectory(), "sertracenact/"+sEmpID+"/downloaded/" +codigo+".jpg");
                    if (fOldDown.exists()){
                        fOldDown.delete();
                    }

                    File fOldDown2 = new File(Environment.getExternalStorageDirectory(), "sertracenact/"+sEmpID+"/downloaded/" +codigo+"-1.jpg");
                    if (fOldDown2.exists()){
                        fOldDown2.delete();
                    }

                } catch (Exception e){

                }

                Toast.makeText(getApplicationContext(), "Activo eliminado", Toast.LENGTH_LONG).show();

                // Opens the location's list with the same extras and finishes, so Back cannot
                // reach the deleted record.
                Intent intent = new Intent(DetallesActivity.this, ConsultaActivity.class);
                intent.putExtra("empresa", sEmpresa);
                intent.putExtra("empid", sEmpID);
                intent.putExtra("edificio", sEdif);
                intent.putExtra("edificioid", sEdifID);
                intent.putExtra("ubica", sUbica);
                intent.putExtra("ubicaid", sUbicaID);
                startActivity(intent);
                elimDialog.dismiss();
                finish();
            }
        });
        mBtNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                elimDialog.dismiss();
            }
        });
        elimDialog.show();
    }

    /**
     * A continuing listener, so any later change of the location's name updates the label too.
     */
    private void buscarUbica(String UbiID){
        dbRef.getReference().child("ubica").child(UbiID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    String NUbica = dataSnapshot.child("ubica").getValue(String.class);
                    mTvDUbicaAct.setText(NUbica);
                } catch (Exception e){

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Runs once from checkPermisos and keeps listening, so every change of the record refreshes
     * the views and schedules the photo checks again. Each child is read only when present, so a
     * missing field keeps the view's current text and the field's last value.
     */
    private void busquedaInfo(){
        infoListener = dbRef.getReference().child("datos").child(sEmpID).child("global").child(iDArt).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A single try covers the whole update. If a child cannot be read as the requested
                // type, the catch prints the error and every later field and the photo scheduling
                // are skipped for that event.
                try {
                    if (dataSnapshot.child("ubicacion").exists()){
                        Ubica = dataSnapshot.child("ubicacion").getValue(String.class);
                        mTvUbica.setText(Ubica);
                    }

                    if (dataSnapshot.child("rubro").exists()){
                        Rubro = dataSnapshot.child("rubro").getValue(String.class);
                        mTvRubro.setText(Rubro);
                    }

                    if (dataSnapshot.child("codigo").exists()){
                        Codigo = dataSnapshot.child("codigo").getValue(String.class);
                        mTvCodigo.setText(Codigo);
                    }

                    if (dataSnapshot.child("marca").exists()){
                        Marca = dataSnapshot.child("marca").getValue(String.class);
                        mTvMarca.setText(Marca);
                    }

                    if (dataSnapshot.child("modelo").exists()){
                        Modelo = dataSnapshot.child("modelo").getValue(String.class);
                        mTvModelo.setText(Modelo);
                    }

                    if (dataSnapshot.child("serie").exists()){
                        Serie = dataSnapshot.child("serie").getValue(String.class);
                        mTvSerie.setText(Serie);
                    }

                    if (dataSnapshot.child("serviceTag").exists()){
                        ServiceTag = dataSnapshot.child("serviceTag").getValue(String.class);
                        mTvServiceTag.setText(ServiceTag);
                    }

                    if (dataSnapshot.child("macAddress").exists()){
                        MacAddress = dataSnapshot.child("macAddress").getValue(String.class);
                        mTvMacAddress.setText(MacAddress);
                    }

                    if (dataSnapshot.child("descripcion").exists()){
                        Descrip = dataSnapshot.child("descripcion").getValue(String.class);
                        mTvDescrip.setText(Descrip);
                    }

                    if (dataSnapshot.child("centroCosto").exists()){
                        CentroCosto = dataSnapshot.child("centroCosto").getValue(String.class);
                        mTvCeCo.setText(CentroCosto);
                    }

                    if (dataSnapshot.child("estado").exists()){
                        ESTADO = dataSnapshot.child("estado").getValue(String.class);
                        mTvEstado.setText(ESTADO);
                    }

                    if (dataSnapshot.child("precioCompra").exists()) {
                        // Get value as Object first to handle different types
                        Object precioCompraObject = dataSnapshot.child("precioCompra").getValue();

                        if (precioCompraObject != null) {
                            // Check if it's a number (Firebase returns whole numbers as Long)
                            if (precioCompraObject instanceof Number) {
                                // A whole number stored as a Long, such as 150, is shown as 150.0.
                                Double precioCompra = ((Number) precioCompraObject).doubleValue();
                                mTvPrecioCompra.setText(String.valueOf(precioCompra));
                            }
                            // If it's a String, convert to Double
                            else if (precioCompraObject instanceof String) {
                                String precioCompraString = (String) precioCompraObject;
                                // isNumeric guards valueOf: a text of 12.5 shows 12.5, and abc
                                // shows Invalid Price.
                                if (isNumeric(precioCompraString)) {
                                    Double precioCompra = Double.valueOf(precioCompraString);
                                    mTvPrecioCompra.setText(String.valueOf(precioCompra));
                                } else {
                                    mTvPrecioCompra.setText("Invalid Price");
                                }
                            }
                            else {
                                mTvPrecioCompra.setText("Unsupported Data Type");
                            }
                        } else {
                            mTvPrecioCompra.setText("Value is null");
                        }
                    }

                    // An empty string means no useful life is set. Otherwise the value must
                    // convert to Integer, so a stored 10 shows 10.
                    if (dataSnapshot.child("vida").exists()){
                        if (dataSnapshot.child("vida").getValue().equals("")){
                            mTvVidaUtil.setText("");
                        } else {
                            Integer iVida = dataSnapshot.child("vida").getValue(Integer.class);
                            mTvVidaUtil.setText(String.valueOf(iVida));
                        }
                    }

                    if (dataSnapshot.child("factura").exists()) {
                        String factura = dataSnapshot.child("factura").getValue(String.class);
                        mTvFactura.setText(factura);
                    }

                    if (dataSnapshot.child("fechaCompra").exists()) {
                        String fechaCompra = dataSnapshot.child("fechaCompra").getValue(String.class);
                        mTvFechaCompra.setText(fechaCompra);
                    }

                    if (dataSnapshot.child("proveedor").exists()) {
                        String proveedor = dataSnapshot.child("proveedor").getValue(String.class);
                        mTvProveedor.setText(proveedor);
                    }


                    // Values other than 0 and 1 keep the label's previous text. A missing zattt
                    // shows NO, while ZATTT keeps its earlier value.
                    if (dataSnapshot.child("zattt").exists()){
                        ZATTT = dataSnapshot.child("zattt").getValue(int.class);
                        if (ZATTT==0){
                            mTvATTT.setText("NO");
                        } else if (ZATTT ==1){
                            mTvATTT.setText("SI");
                        }
                    } else {
                        mTvATTT.setText("NO");
                    }


                    // Only a value of 1 shows the second-photo button and, further down, schedules
                    // the second download.
                    if (dataSnapshot.child("foto2").exists()){
                        iFoto2 = dataSnapshot.child("foto2").getValue(int.class);
                        if (iFoto2==1){
                            mBtVerFoto2.setVisibility(View.VISIBLE);
                        }
                    }

                    // An empty zcap or 0 reads SIN CAMBIOS, 1 reads NUEVO on green, and 2 reads
                    // RECAPTURADO on yellow; any other value leaves the label unchanged.
                    if (dataSnapshot.child("zcap").exists()){
                        ZCap = dataSnapshot.child("zcap").getValue(String.class);
                        if (TextUtils.isEmpty(ZCap) || ZCap.equals("0")){
                            mTvRecap.setText("SIN CAMBIOS");
                        } else if (ZCap.equals("1")) {
                            mTvRecap.setText("NUEVO");
                            mTvRecap.setBackgroundColor(getResources().getColor(R.color.app_green));
                        } else if (ZCap.equals("2")) {
                            mTvRecap.setText("RECAPTURADO");
                            mTvRecap.setBackgroundColor(Color.YELLOW);
                        }
                    }

                    // The delete button is shown only to the user who captured the record, matched
                    // by email, and only without lectura permission. sPerm is already set, because
                    // checkPermisos assigns it before starting this listener.
                    if (dataSnapshot.child("usuario").exists()){
                        Usuario = dataSnapshot.child("usuario").getValue(String.class);
                        mTvUsuario.setText(Usuario);
                        if (Usuario.equals(StrEmail)){
                            if (sPerm.equals("lectura")){
                                mBtElim.setVisibility(View.INVISIBLE);
                            } else {
                                mBtElim.setVisibility(View.VISIBLE);
                            }
                        } else {
                            mBtElim.setVisibility(View.INVISIBLE);
                        }

                    }

                    // The main photo check waits one second after each data event and runs with
                    // iPhoto 0.
                    Handler h = new Handler();
                    Runnable r2 = new Runnable() {
                        @Override
                        public void run() {
                            Log.e("loooking for photos","looking for photos");
                            // download foto 1
                            checkFiles(Codigo, 0);
                        }
                    };
                    h.postDelayed(r2, 1000);

                    // The second photo check starts two seconds after the first. progBar2 stays
                    // visible until ImageDownloader's onPostExecute hides it after saving that
                    // photo.
                    if (iFoto2==1){
                        progBar2.setVisibility(View.VISIBLE);
                        Handler h2 = new Handler();
                        Runnable r3 = new Runnable() {
                            @Override
                            public void run() {
                                // download foto 2
                                checkFiles(Codigo+"-1", 1);
                            }
                        };
                        h2.postDelayed(r3, 3000);
                    }

                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Accepts anything Double.parseDouble takes, such as 12.5, 1e3 or NaN. The only caller passes
     * a string that is known to be non-null.
     */
    private boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Looks up the storage object <sEmpID>/activos/<CodName>.jpg: first its metadata to learn the
     * size, then the download URL, which goes to downloadImage. A missing object, a zero size or
     * any failure ends in errorDescargaFoto. iPhoto (0 for the main photo, 1 for the second) is
     * passed through unchanged.
     */
    public void infoFoto(String CodName, int iPhoto){
        Log.e("DESCARGANDO FOTO", CodName);
        storageRef = FirebaseStorage.getInstance().getReference().child(sEmpID+"/activos/"+CodName+".jpg");
        storageRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
            @Override
            public void onSuccess(StorageMetadata storageMetadata) {
                Log.e("file is:", String.valueOf(storageMetadata.getSizeBytes()));
                fileSize = storageMetadata.getSizeBytes();
                if (fileSize>0){
                    storageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            strImg = uri.toString();
                            Log.e("URL", strImg);
                            downloadImage(CodName, strImg, iPhoto);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            errorDescargaFoto();
                        }
                    });
                } else {
                    errorDescargaFoto();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                errorDescargaFoto();
            }
        });
    }

    /**
     * Used for every failed photo load, including the second photo's, so the not-found label and
     * the toast appear for either photo.
     */
    private void errorDescargaFoto(){
        mTvImagNotF.setVisibility(View.VISIBLE);
        Toast.makeText(this, "No se encontró la imagen", Toast.LENGTH_LONG).show();
        if (dialog.isShowing()){
            dialog.dismiss();
        }
    }

    private void checkFiles(String ckCod, Integer iPhoto) {
        try {
            Log.e("checkFiles", ckCod + " - " + iPhoto);
        File f = new File(directory, ckCod+".jpg");
        // Whole kilobytes, truncated. A 700-byte file counts as 0 KB and is fetched again like a
        // missing one, while 2,500,000 bytes gives 2441 KB.
        int file_size = (int) (f.length() / 1024);
        imgName = ckCod;
        // Only the main photo (iPhoto 0) can come from the cache. A file under 1024 KB is shown
        // directly, and a larger one goes to ReduceFileSize first.
        if (f.exists() && file_size>0 && iPhoto==0){
            String size = file_size + "KB";
            mTvImgSize.setText(size);
            if (file_size<1024){
                MostrarPic(ckCod);
            } else {
                reduceFileSize.execute(ckCod);
            }
            mTvFotoType.setText("FOTO LOCAL");
            FotoType = "LOCAL";
        } else {
            // Anything not served from the cache is looked up in cloud storage: the second photo
            // always, and the main photo when its file is missing or under 1 KB.
            infoFoto(ckCod, iPhoto);
        }
        } catch (Exception e){
            e.printStackTrace();
            Log.e("checkFiles", "Error en checkFiles" + e.getMessage());
        }
    }

    public void downloadImage(String fotoId, String sURL, int iPhoto) {
        ImageDownloader task = new ImageDownloader();
        // The download runs on its own thread and the screen stays free meanwhile. FotoType and
        // the label change as soon as it starts.
        task.execute(sURL, fotoId, String.valueOf(iPhoto));
        // Only the main photo changes the source label; the second photo leaves FotoType as it
        // was.
        if (iPhoto==0){
            FotoType = "CLOUD";
            mTvFotoType.setText("FOTO NUBE");
        }
    }

    /**
     * get() blocks the calling thread until the download task ends. MostrarLogo then loads the
     * picture from the cached file named imgName.
     */
    public void downloadLogo() {
        ImageDownloader task = new ImageDownloader();
        try {
            myImage = task.execute(strImg).get();
            MostrarLogo(imgName);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads one image on a worker thread. Its arguments are the URL, the base file name and
     * the photo slot as text (0 main, 1 second). The bitmap is re-encoded as JPEG at quality 100
     * into directory/<name>.jpg, so the cached copy carries no EXIF data from the source.
     * doInBackground returns null on every path, so results reach the screen through the cached
     * file.
     */
    public class ImageDownloader extends AsyncTask<String, Void, Bitmap> {
        /**
         * True only after this task has saved a slot-1 image; onPostExecute reads it on the main
         * thread.
         */
        boolean foto2Saved;

        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                String fileName = urls[1];
                String sPhoto = urls[2];
                Log.e("FILENAME", fileName);
                File f = new File(directory, fileName+".jpg");

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                connection.disconnect();
                // decodeStream returns null for data that is not an image, so this check sends
                // such content to the IOException handler below.
                if (myBitmap == null) {
                    throw new IOException("No es una imagen: " + fileName);
                }
                f.createNewFile();
                FileOutputStream out = new FileOutputStream(f);
                try {
                    myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                } finally {
                    out.close();
                }
                foto2Saved = sPhoto.equals("1");
                Log.e("sPhoto", sPhoto);
                // Only the main photo updates the size label and the main image. An 800 KB file is
                // shown at once, and a 1500 KB file is reduced first.
                if (sPhoto.equals("0")){
                    int file_size = (int) (f.length() / 1024);

                    dialog.dismiss();
                    if (file_size<1024){
                        // doInBackground runs on a worker thread, so the label and the image are
                        // updated through runOnUiThread on the static activity reference.
                        DA.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String size = file_size + "KB";
                                mTvImgSize.setText(size);
                                MostrarPic(fileName);
                            }
                        });
                    } else {
                        reduceFileSize.execute(fileName);
                    }
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // A download that fails, or is no image, is told like a missing photo.
                runOnUiThread(DetallesActivity.this::errorDescargaFoto);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // This runs on the main thread after any download finishes. When this one saved the
            // second photo, it marks that photo as ready.
            if (iFoto2==1 && foto2Saved){
                progBar2.setVisibility(View.INVISIBLE);
                mBtVerFoto2.setText("Ver otra foto");
                mBtVerFoto2.setBackgroundColor(getResources().getColor(R.color.app_green));
                mBtVerFoto2.setTextColor(Color.BLACK);

                iFotoReady = 1;
            }

        }
    }

    /**
     * Downsamples a cached photo off the main thread into img_<name>.jpg, then onPostExecute hands
     * over to rotateDesfile. The class is static, so it reaches the screen only through the static
     * fields and DA. sFile carries the name from doInBackground to onPostExecute.
     */
    public static class ReduceFileSize extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // execute may be called from ImageDownloader's worker thread, and onPreExecute then
            // runs on that same thread, so the toast and the dialog are posted to the main thread.
            DA.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DA, "Comprimiendo Foto", Toast.LENGTH_SHORT).show();
                    dialog.setTitle("Comprimiendo foto");
                    dialog.setMessage("Espere unos instantes mientras se comprime la foto");
                    dialog.setCancelable(false);
                    dialog.show();
                }
            });

        }

        @Override
        protected Bitmap doInBackground(String... filename) {
            Bitmap b = null;
            sFile=filename[0];
            Log.e("NOMBRE ARCH", filename[0]);
            File OriFile = new File(directory, sFile+".jpg");
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // A bounds-only decode allocates no pixels and fills only outWidth and outHeight. If
            // the file cannot be opened, both stay at -1 and the scale below stays 1.
            o.inJustDecodeBounds = true;
            FileInputStream fis;
            try {
                fis = new FileInputStream(OriFile);
                BitmapFactory.decodeStream(fis, null, o);
                fis.close();
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            final int IMAGE_MAX_SIZE = 1024;
            int scale = 1;
            // inSampleSize is 2 raised to ceil(ln(1024 / longest side) / ln(0.45)). A 4000-pixel
            // side gives 1.71, rounded up to 2, so the scale is 4 and the result is about 1000
            // pixels. A 1500-pixel side gives 0.48, so the scale is 2 and the result is 750
            // pixels. Images up to 1024 pixels keep scale 1.
            if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
                scale = (int) Math.pow(
                        2,
                        (int) Math.ceil(Math.log(IMAGE_MAX_SIZE
                                / (double) Math.max(o.outHeight, o.outWidth))
                                / Math.log(0.45)));
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;


            try {
                fis = new FileInputStream(OriFile);
                b = BitmapFactory.decodeStream(fis, null, o2);
                fis.close();
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }


            // Any leftover temporary with the same name is removed before the reduced image is
            // written.
            destFile = new File(directory, "img_"+sFile+".jpg");
            if (destFile.exists()){
                destFile.delete();
            }
            try {
                // write the reduced image to the temporary file
                FileOutputStream out = new FileOutputStream(destFile);

                // If the decode above failed, b is null and the resulting exception is caught
                // here. rotateDesfile's own catch then ends the chain.
                b.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return b;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // onPostExecute runs on the main thread, so rotateDesfile can touch the views
            // directly.
            rotateDesfile(sFile);
        }
    }

    /**
     * Reads the EXIF orientation from the original file, because the reduced temporary was written
     * by Bitmap.compress and has none. It then turns the reduced pixels upright, rewrites the
     * temporary, shows it, and renames it over the original. The replacement is smaller and
     * already upright with no orientation tag, so the next checkFiles shows it as it is.
     */
    public static void rotateDesfile(String filename){
        try {
            destFile = new File(directory, "img_"+filename+".jpg");
            File oriFile = new File(directory, filename+".jpg");


            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(oriFile.getAbsolutePath(), bounds);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            BitmapFactory.decodeFile(oriFile.getAbsolutePath(), opts);
            ExifInterface exif = new ExifInterface(oriFile.getAbsolutePath());
            String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            // A missing tag counts as ORIENTATION_NORMAL. A tag that is not a number makes
            // parseInt throw, and the catch at the end handles it.
            int orientation = orientString != null ? Integer.parseInt(orientString) :  ExifInterface.ORIENTATION_NORMAL;
            Log.e("orientation", String.valueOf(orientation));
            int rotationAngle = 0;
            // The three rotated orientations mean the stored pixels must be turned 90, 180 and 270
            // degrees clockwise to be upright. Any other value, including a missing tag, leaves
            // rotationAngle at 0.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

            //rotation
            FileInputStream fis = new FileInputStream(destFile);
            // Decodes the reduced temporary rather than the original, so the turn is applied to
            // the smaller image.
            Bitmap b = BitmapFactory.decodeStream(fis, null, null);
            fis.close();
            b = rotateImageNew(b, rotationAngle);

            FileOutputStream out = new FileOutputStream(destFile);
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            if (dialog.isShowing()){
                dialog.dismiss();
            }

            // The label now shows the size of the rewritten file, not of the original.
            int file_size = (int) (destFile.length() / 1024);
            String size = file_size + "KB";
            mTvImgSize.setText(size);
            iv.setImageBitmap(b);

            // renameTo moves the reduced copy onto the original's name, so the cache keeps only
            // the reduced, upright copy.
            destFile.renameTo(oriFile);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows a cached photo turned by its EXIF orientation: 90, 180 or 270 degrees, otherwise
     * unchanged. Neither decode uses a sample size, so outWidth and outHeight equal the bitmap's
     * size and createBitmap takes the whole image. Any failure, such as a missing file, is
     * swallowed.
     */
    private void MostrarPic(String mCod){
        try {
            imageFile = new File(directory,mCod+".jpg");
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bounds);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            Bitmap bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opts);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            int orientation = orientString != null ? Integer.parseInt(orientString) :  ExifInterface.ORIENTATION_NORMAL;
            Log.e("orientationPic", String.valueOf(orientation));
            int rotationAngle = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

            Log.e("rotationAngle", String.valueOf(rotationAngle));
            Matrix matrix = new Matrix();
            // Rotating about the centre and letting createBitmap fit the result keeps the whole
            // picture. For 90 or 270 degrees the width and height swap, so a 4000 by 3000 photo
            // becomes 3000 by 4000.
            matrix.setRotate(rotationAngle, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bounds.outWidth, bounds.outHeight, matrix, true);
            iv.setImageBitmap(rotatedBitmap);
            if (dialog.isShowing()){
                dialog.dismiss();
            }
        } catch (Exception e){

        }

    }

    /**
     * Works like MostrarPic but always adds a final 90-degree turn. An ORIENTATION_UNDEFINED tag
     * maps to -90, so with the extra turn the net rotation is zero, while a normal or missing tag
     * ends up turned 90 degrees.
     */
    private void MostrarDown(String mCod){
        try {
            imageFile = new File(directory,mCod+".jpg");
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bounds);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            Bitmap bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opts);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            int orientation = orientString != null ? Integer.parseInt(orientString) :  ExifInterface.ORIENTATION_NORMAL;
            Log.e("orientationDown", String.valueOf(orientation));
            int rotationAngle = 0;
            if (orientation == ExifInterface.ORIENTATION_UNDEFINED) rotationAngle = -90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

            Matrix matrix = new Matrix();
            matrix.setRotate(rotationAngle, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bounds.outWidth, bounds.outHeight, matrix, true);
            iv.setImageBitmap(rotateImage(rotatedBitmap, 90));
            if (dialog.isShowing()){
                dialog.dismiss();
            }
        } catch (Exception e){

        }

    }

    /**
     * Works like MostrarPic, but the final rotateImage call uses 0 degrees, which leaves the
     * already rotated bitmap as it is.
     */
    private void MostrarLogo(String mCod){
        try {
            imageFile = new File(directory,mCod+".jpg");
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bounds);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            Bitmap bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opts);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            int orientation = orientString != null ? Integer.parseInt(orientString) :  ExifInterface.ORIENTATION_NORMAL;
            int rotationAngle = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

            Matrix matrix = new Matrix();
            matrix.setRotate(rotationAngle, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bounds.outWidth, bounds.outHeight, matrix, true);
            iv.setImageBitmap(rotateImage(rotatedBitmap, 0));
            dialog.dismiss();

        } catch (Exception e){

        }

    }

    /**
     * postRotate turns the image about the origin, and createBitmap shifts the result back into
     * view, so only the turn and, for quarter turns, the swapped size remain.
     */
    public Bitmap rotateImage(Bitmap src, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Static twin of rotateImage so that the static rotateDesfile can use it; it also logs the
     * angle.
     */
    public static Bitmap rotateImageNew(Bitmap src, float degree) {
        Log.e("degree", String.valueOf(degree));
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Records a recapture. updateChildren on datos/<sEmpID>/porubi/<sUbicaID>/<Codigo> merges the
     * listed fields and keeps any others. push() under historico/<Codigo> appends an entry under a
     * generated key, so earlier captures stay. zcap reaches only the history entry, through
     * CapturaClass. The parameters shadow the fields of the same names, so the passed-in values
     * are used.
     */
    private void writeChanges(String Ubicacion, String Rubro, String Codigo, String Marca, String Modelo, String Serie, String ServiceTag, String Descripcion,
                              String Usuario, String FechaCaptura, String CentroCosto, String ZCap, int ZATTT, String Estado) {
        try {
            CapturaClass datos = new CapturaClass(Ubicacion, Rubro, Codigo, Marca, Modelo, Serie, ServiceTag, Descripcion, Usuario, FechaCaptura, CentroCosto, ZCap, ZATTT, Estado, 0);

            Map<String, Object> newMap = new HashMap<>();
            newMap.put("centroCosto", CentroCosto);
            newMap.put("codigo", Codigo);
            newMap.put("estado", Estado);
            newMap.put("descripcion", Descripcion);
            newMap.put("marca", Marca);
            newMap.put("rubro", Rubro);
            newMap.put("modelo", Modelo);
            newMap.put("serie", Serie);
            newMap.put("serviceTag", ServiceTag);
            newMap.put("ubicacion", Ubicacion);
            newMap.put("usuario", Usuario);
            newMap.put("fechaCaptura", FechaCaptura);
            newMap.put("zattt", ZATTT);
            // se actualiza la ubicacion
            dbRef.getReference().child("datos").child(sEmpID).child("porubi/"+sUbicaID).child(Codigo).updateChildren(newMap);
            dbRef.getReference().child("datos").child(sEmpID).child("historico").child(Codigo).push().setValue(datos);

            Toast.makeText(this, "Se ha registrado el actvo: " + Codigo, Toast.LENGTH_SHORT).show();

            // UbicaActivity is started in Captura mode, and this screen is not finished.
            Intent intent = new Intent(DetallesActivity.this, UbicaActivity.class);
            intent.putExtra("empresa", sEmpresa);
            intent.putExtra("empid", sEmpID);
            intent.putExtra("edificio", sEdif);
            intent.putExtra("edificioid", sEdifID);
            intent.putExtra("ubica", sUbica);
            intent.putExtra("ubicaid", sUbicaID);
            intent.putExtra("Mode", "Captura");
            startActivity(intent);

        } catch (Exception e) {
            Toast.makeText(DetallesActivity.this, "Error al guardar el activo, Intentelo de nuevo", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    /**
     * The listener must be removed from the same path it was added to, so this depends on sEmpID
     * and iDArt still holding the values they had in busquedaInfo.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoListener != null) {
            dbRef.getReference().child("datos").child(sEmpID).child("global").child(iDArt).removeEventListener(infoListener);
        }
    }

    /**
     * The progress bars are hidden after super.onBackPressed, which by default finishes the
     * screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        progressBar.setVisibility(View.INVISIBLE);
        progBar2.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows dialog asking for number of copies to create
     */
    private void showDuplicateDialog() {
        // Not cancellable, so only Cancelar or a valid Duplicar closes it.
        Dialog duplicateDialog = new Dialog(this);
        duplicateDialog.setContentView(R.layout.quest);
        duplicateDialog.setCancelable(false);

        // Get the existing views from quest.xml
        TextView tvQuest = duplicateDialog.findViewById(R.id.tvQuest);
        Button btYes = duplicateDialog.findViewById(R.id.btYes);
        Button btNo = duplicateDialog.findViewById(R.id.btNo);

        // Create EditText for copy quantity input
        EditText etCopies = new EditText(this);
        etCopies.setHint("Cantidad de copias (ej: 10)");
        etCopies.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Create input layout programmatically
        LinearLayout inputLayout = new LinearLayout(this);
        inputLayout.setOrientation(LinearLayout.VERTICAL);
        inputLayout.setPadding(50, 50, 50, 50);

        // Add title
        TextView title = new TextView(this);
        title.setText("¿Cuántas copias desea crear del activo " + Codigo + "?");
        title.setTextSize(16);
        title.setPadding(0, 0, 0, 20);
        inputLayout.addView(title);

        inputLayout.addView(etCopies);

        // Use the input layout as dialog content
        duplicateDialog.setContentView(inputLayout);

        // Buttons
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER);
        buttonLayout.setPadding(0, 20, 0, 0);

        Button btnCancel = new Button(this);
        btnCancel.setText("Cancelar");
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                duplicateDialog.dismiss();
            }
        });

        Button btnDuplicate = new Button(this);
        btnDuplicate.setText("Duplicar");
        btnDuplicate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepts 1 to 100 copies. Empty input, zero, more than 100, or a number too large
                // for int (which parseInt rejects) each get a toast and leave the dialog open. The
                // number input type allows no sign.
                String copiesStr = etCopies.getText().toString().trim();
                if (!copiesStr.isEmpty()) {
                    try {
                        int numberOfCopies = Integer.parseInt(copiesStr);
                        if (numberOfCopies > 0 && numberOfCopies <= 100) {
                            duplicateDialog.dismiss();
                            duplicateAsset(numberOfCopies);
                        } else {
                            Toast.makeText(DetallesActivity.this, "Ingrese un número entre 1 y 100", Toast.LENGTH_SHORT).show();
                        }
                    } catch (NumberFormatException e) {
                        Toast.makeText(DetallesActivity.this, "Ingrese un número válido", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(DetallesActivity.this, "Ingrese la cantidad de copias", Toast.LENGTH_SHORT).show();
                }
            }
        });

        buttonLayout.addView(btnCancel);
        buttonLayout.addView(btnDuplicate);
        inputLayout.addView(buttonLayout);

        duplicateDialog.show();
    }

    /**
     * Shows confirmation dialog listing the codes to be created
     */
    private void showSequenceConfirmationDialog(List<String> codesToCreate, int numberOfCopies) {
        // codesToCreate already holds exactly numberOfCopies entries, cut to size by
        // findAvailableCodes.
        Dialog confirmDialog = new Dialog(this);

        // Create layout programmatically
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 50, 50, 50);

        // Title
        TextView titleText = new TextView(this);
        titleText.setText("Confirmar Secuencia de Duplicación");
        titleText.setTextSize(18);
        titleText.setTextColor(Color.BLACK);
        titleText.setTypeface(null, android.graphics.Typeface.BOLD);
        titleText.setPadding(0, 0, 0, 20);
        titleText.setGravity(Gravity.CENTER);

        // Description text
        TextView messageText = new TextView(this);
        messageText.setText("Se crearán " + numberOfCopies + " copias del activo " + Codigo + " con los siguientes códigos:");
        messageText.setTextSize(14);
        messageText.setTextColor(Color.DKGRAY);
        messageText.setPadding(0, 0, 0, 15);

        // Sequence display
        TextView sequenceText = new TextView(this);
        StringBuilder sequenceBuilder = new StringBuilder();

        // Up to 10 codes are listed in full. With more, the list shows the first five, an ellipsis
        // and the last two; for twelve codes 00151 to 00162 that is 00151, 00152, 00153, 00154,
        // 00155, ..., 00161, 00162.
        if (codesToCreate.size() <= 10) {
            // Show all codes if 10 or fewer
            for (int i = 0; i < codesToCreate.size(); i++) {
                sequenceBuilder.append(codesToCreate.get(i));
                if (i < codesToCreate.size() - 1) {
                    sequenceBuilder.append(", ");
                }
            }
        } else {
            // Show first 5, then "..." then last 2
            for (int i = 0; i < 5; i++) {
                sequenceBuilder.append(codesToCreate.get(i)).append(", ");
            }
            sequenceBuilder.append("..., ");
            sequenceBuilder.append(codesToCreate.get(codesToCreate.size() - 2)).append(", ");
            sequenceBuilder.append(codesToCreate.get(codesToCreate.size() - 1));
        }

        sequenceText.setText(sequenceBuilder.toString());
        sequenceText.setTextSize(16);
        sequenceText.setTextColor(Color.BLUE);
        sequenceText.setTypeface(null, android.graphics.Typeface.BOLD);
        sequenceText.setPadding(20, 10, 20, 20);
        sequenceText.setBackgroundColor(Color.rgb(240, 248, 255)); // Light blue background

        // Show warning if sequence contains gaps
        boolean isSequential = isSequentialSequence(codesToCreate);
        TextView warningText = new TextView(this);
        if (!isSequential) {
            warningText.setText("⚠️ Nota: La secuencia no es consecutiva debido a códigos ya existentes");
            warningText.setTextSize(12);
            warningText.setTextColor(Color.rgb(255, 140, 0)); // Orange
            warningText.setPadding(0, 0, 0, 20);
            warningText.setVisibility(View.VISIBLE);
        } else {
            warningText.setVisibility(View.GONE);
        }

        // Buttons
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER);
        buttonLayout.setPadding(0, 20, 0, 0);

        Button btnCancel = new Button(this);
        btnCancel.setText("Cancelar");
        btnCancel.setBackgroundColor(Color.GRAY);
        btnCancel.setTextColor(Color.WHITE);

        // Add space between buttons
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cancelParams.setMargins(0, 0, 20, 0);
        btnCancel.setLayoutParams(cancelParams);

        Button btnConfirm = new Button(this);
        btnConfirm.setText("Duplicar");
        btnConfirm.setBackgroundColor(Color.rgb(0, 150, 0)); // Green
        btnConfirm.setTextColor(Color.WHITE);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });

        // Confirming starts the writes; cancelling leaves the database untouched, because nothing
        // has been written yet.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                startDuplicationProcess(codesToCreate, numberOfCopies);
            }
        });

        // Assemble layout
        layout.addView(titleText);
        layout.addView(messageText);
        layout.addView(sequenceText);
        layout.addView(warningText);

        buttonLayout.addView(btnCancel);
        buttonLayout.addView(btnConfirm);
        layout.addView(buttonLayout);

        confirmDialog.setContentView(layout);
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }
    /**
     * Check if the sequence is perfectly consecutive
     */
    private boolean isSequentialSequence(List<String> codes) {
        // Zero or one code counts as consecutive. Each code is compared numerically with the one
        // before, so 00152, 00153 passes and 00152, 00154 fails because 154 is not 153. A code
        // that does not parse also returns false.
        if (codes.size() < 2) return true;

        try {
            for (int i = 1; i < codes.size(); i++) {
                int current = Integer.parseInt(codes.get(i));
                int previous = Integer.parseInt(codes.get(i - 1));
                if (current != previous + 1) {
                    return false;
                }
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Starts the actual duplication process
     */
    private void startDuplicationProcess(List<String> codesToCreate, int numberOfCopies) {
        // Show progress dialog
        ProgressDialog progressDialog = new ProgressDialog(this);
        // The dialog cannot be cancelled; createDuplicatesSequentially closes it after the last
        // code.
        progressDialog.setTitle("Duplicando Activos");
        progressDialog.setMessage("Iniciando duplicación...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(numberOfCopies * 2); // two stages per copy: create + copy photo
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Start creating duplicates one by one
        createDuplicatesSequentially(codesToCreate, 0, progressDialog);
    }

    /**
     * Shows dialog to ask for new code
     */
    private void showRenameDialog() {
        Dialog renameDialog = new Dialog(this);

        // Create layout programmatically
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 50, 50, 50);

        // Title
        TextView titleText = new TextView(this);
        titleText.setText("Renombrar Activo");
        titleText.setTextSize(18);
        titleText.setTextColor(Color.BLACK);
        titleText.setTypeface(null, android.graphics.Typeface.BOLD);
        titleText.setPadding(0, 0, 0, 20);
        titleText.setGravity(Gravity.CENTER);

        // Current code display
        TextView currentCodeText = new TextView(this);
        currentCodeText.setText("Código actual: " + Codigo);
        currentCodeText.setTextSize(14);
        currentCodeText.setTextColor(Color.DKGRAY);
        currentCodeText.setPadding(0, 0, 0, 15);

        // Input field
        EditText etNewCode = new EditText(this);
        // For Codigo 150 the hint reads Nuevo código (ej: 1150). For a non-numeric or null Codigo,
        // parseInt throws NumberFormatException and the hint stays plain.
        String hint = "Nuevo código";
        try {
            // Only a numeric code gets the "+1000" example.
            hint += " (ej: " + (Integer.parseInt(Codigo) + 1000) + ")";
        } catch (NumberFormatException e) {
        }
        etNewCode.setHint(hint);
        etNewCode.setInputType(InputType.TYPE_CLASS_TEXT);
        etNewCode.setPadding(20, 20, 20, 20);
        etNewCode.setBackgroundColor(Color.rgb(248, 248, 248));

        // Warning message
        TextView warningText = new TextView(this);
        warningText.setText("⚠️ Esta operación moverá completamente el activo al nuevo código.\nEl código anterior quedará disponible.");
        warningText.setTextSize(12);
        warningText.setTextColor(Color.rgb(255, 140, 0)); // Orange
        warningText.setPadding(0, 15, 0, 20);

        // Buttons
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER);
        buttonLayout.setPadding(0, 20, 0, 0);

        Button btnCancel = new Button(this);
        btnCancel.setText("Cancelar");
        btnCancel.setBackgroundColor(Color.GRAY);
        btnCancel.setTextColor(Color.WHITE);

        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cancelParams.setMargins(0, 0, 20, 0);
        btnCancel.setLayoutParams(cancelParams);

        Button btnRename = new Button(this);
        btnRename.setText("Renombrar");
        btnRename.setBackgroundColor(Color.rgb(255, 140, 0)); // Orange
        btnRename.setTextColor(Color.WHITE);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renameDialog.dismiss();
            }
        });

        btnRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is trimmed. An empty code, or one exactly equal to the current Codigo,
                // is refused with a toast and the dialog stays open; 0150 and 150 count as
                // different codes.
                String newCode = etNewCode.getText().toString().trim();
                if (!newCode.isEmpty()) {
                    if (!newCode.equals(Codigo)) {
                        renameDialog.dismiss();
                        checkNewCodeAvailability(newCode);
                    } else {
                        Toast.makeText(DetallesActivity.this, "El nuevo código debe ser diferente al actual", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(DetallesActivity.this, "Ingrese el nuevo código", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Assemble layout
        layout.addView(titleText);
        layout.addView(currentCodeText);
        layout.addView(etNewCode);
        layout.addView(warningText);

        buttonLayout.addView(btnCancel);
        buttonLayout.addView(btnRename);
        layout.addView(buttonLayout);

        renameDialog.setContentView(layout);
        renameDialog.setCancelable(false);
        renameDialog.show();
    }

    /**
     * Check if the new code is available
     */
    private void checkNewCodeAvailability(String newCode) {
        // Show loading dialog
        ProgressDialog progressDialog = new ProgressDialog(this);
        // A single read of datos/<sEmpID>/global/<newCode>; only a code with no data there moves
        // on to confirmation. This check and the later write in createRenamedAsset are separate
        // requests.
        progressDialog.setTitle("Verificando disponibilidad");
        progressDialog.setMessage("Verificando si el código " + newCode + " está disponible...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Check if code exists in database
        dbRef.getReference().child("datos").child(sEmpID).child("global").child(newCode)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        progressDialog.dismiss();

                        if (dataSnapshot.exists()) {
                            // Code already exists
                            Toast.makeText(DetallesActivity.this,
                                    "El código " + newCode + " ya existe. Elija otro código.", Toast.LENGTH_LONG).show();
                        } else {
                            // Code is available, show confirmation dialog
                            showRenameConfirmationDialog(newCode);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        progressDialog.dismiss();
                        Toast.makeText(DetallesActivity.this, "Error al verificar disponibilidad del código", Toast.LENGTH_SHORT).show();
                    }
                });
    }


    /**
     * Show final confirmation dialog for rename
     */
    private void showRenameConfirmationDialog(String newCode) {
        Dialog confirmDialog = new Dialog(this);

        // Create layout programmatically
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 50, 50, 50);

        // Title
        TextView titleText = new TextView(this);
        titleText.setText("Confirmar Renombrado");
        titleText.setTextSize(18);
        titleText.setTextColor(Color.BLACK);
        titleText.setTypeface(null, android.graphics.Typeface.BOLD);
        titleText.setPadding(0, 0, 0, 20);
        titleText.setGravity(Gravity.CENTER);

        // Message
        TextView messageText = new TextView(this);
        messageText.setText("¿Está seguro que desea renombrar el activo?\n\n" +
                "De: " + Codigo + "\n" +
                "A: " + newCode + "\n\n" +
                "Esta acción:\n" +
                "• Creará el activo con el nuevo código\n" +
                "• Copiará la foto (si existe)\n" +
                "• Eliminará el activo anterior\n" +
                "• Es irreversible");
        messageText.setTextSize(14);
        messageText.setTextColor(Color.DKGRAY);
        messageText.setPadding(0, 0, 0, 20);

        // Buttons
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER);
        buttonLayout.setPadding(0, 20, 0, 0);

        Button btnCancel = new Button(this);
        btnCancel.setText("Cancelar");
        btnCancel.setBackgroundColor(Color.GRAY);
        btnCancel.setTextColor(Color.WHITE);

        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cancelParams.setMargins(0, 0, 20, 0);
        btnCancel.setLayoutParams(cancelParams);

        Button btnConfirm = new Button(this);
        btnConfirm.setText("Renombrar");
        btnConfirm.setBackgroundColor(Color.rgb(255, 69, 0)); // Red-Orange
        btnConfirm.setTextColor(Color.WHITE);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });

        // Confirming runs the four-step chain; nothing is written until then.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                startRenameProcess(newCode);
            }
        });

        // Assemble layout
        layout.addView(titleText);
        layout.addView(messageText);

        buttonLayout.addView(btnCancel);
        buttonLayout.addView(btnConfirm);
        layout.addView(buttonLayout);

        confirmDialog.setContentView(layout);
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    /**
     * Start the rename process - Move complete asset data to new code
     */
    private void startRenameProcess(String newCode) {
        // Show progress dialog
        ProgressDialog progressDialog = new ProgressDialog(this);
        // The progress follows the four nested callbacks: 1 after the new record is written, 2
        // after the photos are handled, 3 after the new record is read back, and 4 after the old
        // record is removed.
        progressDialog.setTitle("Renombrando Activo");
        progressDialog.setMessage("Paso 1/4: Creando activo con código " + newCode + "...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(4); // 4 steps: create, copy photo, verify, delete old
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Step 1: Create new asset with complete data
        createRenamedAsset(newCode, new RenameCallback() {
            @Override
            public void onStepCompleted(int step, boolean success, String message) {
                // A failed write stops the chain at once, so the old record stays untouched.
                if (success) {
                    progressDialog.setProgress(1);
                    progressDialog.setMessage("Paso 2/4: Copiando foto al nuevo código...");

                    // Step 2: Copy photo with new name
                    copyPhotoForRename(Codigo, newCode, new RenameCallback() {
                        @Override
                        public void onStepCompleted(int step, boolean success, String message) {
                            // Photo copying never reports failure, so step 3 always follows,
                            // whatever the message says.
                            progressDialog.setProgress(2);
                            progressDialog.setMessage("Paso 3/4: Verificando nuevo activo...");

                            // Step 3: Verify new asset exists in Firebase
                            verifyRenamedAsset(newCode, new RenameCallback() {
                                @Override
                                public void onStepCompleted(int step, boolean success, String message) {
                                    // deleteOldAsset runs only once the new record has been found;
                                    // if the read fails or finds nothing, the old record stays.
                                    if (success) {
                                        progressDialog.setProgress(3);
                                        progressDialog.setMessage("Paso 4/4: Eliminando activo anterior...");

                                        // Step 4: Delete old asset from Firebase
                                        deleteOldAsset(Codigo, new RenameCallback() {
                                            @Override
                                            public void onStepCompleted(int step, boolean success, String message) {
                                                progressDialog.setProgress(4);

                                                // Small delay to show completion
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressDialog.dismiss();
                                                        // success here is step 4's flag. Only a completed
                                                        // delete closes the screen; if the old record could
                                                        // not be removed, the screen stays open with a
                                                        // warning while the new record already exists.
                                                        if (success) {
                                                            Toast.makeText(DetallesActivity.this,
                                                                    "Activo renombrado exitosamente de " + Codigo + " a " + newCode,
                                                                    Toast.LENGTH_LONG).show();

                                                            // Close this activity
                                                            finish();
                                                        } else {
                                                            Toast.makeText(DetallesActivity.this,
                                                                    "Renombrado completado pero con errores al eliminar datos anteriores",
                                                                    Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                }, 1000);
                                            }
                                        });
                                    } else {
                                        progressDialog.dismiss();
                                        Toast.makeText(DetallesActivity.this,
                                                "Error en la verificación: " + message,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(DetallesActivity.this,
                            "Error al crear el nuevo activo: " + message,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Callback interface for rename process
     */
    private interface RenameCallback {
        /**
         * step is 1 to 4, set by each helper. The callers in startRenameProcess follow the nesting
         * order and do not read it.
         */
        void onStepCompleted(int step, boolean success, String message);
    }

    /**
     * Create new asset with complete data and new code
     */
    private void createRenamedAsset(String newCode, RenameCallback callback) {
        // setValue replaces whatever is stored at global/<newCode> with this map. The core fields
        // come from the values busquedaInfo cached, and the database stores no child for a null
        // value. The purchase fields come from the displayed text, so precioCompra is stored as
        // text such as 150.0, and an unparsable useful-life text is left out.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String currentDateandTime = sdf.format(new Date());

        Map<String, Object> assetData = new HashMap<>();
        assetData.put("ubicacion", Ubica);
        assetData.put("rubro", Rubro);
        assetData.put("codigo", newCode);
        assetData.put("marca", Marca);
        assetData.put("modelo", Modelo);
        assetData.put("serie", Serie);
        assetData.put("serviceTag", ServiceTag);
        assetData.put("descripcion", Descrip);
        assetData.put("usuario", Usuario);
        assetData.put("fechaCaptura", currentDateandTime);
        assetData.put("centroCosto", CentroCosto);
        assetData.put("zcap", "1");  // Set as new record
        assetData.put("zattt", ZATTT);
        assetData.put("estado", ESTADO);
        assetData.put("macAddress",MacAddress);
        // The second photo moves with the record (copyPhotoForRename).
        assetData.put("foto2", iFoto2);

        // Add optional fields if they exist
        if (!TextUtils.isEmpty(mTvFechaCompra.getText().toString())) {
            assetData.put("fechaCompra", mTvFechaCompra.getText().toString());
        }
        if (!TextUtils.isEmpty(mTvPrecioCompra.getText().toString())) {
            assetData.put("precioCompra", mTvPrecioCompra.getText().toString());
        }
        if (!TextUtils.isEmpty(mTvVidaUtil.getText().toString())) {
            try {
                assetData.put("vida", Integer.parseInt(mTvVidaUtil.getText().toString()));
            } catch (NumberFormatException e) {
                // Ignore invalid format
            }
        }
        if (!TextUtils.isEmpty(mTvProveedor.getText().toString())) {
            assetData.put("proveedor", mTvProveedor.getText().toString());
        }
        if (!TextUtils.isEmpty(mTvFactura.getText().toString())) {
            assetData.put("factura", mTvFactura.getText().toString());
        }

        // Create the new asset
        dbRef.getReference().child("datos").child(sEmpID).child("global").child(newCode)
                .setValue(assetData)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        callback.onStepCompleted(1, true, "Activo creado exitosamente");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        callback.onStepCompleted(1, false, e.getMessage());
                    }
                });
    }

    /**
     * Copy photo with new name for rename operation
     */
    private void copyPhotoForRename(String originalCode, String newCode, RenameCallback callback) {
        // Copies the cached file and the storage object for one name. For the main code with
        // iFoto2 equal to 1, the callback passed down starts a second pass for <code>-1. In that
        // pass originalCode no longer equals Codigo, so the given callback is used and the
        // recursion stops. For example, 150 to 2150 copies 150.jpg, then 150-1.jpg to 2150-1.jpg.
        try {
            // Step 1: Copy local photo
            File originalFile = new File(directory, originalCode + ".jpg");

            // A missing cached file is not an error, and copyFile overwrites any existing target.
            if (originalFile.exists()) {
                File newFile = new File(directory, newCode + ".jpg");
                copyFile(originalFile, newFile);
                Log.d("RenamePhoto", "Local photo copied from " + originalCode + " to " + newCode);
            }

            // Step 2: Copy Firebase photo, then the second photo "<code>-1" when the record has one
            copyFirebasePhotoForRename(originalCode, newCode, iFoto2 == 1 && originalCode.equals(Codigo)
                    ? (step, success, message) -> copyPhotoForRename(originalCode + "-1", newCode + "-1", callback)
                    : callback);

        } catch (Exception e) {
            Log.e("RenamePhoto", "Error copying photo from " + originalCode + " to " + newCode, e);
            // Continue with the process even if photo copy fails
            callback.onStepCompleted(2, true, "Photo copy completed (with potential errors)");
        }
    }

    /**
     * Copy Firebase photo for rename operation
     */
    private void copyFirebasePhotoForRename(String originalCode, String newCode, RenameCallback callback) {
        StorageReference originalRef = FirebaseStorage.getInstance().getReference()
                .child(sEmpID + "/activos/" + originalCode + ".jpg");

        // getMetadata serves as an existence check. Any failure, not only a missing object, is
        // reported as nothing to copy.
        originalRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
            @Override
            public void onSuccess(StorageMetadata metadata) {
                downloadAndReuploadPhotoForRename(originalRef, originalCode, newCode, callback);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d("RenameFirebasePhoto", "No Firebase photo found for: " + originalCode);
                callback.onStepCompleted(2, true, "No photo to copy");
            }
        });
    }

    /**
     * Download and re-upload photo for rename operation
     */
    private void downloadAndReuploadPhotoForRename(StorageReference originalRef, String originalCode, String newCode, RenameCallback callback) {
        // Every path through the download and upload calls the callback exactly once with success
        // true, which the rename chain needs in order to continue.
        try {
            File tempFile = File.createTempFile("temp_rename_photo", ".jpg", getCacheDir());

            originalRef.getFile(tempFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    uploadPhotoWithNewNameForRename(tempFile, newCode, originalCode, callback);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e("RenameFirebasePhoto", "Failed to download photo for renaming: " + originalCode, e);
                    callback.onStepCompleted(2, true, "Photo download failed, continuing");
                }
            });
        } catch (IOException e) {
            Log.e("RenameFirebasePhoto", "Failed to create temp file for photo renaming", e);
            callback.onStepCompleted(2, true, "Temp file creation failed, continuing");
        }
    }

    /**
     * Upload photo with new name for rename operation
     */
    private void uploadPhotoWithNewNameForRename(File tempFile, String newCode, String originalCode, RenameCallback callback) {
        // putFile writes to <sEmpID>/activos/<newCode>.jpg and replaces any object with that name.
        StorageReference newRef = FirebaseStorage.getInstance().getReference()
                .child(sEmpID + "/activos/" + newCode + ".jpg");

        Uri fileUri = Uri.fromFile(tempFile);
        newRef.putFile(fileUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Log.d("RenameFirebasePhoto", "Successfully renamed Firebase photo from " + originalCode + " to " + newCode);
                tempFile.delete();
                callback.onStepCompleted(2, true, "Photo renamed successfully");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e("RenameFirebasePhoto", "Failed to upload renamed photo: " + newCode, e);
                tempFile.delete();
                callback.onStepCompleted(2, true, "Photo upload failed, continuing");
            }
        });
    }

    /**
     * Verify that the renamed asset exists in Firebase
     */
    private void verifyRenamedAsset(String newCode, RenameCallback callback) {
        // Step 3 succeeds only when datos/<sEmpID>/global/<newCode> has data; a cancelled read
        // also fails it, with the database's message.
        dbRef.getReference().child("datos").child(sEmpID).child("global").child(newCode)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            callback.onStepCompleted(3, true, "New asset verified");
                        } else {
                            callback.onStepCompleted(3, false, "New asset not found in database");
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        callback.onStepCompleted(3, false, "Verification failed: " + databaseError.getMessage());
                    }
                });
    }

    /**
     * Delete old asset from Firebase
     */
    private void deleteOldAsset(String oldCode, RenameCallback callback) {
        // Delete from database
        dbRef.getReference().child("datos").child(sEmpID).child("global").child(oldCode)
                .removeValue()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    // The photos are removed only after the record delete succeeds. If that delete
                    // fails, step 4 reports false and the photos stay.
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Delete old photo files
                        deleteOldPhoto(oldCode, callback);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e("DeleteOldAsset", "Failed to delete old asset data: " + oldCode, e);
                        callback.onStepCompleted(4, false, "Failed to delete old asset data");
                    }
                });
    }

    /**
     * Delete old photo files
     */
    private void deleteOldPhoto(String oldCode, RenameCallback callback) {
        // Delete local photo
        try {
            // The local delete is best-effort: errors are logged, and the storage delete still
            // runs.
            File oldFile = new File(directory, oldCode + ".jpg");
            if (oldFile.exists()) {
                oldFile.delete();
                Log.d("DeleteOldPhoto", "Local photo deleted: " + oldCode);
            }
        } catch (Exception e) {
            Log.e("DeleteOldPhoto", "Error deleting local photo: " + oldCode, e);
        }

        // The second photo was copied with the first, so its old copies go too.
        if (iFoto2 == 1) {
            // These two deletes have no listeners, so step 4 can report before they finish, and
            // their outcome is not checked.
            new File(directory, oldCode + "-1.jpg").delete();
            FirebaseStorage.getInstance().getReference().child(sEmpID + "/activos/" + oldCode + "-1.jpg").delete();
        }

        // Delete Firebase photo
        StorageReference oldRef = FirebaseStorage.getInstance().getReference()
                .child(sEmpID + "/activos/" + oldCode + ".jpg");

        // Step 4 reports success whether or not the storage object existed; only the record delete
        // in deleteOldAsset can fail the step.
        oldRef.delete()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("DeleteOldPhoto", "Firebase photo deleted: " + oldCode);
                        callback.onStepCompleted(4, true, "Old asset and photo deleted successfully");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("DeleteOldPhoto", "No Firebase photo to delete or delete failed: " + oldCode);
                        callback.onStepCompleted(4, true, "Old asset deleted (photo may not have existed)");
                    }
                });
    }

    /**
     * Main method to duplicate asset
     */
    private void duplicateAsset(int numberOfCopies) {
        // Show loading dialog
        ProgressDialog progressDialog = new ProgressDialog(this);
        // The dialog is shown before the numeric check, so the non-numeric branch has to close it
        // itself.
        progressDialog.setTitle("Validando códigos disponibles");
        progressDialog.setMessage("Verificando códigos disponibles...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        final String baseCode = Codigo;
        final int baseCodeNumber;

        try {
            // Leading zeros are dropped here (00150 becomes 150) and restored later by padding to
            // Codigo's length. A code too long for int, or a null Codigo, also ends in the catch.
            baseCodeNumber = Integer.parseInt(baseCode);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "El código debe ser numérico para poder duplicar", Toast.LENGTH_LONG).show();
            progressDialog.dismiss();
            return;
        }

        // Find available codes
        findAvailableCodes(baseCodeNumber, numberOfCopies, progressDialog);
    }

    /**
     * Find available codes for duplication
     */
    private void findAvailableCodes(int baseCodeNumber, int numberOfCopies, ProgressDialog progressDialog) {
        // Pads every candidate to Codigo's length. For 00150 the pattern is %05d, so the window
        // starts at 00151 and, for 3 copies, ends at 150 + 3 + 1000, which is 01153. With keys of
        // equal length, string order in orderByKey matches numeric order, so one range query
        // fetches the existing codes of that width in the window.
        final int originalCodeLength = Codigo.length();
        final String formatPattern = "%0" + originalCodeLength + "d";

        // Start searching for available codes
        String startCode = String.format(formatPattern, baseCodeNumber + 1);
        String endCode = String.format(formatPattern, baseCodeNumber + numberOfCopies + 1000); // Search a bigger range

        dbRef.getReference().child("datos").child(sEmpID).child("global")
                .orderByKey()
                .startAt(startCode)
                .endAt(endCode)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // The list can be shorter than requested when the window is crowded. Only
                        // a full list reaches the confirmation dialog, cut to numberOfCopies.
                        List<String> availableCodes = findNextAvailableCodes(dataSnapshot, baseCodeNumber, numberOfCopies, originalCodeLength);

                        progressDialog.dismiss();

                        if (availableCodes.size() >= numberOfCopies) {
                            // Show confirmation dialog
                            showSequenceConfirmationDialog(availableCodes.subList(0, numberOfCopies), numberOfCopies);
                        } else {
                            Toast.makeText(DetallesActivity.this,
                                    "No hay suficientes códigos disponibles. Solo se encontraron " + availableCodes.size() + " códigos libres.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        progressDialog.dismiss();
                        Toast.makeText(DetallesActivity.this, "Error al validar códigos disponibles", Toast.LENGTH_LONG).show();
                        Log.e("FindAvailableCodes", "Database error", databaseError.toException());
                    }
                });
    }

    /**
     * Find next available codes starting from base code
     */
    private List<String> findNextAvailableCodes(DataSnapshot existingCodes, int baseCodeNumber, int numberOfCopies, int originalCodeLength) {
        // Walks upward from base + 1 and keeps each padded code the snapshot lacks. With 00151 and
        // 00153 taken and 3 copies, it returns 00152, 00154 and 00155.
        List<String> availableCodes = new ArrayList<>();
        int foundCodes = 0;
        int currentCodeNumber = baseCodeNumber + 1;
        final String formatPattern = "%0" + originalCodeLength + "d";

        // The loop stops once enough codes are found, or at the end of the window that
        // findAvailableCodes read, whichever comes first: past it, a code is not known to be free.
        while (foundCodes < numberOfCopies && currentCodeNumber <= baseCodeNumber + numberOfCopies + 1000) {
            // When the number outgrows the pattern's width, String.format prints all the digits;
            // for example, %03d of 1000 gives 1000.
            String candidateCode = String.format(formatPattern, currentCodeNumber);

            if (!existingCodes.hasChild(candidateCode)) {
                availableCodes.add(candidateCode);
                foundCodes++;
            }

            currentCodeNumber++;
        }

        return availableCodes;
    }

    /**
     * Create duplicates one after another
     */
    private void createDuplicatesSequentially(List<String> availableCodes, int currentIndex, ProgressDialog progressDialog) {
        // Recursion through callbacks: each code starts only after the previous code's record and
        // photo are done, so writes never overlap. Past the last index, the finish message is
        // shown, and one second later the dialog closes with a toast naming the first and last
        // codes.
        if (currentIndex >= availableCodes.size()) {
            // All duplicates processed
            progressDialog.setMessage("¡Duplicación completada!");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    Toast.makeText(DetallesActivity.this,
                            "Se crearon " + availableCodes.size() + " copias exitosamente\n" +
                                    "Códigos: " + availableCodes.get(0) + " - " + availableCodes.get(availableCodes.size()-1),
                            Toast.LENGTH_LONG).show();
                }
            }, 1000);

            return;
        }

        final String newCode = availableCodes.get(currentIndex);
        final int totalCodes = availableCodes.size();

        // Update progress dialog with detailed message
        int percentageComplete = (int) ((currentIndex / (double) totalCodes) * 100);
        progressDialog.setMessage("Creando activo " + (currentIndex + 1) + "/" + totalCodes + " (" + percentageComplete + "%)\n" +
                "Código: " + newCode);

        createSingleDuplicateAsset(newCode, new DuplicationCallback() {
            @Override
            public void onSuccess() {
                // Update progress for copy stage
                progressDialog.setProgress(currentIndex * 2 + 1); // two stages per copy: create + copy photo
                progressDialog.setMessage("Copiando foto " + (currentIndex + 1) + "/" + totalCodes +
                        "\nCódigo: " + newCode);

                // Copy photo after successful asset creation
                copyPhotoForDuplicate(Codigo, newCode, new PhotoCopyCallback() {
                    @Override
                    public void onPhotoProcessed() {
                        // Update progress for completion of this asset
                        progressDialog.setProgress(currentIndex * 2 + 2);

                        // Continue with next duplicate
                        createDuplicatesSequentially(availableCodes, currentIndex + 1, progressDialog);
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                // A failed record skips its photo copy, and the progress still jumps to 2i + 2, so
                // the bar ends at its maximum.
                Log.e("DuplicateAsset", "Error creating duplicate " + newCode + ": " + error);
                // Continue with next duplicate even if one fails
                progressDialog.setProgress(currentIndex * 2 + 2);
                createDuplicatesSequentially(availableCodes, currentIndex + 1, progressDialog);
            }
        });
    }

    /**
     * Create single duplicate asset in Firebase
     */
    private void createSingleDuplicateAsset(String newCode, DuplicationCallback callback) {
        // Same record layout as createRenamedAsset, with zcap 1 and a fresh fechaCaptura, but
        // without foto2. copyPhotoForDuplicate copies only the main photo, so a copy starts with a
        // single photo. The purchase fields come from the displayed text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String currentDateandTime = sdf.format(new Date());

        // Create asset data map
        Map<String, Object> assetData = new HashMap<>();
        assetData.put("ubicacion", Ubica);
        assetData.put("rubro", Rubro);
        assetData.put("codigo", newCode); // New code
        assetData.put("marca", Marca);
        assetData.put("modelo", Modelo);
        assetData.put("serie", Serie);
        assetData.put("serviceTag", ServiceTag);
        assetData.put("descripcion", Descrip);
        assetData.put("usuario", Usuario);
        assetData.put("fechaCaptura", currentDateandTime);
        assetData.put("centroCosto", CentroCosto);
        assetData.put("zcap", "1");  // Set as new record
        assetData.put("zattt", ZATTT);
        assetData.put("estado", ESTADO);
        assetData.put("macAddress",MacAddress);

        // Add optional fields if they exist
        if (!TextUtils.isEmpty(mTvFechaCompra.getText().toString())) {
            assetData.put("fechaCompra", mTvFechaCompra.getText().toString());
        }
        if (!TextUtils.isEmpty(mTvPrecioCompra.getText().toString())) {
            assetData.put("precioCompra", mTvPrecioCompra.getText().toString());
        }
        if (!TextUtils.isEmpty(mTvVidaUtil.getText().toString())) {
            try {
                assetData.put("vida", Integer.parseInt(mTvVidaUtil.getText().toString()));
            } catch (NumberFormatException e) {
                // Ignore invalid format
            }
        }
        if (!TextUtils.isEmpty(mTvProveedor.getText().toString())) {
            assetData.put("proveedor", mTvProveedor.getText().toString());
        }
        if (!TextUtils.isEmpty(mTvFactura.getText().toString())) {
            assetData.put("factura", mTvFactura.getText().toString());
        }

        // Create the asset
        dbRef.getReference().child("datos").child(sEmpID).child("global").child(newCode)
                .setValue(assetData)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        callback.onSuccess();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        callback.onFailure(e.getMessage());
                    }
                });
    }

    /**
     * Callback interface for duplication process
     */
    private interface DuplicationCallback {
        /**
         * Each write fires exactly one of these, from the database task listeners on the main
         * thread.
         */
        void onSuccess();
        void onFailure(String error);
    }

    /**
     * Callback interface for photo copy process
     */
    private interface PhotoCopyCallback {
        /**
         * Has no failure variant: every photo path, successful or not, ends in onPhotoProcessed,
         * so the sequence moves on.
         */
        void onPhotoProcessed();
    }

    /**
     * Copy photo from original asset to duplicated asset
     */
    private void copyPhotoForDuplicate(String originalCode, String newCode, PhotoCopyCallback callback) {
        // The local copy comes first, then the storage copy. An exception in the local step skips
        // the storage copy and reports the photo as processed.
        try {
            // Step 1: Copy local photo if exists
            File originalFile = new File(directory, originalCode + ".jpg");

            if (originalFile.exists()) {
                File newFile = new File(directory, newCode + ".jpg");

                // Use file copy method
                copyFile(originalFile, newFile);
                Log.d("CopyPhoto", "Local photo copied from " + originalCode + " to " + newCode);
            }

            // Step 2: Copy Firebase Storage photo
            copyFirebasePhoto(originalCode, newCode, callback);

        } catch (Exception e) {
            Log.e("CopyPhoto", "Error copying photo from " + originalCode + " to " + newCode, e);
            // Don't fail the whole process if photo copy fails
            callback.onPhotoProcessed();
        }
    }

    /**
     * Copy file from source to destination
     */
    private void copyFile(File source, File dest) throws IOException {
        // An existing destination file is overwritten. Both streams are closed, also on an error.
        try (InputStream inStream = new FileInputStream(source);
             OutputStream outStream = new FileOutputStream(dest)) {
            // Copies in 1 KB chunks until read returns -1 at the end of the file; an empty source
            // gives an empty target.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
        }
    }

    /**
     * Copy photo from Firebase Storage to new asset
     */
    private void copyFirebasePhoto(String originalCode, String newCode, PhotoCopyCallback callback) {
        // Check if original photo exists in Firebase Storage
        StorageReference originalRef = FirebaseStorage.getInstance().getReference()
                .child(sEmpID + "/activos/" + originalCode + ".jpg");

        // The metadata lookup is the existence check; a failure of any kind counts as no photo.
        originalRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
            @Override
            public void onSuccess(StorageMetadata metadata) {
                // Photo exists, copy it
                downloadAndReuploadPhoto(originalRef, originalCode, newCode, callback);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // No photo exists, that's OK
                Log.d("CopyFirebasePhoto", "No Firebase photo found for: " + originalCode);
                callback.onPhotoProcessed();
            }
        });
    }

    /**
     * Download photo from original location and upload to new location
     */
    private void downloadAndReuploadPhoto(StorageReference originalRef, String originalCode, String newCode, PhotoCopyCallback callback) {
        try {
            // Create temp file
            File tempFile = File.createTempFile("temp_photo", ".jpg", getCacheDir());

            // Download original photo
            originalRef.getFile(tempFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // Upload with new name
                    uploadPhotoWithNewName(tempFile, newCode, originalCode, callback);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e("CopyFirebasePhoto", "Failed to download photo for copying: " + originalCode, e);
                    callback.onPhotoProcessed();
                }
            });

        } catch (IOException e) {
            Log.e("CopyFirebasePhoto", "Failed to create temp file for photo copying", e);
            callback.onPhotoProcessed();
        }
    }

    /**
     * Upload downloaded photo with new name
     */
    private void uploadPhotoWithNewName(File tempFile, String newCode, String originalCode, PhotoCopyCallback callback) {
        // Uploads under the new code, replacing any existing object of that name. The temporary
        // file is deleted in both outcomes before the sequence continues.
        StorageReference newRef = FirebaseStorage.getInstance().getReference()
                .child(sEmpID + "/activos/" + newCode + ".jpg");

        Uri fileUri = Uri.fromFile(tempFile);
        newRef.putFile(fileUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Log.d("CopyFirebasePhoto", "Successfully copied Firebase photo from " + originalCode + " to " + newCode);
                // Clean up temp file
                tempFile.delete();
                callback.onPhotoProcessed();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e("CopyFirebasePhoto", "Failed to upload copied photo: " + newCode, e);
                tempFile.delete(); // Clean up temp file
                callback.onPhotoProcessed();
            }
        });
    }

    /**
     * Save photo to gallery
     */
    private void savePhotoToGallery(File file, InputStream inputStream, String filename) throws IOException {
        // Copies the stream to the file until the end of the stream, closes both streams, and then
        // inserts a MediaStore row that points at the file's absolute path through the DATA
        // column.
        OutputStream outputStream = new FileOutputStream(file);
        byte[] buffer = new byte[1024];
        int bytesRead;

        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }

        outputStream.close();
        inputStream.close();

        // Register the file in MediaStore so it appears in the gallery
        ContentResolver resolver = getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.TITLE, "Photo");
        contentValues.put(MediaStore.Images.Media.DESCRIPTION, "Firebase Photo");
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, ".jpg");
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        contentValues.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
        contentValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        contentValues.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());

        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    }
}
