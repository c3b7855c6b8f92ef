/*
 * Feeds a RecyclerView with one card per Empresa, showing its name and a logo fetched from
 * Firebase Storage through Glide. onCreateViewHolder inflates item_empresa and the ViewHolder
 * looks up its two views once; onBindViewHolder then fills them for each position and wires a
 * click that hands the bound Empresa to the caller's listener. The list is held by reference, so
 * after changing it the caller must notify the adapter for the screen to update.
 */
package com.ht507.sertracenactivos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.ht507.sertracenactivos.R;
import com.ht507.sertracenactivos.classes.Empresa;

import java.util.List;

public class EmpresaAdapter extends RecyclerView.Adapter<EmpresaAdapter.ViewHolder> {
    private List<Empresa> empresaList;
    private OnItemClickListener listener;
    private Context context;

    public EmpresaAdapter(Context context, List<Empresa> empresaList, OnItemClickListener listener) {
        this.context = context; // Asignar el contexto
        this.empresaList = empresaList;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empresa, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Empresa empresa = empresaList.get(position);
        holder.tvNombre.setText(empresa.getNombre());

        // Cargar la imagen usando Glide con caché
        StorageReference storageRef = FirebaseStorage.getInstance().getReference().child("companies/" + empresa.getId() + ".jpg");
        // The path is built from the id, so an Empresa with id 12 loads companies/12.jpg; while it
        // loads, or if that file cannot be fetched, logo1 is shown.
        Glide.with(context)
                .load(storageRef)
                .placeholder(R.drawable.logo1) // imagen predeterminada
                .error(R.drawable.logo1) // imagen de error
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.ivLogo);
        // A fresh lambda per bind captures this position's Empresa, so a recycled view never
        // reports the item it showed before; the listener must be non-null.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(empresa));
    }

    @Override
    public int getItemCount() {
        return empresaList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvNombre;
        ImageView ivLogo;

        public ViewHolder(View itemView) {
            super(itemView);
            ivLogo = itemView.findViewById(R.id.ivLogo);
            tvNombre = itemView.findViewById(R.id.tvNombreEmpresa);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Empresa empresa);
    }
}
