/*
 * Binds ride requests into trip history rows, reading each row's date header from dateList and its
 * ride details from dataList at the same position. Rows whose open type is "Book_Later" hide times
 * and price and show a cancel button; other rows do the reverse. A row tap may start
 * TripInfoActivity. A cancel tap posts the request id to the BOOK_LATER_DEL service, toasts the
 * reply's message, and on status "1" removes that position from both lists. The two lists must
 * stay the same length and aligned, since the item count comes from dataList alone.
 */
package com.ixbera.app.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbera.app.DataUtils.RequestUtils;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;
import com.ixbera.app.R;
import com.ixbera.app.TripInfoActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("RecyclerView")
public class TripHistoryAdapter extends RecyclerView.Adapter<TripHistoryAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<RequestUtils> dataList;
    private ArrayList<String> dateList;
    /**
     * Holds the constructor's book_later argument; when false, row taps do nothing.
     */
    private Boolean open;

    public TripHistoryAdapter(Context context, ArrayList<RequestUtils> dataList, ArrayList<String> dateList, Boolean book_later){
        this.context = context;
        this.dataList = dataList;
        this.dateList = dateList;
        this.open = book_later;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_trip_history_item,parent,false);
        return new MyViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, final int position) {
        // An empty string in dateList at this position hides the date header; any other value
        // shows it, using the text set below.
        myViewHolder.layoutDate.setVisibility(dateList.get(position).equals("") ? View.GONE: View.VISIBLE);

        // Both branches set every affected view explicitly because holders are recycled, so a row
        // reused from a Book_Later item would otherwise keep its times and price hidden.
        if (dataList.get(position).getOpen_Type().equals("Book_Later")){
            myViewHolder.tvDropTime.setVisibility(View.GONE);
            myViewHolder.tvPickTime.setVisibility(View.GONE);
            myViewHolder.layoutPrice.setVisibility(View.GONE);

            myViewHolder.btnCancel.setVisibility(View.VISIBLE);
        }else {
            myViewHolder.tvDropTime.setVisibility(View.VISIBLE);
            myViewHolder.tvPickTime.setVisibility(View.VISIBLE);
            myViewHolder.layoutPrice.setVisibility(View.VISIBLE);

            myViewHolder.btnCancel.setVisibility(View.GONE);
        }

        myViewHolder.tvDate.setText(dateList.get(position));
        myViewHolder.tvDropAddress.setText(dataList.get(position).getDrop_Locations());
        myViewHolder.tvPickAddress.setText(dataList.get(position).getPick_Locations());

        myViewHolder.tvDropTime.setText(dataList.get(position).getStop_Time());
        myViewHolder.tvPickTime.setText(dataList.get(position).getStart_Time());
        myViewHolder.tvRefNo.setText(dataList.get(position).getRide_Code());
        // The total is the currency constant, one space, then the estimated price exactly as
        // stored.
        myViewHolder.tvTotal.setText(Services.CURRENCY+" "+dataList.get(position).getEstimated_Price());
        myViewHolder.tvPayType.setText("Paid by "+dataList.get(position).getPayment_Type());

        myViewHolder.layoutRide.setOnClickListener(v->{
            // Only clients may open details of completed rides, not scheduled ones
            if (open) {
                if (!dataList.get(position).getOpen_Type().equals("Book_Later")) {
                    // The user type is read from SharedPrefs when the row is tapped, not when it
                    // is bound, so a later change takes effect without rebinding.
                    if (new SharedPrefs(context).getUserType().equals("Client")) {
                        Intent intent = new Intent(context, TripInfoActivity.class);
                        intent.putExtra("Ride_Id", dataList.get(position).getRequest_Id());
                        intent.putExtra("Open_Type", dataList.get(position).getOpen_Type());
                        context.startActivity(intent);
                    }
                }
            }
        });

        myViewHolder.btnCancel.setOnClickListener(v->{
            // Uses the position captured at bind time to pick the row to remove and the id to
            // send.
            delBookLater(position,dataList.get(position).getRequest_Id());
        });
    }

    /**
     * Posts the access key and the Book_Later_Id to BOOK_LATER_DEL through AsyncTaskImage and
     * handles the reply in its callback. The reply's Message is toasted for any status. Only
     * status "1" removes the entry at p. A reply that is not JSON, or that lacks Status or
     * Message, is caught and printed and leaves both lists unchanged.
     */
    private void delBookLater(int p, String id){
        HashMap<String,String> post_req = new HashMap<>();
        post_req.put("Accesskey", Services.Accesskey);
        post_req.put("Book_Later_Id",id);

        Log.e("post_Req",post_req.toString());

        new AsyncTaskImage(context, Services.BOOK_LATER_DEL, post_req, true, response -> {
            try {
                Log.e("res_del_book_later",response+"_");
                JSONObject jObj = new JSONObject(response);
                String status = jObj.getString("Status");
                String msg = jObj.getString("Message");

                Toast.makeText(context,msg,Toast.LENGTH_LONG).show();
                if (status.equals("1")) {
                    // Removing at the same index from both lists keeps dates aligned with rides;
                    // the full refresh then rebinds every row, so each click handler captures its
                    // new position.
                    dataList.remove(p);
                    dateList.remove(p);
                    notifyDataSetChanged();
                }
            }catch (Exception e){e.printStackTrace();}
        });
    }

    @Override
    public int getItemCount() {
        // Only dataList is counted, so dateList must have at least as many entries or binding a
        // row fails.
        return dataList.size();
    }

    /**
     * Caches the row's view lookups once per inflated layout, so each bind only sets their
     * content.
     */
    class MyViewHolder extends RecyclerView.ViewHolder{
        TextView tvDate,tvPickAddress,tvDropAddress,tvPickTime,tvDropTime,tvRefNo,tvTotal,tvPayType,tvRef;
        LinearLayout layoutDate,layoutRide,layoutPrice;
        ImageView ivRef;

        Button btnCancel;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            layoutDate = itemView.findViewById(R.id.layoutDate);
            tvDate = itemView.findViewById(R.id.tvDate);

            tvPickAddress = itemView.findViewById(R.id.tvPickAddress);
            tvPickTime = itemView.findViewById(R.id.tvPickTime);
            tvDropAddress = itemView.findViewById(R.id.tvDropAddress);
            tvDropTime = itemView.findViewById(R.id.tvDropTime);

            tvRefNo = itemView.findViewById(R.id.tvRefNo);
            tvTotal = itemView.findViewById(R.id.tvTotal);
            tvPayType = itemView.findViewById(R.id.tvPayType);

            layoutRide = itemView.findViewById(R.id.layoutRide);
            tvRef = itemView.findViewById(R.id.tvRef);
            ivRef = itemView.findViewById(R.id.ivRef);
            layoutPrice = itemView.findViewById(R.id.layoutPrice);

            btnCancel = itemView.findViewById(R.id.btnCancel);
        }
    }
}
