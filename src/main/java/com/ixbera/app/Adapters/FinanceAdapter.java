/*
 * Binds finance records to rows that show the amount, date, description, reference id and a
 * colored sign. When the isFinance flag is true, tapping a row opens the trip detail screen for
 * records linked to a ride or a shared meter. The constructor is package-private;
 * FinancePagerAdapter builds one adapter per page from a slice of the full list.
 */
package com.ixbera.app.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbera.app.DataUtils.FinanceUtils;
import com.ixbera.app.R;
import com.ixbera.app.TripDetailActivity;

import java.util.ArrayList;

@SuppressLint("RecyclerView")
public class FinanceAdapter extends RecyclerView.Adapter<FinanceAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<FinanceUtils> dataList;
    /**
     * Only when true do row taps open the detail screen; when false, rows only display data.
     */
    private Boolean isFinance;

    /**
     * The list is kept by reference, so changes made by the caller show up after a notify call.
     */
    FinanceAdapter(Context context, ArrayList<FinanceUtils> dataList, Boolean isFinance) {
        this.context = context;
        this.dataList = dataList;
        this.isFinance = isFinance;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_finance_history,
                parent, false);
        return new MyViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int i) {
        holder.tvAmount.setText(dataList.get(i).getAmount());
        holder.tvDate.setText(dataList.get(i).getDate());
        holder.tvDesc.setText(dataList.get(i).getDescriptions());
        holder.tvRef.setText(dataList.get(i).getFinance_Id());

        // Exactly "+" is drawn in the primary color; any other sign, such as "-", is drawn in red,
        // and a null sign would throw.
        String sign = dataList.get(i).getAmount_Sign();
        holder.tvSign.setText(sign);
        holder.tvSign.setTextColor(context.getResources()
                .getColor(sign.equals("+") ? R.color.colorPrimary : R.color.red));

        // The lambda keeps the bind-time position and reads the record from dataList only when the
        // row is tapped.
        holder.layoutFinance.setOnClickListener(view -> {
            if (isFinance) {
                // Ride_Id is checked first, then Share_Meter_Id. For example, Ride_Id "0" with
                // Share_Meter_Id "12" opens details through the second branch, and when both are
                // "0" the tap does nothing.
                if (!dataList.get(i).getRide_Id().equals("0")) {
                    Intent trip = new Intent(context, TripDetailActivity.class);
                    trip.putExtra("Finance_Id", dataList.get(i).getFinance_Id());
                    trip.putExtra("Ride_Id", dataList.get(i).getRide_Id());
                    trip.putExtra("Share_Meter_Id", dataList.get(i).getShare_Meter_Id());
                    context.startActivity(trip);
                } else if (!dataList.get(i).getShare_Meter_Id().equals("0")) {
                    Intent trip = new Intent(context, TripDetailActivity.class);
                    trip.putExtra("Finance_Id", dataList.get(i).getFinance_Id());
                    trip.putExtra("Ride_Id", dataList.get(i).getRide_Id());
                    trip.putExtra("Share_Meter_Id", dataList.get(i).getShare_Meter_Id());
                    context.startActivity(trip);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvRef, tvDate, tvDesc, tvAmount, tvSign;
        LinearLayout layoutFinance;

        MyViewHolder(View itemView) {
            super(itemView);
            tvRef = itemView.findViewById(R.id.tvRef);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvDesc = itemView.findViewById(R.id.tvDesc);
            tvAmount = itemView.findViewById(R.id.tvAmount);
            tvSign = itemView.findViewById(R.id.tvSign);
            layoutFinance = itemView.findViewById(R.id.layoutFinance);
        }
    }
}
