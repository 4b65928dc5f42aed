/*
 * Lists shared rides the user can pick, one row per ShareUtils item, with the start time, the
 * addresses, the seats and a nested list of the ride's legs. Checkbox states are stored per
 * adapter position in a SparseBooleanArray, so they survive row recycling. Each change is passed
 * to an optional listener set through setListener.
 */
package com.ixbera.app.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixbera.app.DataUtils.ShareUtils;
import com.ixbera.app.R;

import java.util.ArrayList;

@SuppressLint("RecyclerView")
public class SelectShareRideAdapter extends RecyclerView.Adapter<SelectShareRideAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<ShareUtils> dataList;
    /**
     * May stay null; the checkbox handler checks for null before calling it.
     */
    private onSelectRideListener mListener;
    /**
     * Maps each adapter position to its checked state; positions never touched read as false.
     */
    private SparseBooleanArray selectedRides = new SparseBooleanArray();

    public void setListener(onSelectRideListener mListener) {
        this.mListener = mListener;
    }

    public SelectShareRideAdapter(Context context, ArrayList<ShareUtils> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.layout_select_share_ride, parent, false);
        return new MyViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.tvStartTime.setText(dataList.get(position).getStart_Date() + " " + dataList.get(position).getStart_Time());
        holder.tvStartAddress.setText(dataList.get(position).getStart_Address());
        holder.tvEndAddress.setText(dataList.get(position).getStop_Address());
        // Seats read as booked of offered, for example "2 of 4".
        holder.tvSeats.setText(dataList.get(position).getBook_Seats() + " of " + dataList.get(position).getSeats_Offer());

        // The old listener is removed first because a recycled holder still carries the one bound
        // to its previous position. Without this, setChecked would fire that listener and record
        // the new state under the old position.
        holder.cbGetRideSelected.setOnCheckedChangeListener(null);
        holder.cbGetRideSelected.setChecked(selectedRides.get(position));
        holder.cbGetRideSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Records the state under the position captured at bind time, then tells the
                // listener.
                selectedRides.put(position, isChecked);
                if (mListener != null) {
                    mListener.OnSelectRideClick(position, isChecked);
                }
            }
        });

        // A new LegsAdapter is built on every bind from this ride's own leg list.
        LegsAdapter legsAdapter = new LegsAdapter(context, dataList.get(position).getLegsList());
        holder.rcLegs.setHasFixedSize(true);
        holder.rcLegs.setLayoutManager(new LinearLayoutManager(context));
        // Turning off nested scrolling leaves scroll gestures to the outer list.
        holder.rcLegs.setNestedScrollingEnabled(false);
        holder.rcLegs.setAdapter(legsAdapter);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvStartTime, tvStartAddress, tvEndAddress, tvSeats;
        CheckBox cbGetRideSelected;
        RecyclerView rcLegs;

        MyViewHolder(View itemView) {
            super(itemView);

            tvStartTime = itemView.findViewById(R.id.tvStartTime);
            tvStartAddress = itemView.findViewById(R.id.tvStartAddress);
            tvEndAddress = itemView.findViewById(R.id.tvEndAddress);

            cbGetRideSelected = itemView.findViewById(R.id.cbGetRideSelected);
            rcLegs = itemView.findViewById(R.id.rcLegs);
            tvSeats = itemView.findViewById(R.id.tvSeats);
        }
    }

    /**
     * Receives the row position and the new checked state whenever a ride's checkbox changes.
     */
    public interface onSelectRideListener {
        void OnSelectRideClick(int position, Boolean isSelected);
    }
}
