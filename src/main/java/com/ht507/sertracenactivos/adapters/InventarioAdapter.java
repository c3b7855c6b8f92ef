/*
 * Shows a list of InvHeadClass entries, one row per entry, with seven text fields read straight
 * from the entry's public fields rather than through getters. Rows follow the usual holder
 * pattern: inflate and look up the views when the list offers no row to reuse, store them in the
 * row's tag, and on later calls only rebind text. Inflation casts the stored context to Activity,
 * so the adapter must be built from an Activity.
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
import com.ht507.sertracenactivos.classes.InvHeadClass;

import java.util.ArrayList;

public class InventarioAdapter extends ArrayAdapter<InvHeadClass> {
    private Context context;
    private int layoutResourceId;
    /**
     * Points at the list given to the constructor, the same one the base ArrayAdapter counts rows
     * from.
     */
    private ArrayList<InvHeadClass> data = new ArrayList<>();

    public InventarioAdapter(Context context, int layoutResourceId, ArrayList<InvHeadClass> data) {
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
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.mTvDescription = row.findViewById(R.id.tvDescription);
            holder.mTvPeriod = row.findViewById(R.id.tvPeriod);
            holder.mTvLastCapture = row.findViewById(R.id.tvLastCapture);
            holder.mTvCreatedBy = row.findViewById(R.id.tvCreatedBy);
            holder.mTvDateCreated = row.findViewById(R.id.tvDateCreated);
            holder.mTvStatus = row.findViewById(R.id.tvStatus);
            holder.mTvID = row.findViewById(R.id.tvID);
            // Without the tag the else branch would have nothing to cast back when a row is
            // reused.
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        // Each of the seven fields is rewritten on every call, including for reused rows, so no
        // stale text survives recycling.
        InvHeadClass item = data.get(position);
        holder.mTvDescription.setText(item.Description);
        holder.mTvPeriod.setText(item.Period);
        holder.mTvLastCapture.setText(item.LastCapture);
        holder.mTvCreatedBy.setText(item.CreatedBy);
        holder.mTvDateCreated.setText(item.DateCreated);
        holder.mTvStatus.setText(item.Status);
        holder.mTvID.setText(item.ID);
        return row;
    }

    static class ViewHolder{
        TextView mTvDescription;
        TextView mTvPeriod;
        TextView mTvLastCapture;
        TextView mTvCreatedBy;
        TextView mTvDateCreated;
        TextView mTvStatus;
        TextView mTvID;
    }
}
