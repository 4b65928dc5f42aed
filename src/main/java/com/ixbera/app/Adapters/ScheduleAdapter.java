/*
 * Lists stop addresses on a route from a pickup to a drop point and keeps an estimated distance
 * label current. The constructor adds up rounded great-circle hops from pickup, through each stop
 * in list order, to drop, and writes the total to the given TextView. Deleting a row sets a fresh
 * adapter on the same RecyclerView, which reruns that sum.
 */
package com.ixbera.app.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.ixbera.app.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

@SuppressLint({"RecyclerView", "SetTextI18n"})
public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.MyViewHolder> {

    private Context context;
    private RecyclerView rvLegs;
    private ArrayList<String> dataList;
    // Holds the stop coordinates at the same indices as the addresses in dataList.
    private ArrayList<LatLng> latLngArrayList;
    private LatLng pickLatLng, dropLatLng;
    private TextView tvDistance;

    public ScheduleAdapter(Context context, ArrayList<String> dataList, ArrayList<LatLng> latLngArrayList,
                           RecyclerView rvLegs, LatLng pickLatLng, LatLng dropLatLng, TextView tvDistance) {

        this.context = context;
        this.dataList = dataList;
        this.latLngArrayList = latLngArrayList;
        this.rvLegs = rvLegs;
        this.pickLatLng = pickLatLng;
        this.dropLatLng = dropLatLng;
        this.tvDistance = tvDistance;

        // Total route: pickup -> each leg in order -> drop
        int size = latLngArrayList.size() - 1;
        double distance;
        // With no stops the route is pickup straight to drop; otherwise the first hop runs from
        // pickup to the first stop.
        if (latLngArrayList.size() != 0) {
            distance = calculateDistance(pickLatLng, latLngArrayList.get(0));
        } else {
            distance = calculateDistance(pickLatLng, dropLatLng);
        }

        LatLng latLng = null;
        // Adds each hop between consecutive stops. For stops A, B and C it adds A to B and then B
        // to C; nothing is added on the first pass because latLng is still null.
        for (int i = 0; i < latLngArrayList.size(); i++) {
            if (latLng != null) {
                distance += calculateDistance(latLng, latLngArrayList.get(i));
            }
            latLng = latLngArrayList.get(i);
        }
        if (latLngArrayList.size() != 0) {
            distance += calculateDistance(latLngArrayList.get(size), dropLatLng);
        }

        // Shows the total rounded to two decimals; each hop was already rounded in
        // calculateDistance.
        tvDistance.setText(context.getString(R.string.estimate_ride_dis) + " " + roundDecimal(distance) + " KM");
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View setView = LayoutInflater.from(context).inflate(R.layout.schedule_item, parent, false);
        return new MyViewHolder(setView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int i) {

        holder.tvAddress.setText(dataList.get(i));
        holder.ivClose.setOnClickListener(view -> {
            dataList.remove(i);
            latLngArrayList.remove(i);

            // Building a new adapter, rather than notifying the current one, reruns the
            // constructor and so refreshes the distance label.
            ScheduleAdapter legsAdapter = new ScheduleAdapter(context, dataList,
                    latLngArrayList, rvLegs, pickLatLng, dropLatLng, tvDistance);
            rvLegs.setAdapter(legsAdapter);
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvAddress;
        ImageView ivClose;


        MyViewHolder(@NonNull View itemView) {
            super(itemView);

            tvAddress = itemView.findViewById(R.id.tvAddress);
            ivClose = itemView.findViewById(R.id.ivClose);
        }
    }

    // Uses the haversine formula: c is the central angle and the result is c times 6371 km,
    // rounded to two places. Two points one degree of latitude apart give c ≈ 0.017453, so about
    // 111.19 km. Any exception, such as a null point, is printed and yields 0.0.
    private Double calculateDistance(LatLng point1, LatLng point2) {

        try {
            double distanceLatitude = point2.latitude - point1.latitude;
            double distanceLongitude = point2.longitude - point1.longitude;

            double a = Math.sin(Math.toRadians(distanceLatitude) / 2) * Math.sin(Math.toRadians(distanceLatitude) / 2)
                    + Math.cos(Math.toRadians(point1.latitude)) * Math.cos(Math.toRadians(point2.latitude))
                    * Math.sin(Math.toRadians(distanceLongitude) / 2) * Math.sin(Math.toRadians(distanceLongitude) / 2);
            double c = 2 * Math.asin(Math.sqrt(a));
            double radiusEarth = 6371; // Kilometers
            double distance = radiusEarth * c / 1;
            return roundDecimal(distance);

        } catch (Exception e) {
            e.printStackTrace();
            return 0.0;
        }
    }

    private double roundDecimal(double distance) {
        // new BigDecimal(double) keeps the exact binary value, so 3.14159 becomes 3.14, while a
        // double written as 1.005 rounds to 1.0.
        BigDecimal bigDecimal = new BigDecimal(distance);
        bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);// round to 2 places after the decimal point
        return bigDecimal.doubleValue();
    }
}
