package com.ht507.sertracenactivos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ht507.sertracenactivos.R;
import com.ht507.sertracenactivos.classes.EdifClass;

import java.util.ArrayList;

/**
 * ListView adapter that shows one building per row: its ID in tvLID and its name in tvLDescrip.
 */
public class EdifAdapter extends ArrayAdapter<EdifClass> {
    private int layoutResourceId;

    public EdifAdapter(Context context, int layoutResourceId, ArrayList<EdifClass> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EdifClass item = getItem(position);
        return row(convertView, parent, layoutResourceId, item.getID(), item.getEdificio());
    }

    /** Fills an ID/name row of the given layout, reusing convertView when there is one. */
    static View row(View convertView, ViewGroup parent, int layoutResourceId, String id, String name) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
        ((TextView) row.findViewById(R.id.tvLID)).setText(id);
        ((TextView) row.findViewById(R.id.tvLDescrip)).setText(name);
        return row;
    }
}
