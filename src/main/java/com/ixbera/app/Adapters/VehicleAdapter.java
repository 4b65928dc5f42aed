/*
 * A spinner adapter for vehicle types that draws both the closed view and the dropdown rows
 * through one method. Position 0 shows the select-ride placeholder drawable in all three icons;
 * every other position loads that vehicle's three icon URLs with Glide.
 */
package com.ixbera.app.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ixbera.app.DataUtils.VehicleUtils;
import com.ixbera.app.R;

import java.util.ArrayList;

public class VehicleAdapter extends ArrayAdapter<VehicleUtils> {
    private Context context;
    private ArrayList<VehicleUtils> imageArray;

    public VehicleAdapter(Context context, ArrayList<VehicleUtils> imageArray) {
        // The layout and R.id.tvAddress satisfy ArrayAdapter's constructor, but the base text
        // binding never runs because both view methods are overridden.
        super(context, R.layout.sp_vehicle_item, R.id.tvAddress, imageArray);

        this.context = context;
        this.imageArray = imageArray;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return  getCustomView(position,convertView, parent);
    }

    /**
     * Inflates a new view on every call and ignores convertView, so no icon from a recycled row
     * can carry over; Glide fills the images asynchronously.
     */
    private View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View mView = layoutInflater.inflate(R.layout.sp_vehicle_item, parent, false);

        ImageView ivVehicle = mView.findViewById(R.id.ivVehicle);
        ImageView ivVehicleBusy = mView.findViewById(R.id.ivVehicleBusy);
        ImageView ivVehicleMap = mView.findViewById(R.id.ivVehicleMap);

        // The first entry is the "select ride" placeholder
        if (position==0){
            ivVehicle.setImageResource(R.drawable.ic_select_ride);
            ivVehicleBusy.setImageResource(R.drawable.ic_select_ride);
            ivVehicleMap.setImageResource(R.drawable.ic_select_ride);
        }else {
            // Reads from the same index as the spinner position; the entry at index 0 stays in the
            // list but its icons are never loaded.
            Glide.with(context).load(imageArray.get(position).getVehicle_Icon()).into(ivVehicle);
            Glide.with(context).load(imageArray.get(position).getVehicle_Icon_Busy()).into(ivVehicleBusy);
            Glide.with(context).load(imageArray.get(position).getVehicle_Available_Icon()).into(ivVehicleMap);
        }

        return mView;
    }

}
