/*
 * Binds a list of ConsultClass records to rows of a list view, filling five text fields per row
 * from the matching record. getView inflates a row layout only when there is none to reuse, keeps
 * its TextViews in a ViewHolder stored as the row's tag, and reuses both when the list recycles
 * the row. The context given to the constructor must be an Activity, because inflation goes
 * through its layout inflater.
 */
package com.ht507.sertracenactivos.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ht507.sertracenactivos.R;
import com.ht507.sertracenactivos.classes.ConsultClass;

import java.util.ArrayList;

public class ConsultAdapter extends ArrayAdapter<ConsultClass> {
    private Context context;
    private int layoutResourceId;
    /**
     * Same list object handed to super, so getView reads the records the base adapter counts.
     */
    private ArrayList<ConsultClass> data = new ArrayList<>();

    public ConsultAdapter(Context context, int layoutResourceId, ArrayList<ConsultClass> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if (row == null){
            // The cast throws ClassCastException if the adapter was built with a non-Activity
            // context such as the application context.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // Passing false leaves attaching to the list, which adds the returned row itself.
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.mTvConId = row.findViewById(R.id.tvConID);
            holder.mTvConPiso = row.findViewById(R.id.tvConPiso);
            holder.mTvConUbica = row.findViewById(R.id.tvConUbica);
            holder.mTvConUsuario = row.findViewById(R.id.tvConUser);
            holder.mTvConFecha = row.findViewById(R.id.tvConDate);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        // All five fields are set on every call, so a recycled row never keeps text from its
        // previous record.
        ConsultClass item = data.get(position);
        holder.mTvConId.setText(item.getID());
        holder.mTvConPiso.setText(item.getPiso());
        holder.mTvConUbica.setText(item.getUbica());
        holder.mTvConUsuario.setText(item.getUsuario());
        holder.mTvConFecha.setText(item.getDate());
        return row;
    }

    static class ViewHolder{
        TextView mTvConId;
        TextView mTvConPiso;
        TextView mTvConUbica;
        TextView mTvConUsuario;
        TextView mTvConFecha;
    }
}
