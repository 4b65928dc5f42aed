/*
 * Spinner adapter for a list of strings, where both the closed spinner and its dropdown rows are
 * built by getCustomView. That method inflates a new sp_home_item view on each call and sets the
 * string at that position on its btnType view. Because getView and getDropDownView are both
 * overridden, ArrayAdapter's own row building is not used for display.
 */
package com.ixbera.app.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixbera.app.R;

import java.util.ArrayList;

public class DriverHomeAdapter extends ArrayAdapter<String> {

    private Context context;
    private ArrayList<String> imageArray;

    public DriverHomeAdapter(Context context, ArrayList<String> imageArray) {
        super(context, R.layout.sp_home_item, R.id.tvVehicle, imageArray);
        this.context = context;
        this.imageArray = imageArray;
    }

    @Override
    public View getDropDownView(int i, View view, @NonNull ViewGroup viewGroup) {
        return getCustomView(i, view, viewGroup);
    }

    @Override
    public View getView(int i, View view, @NonNull ViewGroup viewGroup) {
        return getCustomView(i, view, viewGroup);
    }

    /**
     * The passed view is never reused, so every call inflates a new row; i must be a valid index
     * in imageArray.
     */
    public View getCustomView(int i, View view, @NonNull ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("ViewHolder")
        View myView = inflater.inflate(R.layout.sp_home_item, viewGroup, false);
        TextView tvName = myView.findViewById(R.id.btnType);
        tvName.setText(imageArray.get(i));
        return myView;
    }
}
