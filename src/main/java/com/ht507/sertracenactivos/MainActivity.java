/*
 * Reads every child of "empresas" once, maps each one to an Empresa and shows the list in a
 * RecyclerView. Tapping a company starts EdificiosActivity with that company's id and name in the
 * extras "empid" and "empresa".
 */
package com.ht507.sertracenactivos;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ht507.sertracenactivos.adapters.EmpresaAdapter;
import com.ht507.sertracenactivos.classes.Empresa;

import java.util.ArrayList;

/**
 * The app's start: lists the companies under "empresas"; a tap opens that company's buildings.
 */
public class MainActivity extends BaseActivity {

    RecyclerView mRvEmpresas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mRvEmpresas = findViewById(R.id.rvEmpresas);
        mRvEmpresas.setLayoutManager(new LinearLayoutManager(this));

        // Shown before the listener is attached and hidden on both success and cancellation, so
        // neither outcome leaves it on screen.
        showProgressDialog();
        FirebaseDatabase.getInstance().getReference("empresas").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                ArrayList<Empresa> empresas = new ArrayList<>();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    empresas.add(snapshot.getValue(Empresa.class));
                }
                // The adapter is set only once the data has arrived, so the list stays empty until
                // then. The click lambda gets the tapped Empresa itself, not its position.
                mRvEmpresas.setAdapter(new EmpresaAdapter(MainActivity.this, empresas, empresa -> {
                    Intent intent = new Intent(MainActivity.this, EdificiosActivity.class);
                    intent.putExtra("empid", empresa.getId());
                    intent.putExtra("empresa", empresa.getNombre());
                    startActivity(intent);
                }));
                hideProgressDialog();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                hideProgressDialog();
            }
        });
    }
}
