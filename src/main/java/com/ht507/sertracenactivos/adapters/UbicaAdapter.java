/*
 * Backs a ListView of UbicaClass items and draws each row through EdifAdapter.row, so locations
 * and buildings share one ID-and-name row layout.
 */
package com.ht507.sertracenactivos.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ht507.sertracenactivos.classes.UbicaClass;

import java.util.ArrayList;

/**
 * ListView adapter that shows one location per row, in the same ID/name row as EdifAdapter.
 */
public class UbicaAdapter extends ArrayAdapter<UbicaClass> {
    private int layoutResourceId;

    public UbicaAdapter(Context context, int layoutResourceId, ArrayList<UbicaClass> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UbicaClass item = getItem(position);
        // Passes the location's ID and name on; row reuses convertView when the list offers one.
        return EdifAdapter.row(convertView, parent, layoutResourceId, item.getID(), item.getUbica());
    }
}
