/*
 * Shows the legs of one shared ride as numbered rows, each with the leg's latitude, longitude and
 * address read from a ShareUtils item. The adapter keeps the list reference it was given, so the
 * row count and contents follow that list at bind time.
 */
package com.ixbera.app.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixbera.app.DataUtils.ShareUtils;
import com.ixbera.app.R;

import java.util.ArrayList;

@SuppressLint("RecyclerView")
public class LegsAdapter extends RecyclerView.Adapter<LegsAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<ShareUtils> dataList;

    /**
     * Package-private, so only code in this package can build it; SelectShareRideAdapter creates
     * one for each bound ride row.
     */
    LegsAdapter(Context context, ArrayList<ShareUtils> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_leg_list, parent, false);
        return new MyViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int i) {

        // The serial number is one-based: adapter position 0 shows "1".
        holder.tvSrNumber.setText(String.valueOf(i + 1));
        holder.tvLatitude.setText(dataList.get(i).getLatitude());
        holder.tvLongitude.setText(dataList.get(i).getLongitude());
        holder.tvAddress.setText(dataList.get(i).getAddress());
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * The views are looked up once per inflated row and reused whenever the row is recycled.
         */
        TextView tvSrNumber, tvLatitude, tvLongitude, tvAddress;

        MyViewHolder(View itemView) {
            super(itemView);

            tvSrNumber = itemView.findViewById(R.id.tvSrNumber);
            tvLatitude = itemView.findViewById(R.id.tvLatitude);
            tvLongitude = itemView.findViewById(R.id.tvLongitude);
            tvAddress = itemView.findViewById(R.id.tvAddress);
        }
    }
}
