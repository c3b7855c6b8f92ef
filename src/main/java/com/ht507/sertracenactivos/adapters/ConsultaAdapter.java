/*
 * Fills list rows from a list of ConsultaClass records, writing their Codigo, Ubicacion, FechaCapt
 * and Usuario values into four TextViews. A new row is inflated only when the list supplies none
 * to recycle; its views are looked up once and kept in a ViewHolder tag for later reuse. The
 * context must be an Activity for the inflater cast to succeed.
 */
package com.ht507.sertracenactivos.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ht507.sertracenactivos.R;
import com.ht507.sertracenactivos.classes.ConsultaClass;

import java.util.ArrayList;

public class ConsultaAdapter extends ArrayAdapter<ConsultaClass>{
    private Context context;
    private int layoutResourceId;
    private ArrayList<ConsultaClass> data = new ArrayList<>();

    public ConsultaAdapter(Context context, int layoutResourceId, ArrayList<ConsultaClass> data){
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View row = convertView;
        ViewHolder holder;
        // findViewById runs only on this branch; recycled rows get their views from the tag, which
        // is why setTag must follow the lookups.
        if(row == null){
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();

            holder.mTvCodigo = row.findViewById(R.id.tvZCodigo);
            holder.mTvUbica = row.findViewById(R.id.tvZUbica);
            holder.mTvFecha = row.findViewById(R.id.tvZFecha);
            holder.mTVUsuario = row.findViewById(R.id.tvZUsuario);

            row.setTag(holder);

        } else {
            holder=(ViewHolder)row.getTag();
        }

        // position indexes the shared data list, and every bind rewrites all four texts so a
        // reused row shows only the current record.
        ConsultaClass item = data.get(position);
        holder.mTvCodigo.setText(item.getCodigo());
        holder.mTvUbica.setText(item.getUbicacion());
        holder.mTvFecha.setText(item.getFechaCapt());
        holder.mTVUsuario.setText(item.getUsuario());

        return row;
    }


     static class ViewHolder {
        TextView mTvCodigo;
        TextView mTvUbica;
        TextView mTvFecha;
        TextView mTVUsuario;
     }
}
