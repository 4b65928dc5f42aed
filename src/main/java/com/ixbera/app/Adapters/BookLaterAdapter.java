/*
 * Shows hour-and-kilometre packages for a scheduled ride and books the chosen one for the date and
 * time picked on the host screen. The trip details (vehicle, home id, pickup and drop points and
 * addresses) arrive through the constructor and are sent with every booking. Only the package id
 * and the start time change per tap. A successful reply restarts MainActivity on a fresh task and
 * finishes the host Activity.
 */
package com.ixbera.app.Adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.ixbera.app.DataUtils.PackageUtils;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.MainActivity;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;
import com.ixbera.app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("RecyclerView")
public class BookLaterAdapter extends RecyclerView.Adapter<BookLaterAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<PackageUtils> dataList;
    /**
     * Owned by the host screen and read only when Book Now is tapped, so a booking uses whatever
     * they show at that moment.
     */
    private TextView tvDate, tvTime;
    private String Vehicle_Id, Pick_Address, Drop_Address, Home_Id;
    /**
     * Drop_Location may be null and is then sent as empty coordinates; Pick_Location must be set
     * because addBookLater dereferences it.
     */
    private LatLng Pick_Location, Drop_Location;

    public BookLaterAdapter(Context context, ArrayList<PackageUtils> dataList, TextView tvDate, TextView tvTime, String Vehicle_Id, String Home_Id,
                            LatLng Pick_Location, LatLng Drop_Location, String Pick_Address, String Drop_Address) {
        this.context = context;
        this.dataList = dataList;
        this.tvDate = tvDate;
        this.tvTime = tvTime;
        this.Vehicle_Id = Vehicle_Id;
        this.Home_Id = Home_Id;
        this.Pick_Location = Pick_Location;
        this.Drop_Location = Drop_Location;
        this.Pick_Address = Pick_Address;
        this.Drop_Address = Drop_Address;
    }

    @NonNull
    @Override
    public BookLaterAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_book_later_items, parent, false);
        return new BookLaterAdapter.MyViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final BookLaterAdapter.MyViewHolder holder, int position) {

        // Each price is prefixed with Services.CURRENCY; kilometres and hours get fixed unit
        // suffixes.
        holder.tvKms.setText(dataList.get(position).getKm() + " KM");
        holder.tvPackageAmount.setText(Services.CURRENCY + " " + dataList.get(position).getPrice());
        holder.tvPricePerHrs.setText(Services.CURRENCY + " " + dataList.get(position).getAdditional_Minute_Price());
        holder.tvPricePerKm.setText(Services.CURRENCY + " " + dataList.get(position).getAdditional_Km_Price());
        holder.tvHours.setText(dataList.get(position).getTime() + " hr");

        holder.btnBookNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String Selected_Date = tvDate.getText().toString().trim();
                // convertDate returns an empty string when the text is blank or not in
                // day-month-year form, which the check below reports as no date chosen.
                Selected_Date = convertDate(Selected_Date);
                String Selected_Time = tvTime.getText().toString().trim();


                // The package id is taken from the row bound at this position.
                String Package_Id = dataList.get(position).getPackage_Id();
                if (Selected_Date.equals("")) {
                    Toast.makeText(context, "Please select date", Toast.LENGTH_LONG).show();
                } else if (Selected_Time.equals("")) {
                    Toast.makeText(context, "Please select time", Toast.LENGTH_LONG).show();
                } else {
                    // Seconds are appended to the picked time, so a time of 14:30 is sent as the
                    // yyyy-MM-dd date followed by 14:30:00.
                    Selected_Date = Selected_Date + " " + Selected_Time + ":00";
                    addBookLater(Package_Id, Selected_Date);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Posts one booking to BOOK_LATER. The server's Message is toasted whatever the outcome, and
     * Status "1" is treated as success.
     */
    private void addBookLater(String Package_Id, String Start_Time) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        // With no drop point, both drop coordinates are still sent, as empty strings.
        if (Drop_Location != null) {
            params.put("Drop_Latitude", String.valueOf(Drop_Location.latitude));
            params.put("Drop_Longitude", String.valueOf(Drop_Location.longitude));
        } else {
            params.put("Drop_Latitude", "");
            params.put("Drop_Longitude", "");
        }
        params.put("Pick_Latitude", String.valueOf(Pick_Location.latitude));
        params.put("Pick_Longitude", String.valueOf(Pick_Location.longitude));
        params.put("Package_Id", Package_Id);
        params.put("Vehicle_Id", Vehicle_Id);
        params.put("Drop_Locations", Drop_Address);
        params.put("Pick_Locations", Pick_Address);
        params.put("Booked_Date", Start_Time);
        params.put("Home_Id", Home_Id);
        // The passenger is the signed-in user from SharedPrefs, not a value passed in.
        params.put("Passenger_Id", new SharedPrefs(context).getUserId());

        new AsyncTaskImage(context, Services.BOOK_LATER, params, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String result) {

                try {
                    JSONObject jobj = new JSONObject(result);
                    String Status = jobj.getString("Status");
                    String Message = jobj.getString("Message");
                    Toast.makeText(context, Message, Toast.LENGTH_LONG).show();
                    if (Status.equals("1")) {
                        Intent i = new Intent(context, MainActivity.class);
                        // Clearing the task and the top leaves MainActivity as the only screen,
                        // and the host is finished as well; context must be an Activity for the
                        // cast.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(i);
                        ((Activity) context).finish();
                    }

                } catch (JSONException e) {
                    // A reply that is not JSON or lacks Status or Message is only printed, with no
                    // toast and no navigation.
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Reorders a dd-MM-yyyy string to yyyy-MM-dd, moving the year from last to first and the day
     * from first to last. Any parse failure is printed and yields an empty string.
     */
    private String convertDate(String Booked_from) {
        String convetredDate = "";
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            Date date = dateFormat.parse(Booked_from);
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            convetredDate = dateFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convetredDate;
    }

    /**
     * Holds the five package labels and the booking button of one row.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvKms, tvHours, tvPricePerKm, tvPricePerHrs, tvPackageAmount;
        Button btnBookNow;

        MyViewHolder(View view) {
            super(view);
            tvKms = view.findViewById(R.id.tvKms);
            tvHours = view.findViewById(R.id.tvHours);
            tvPricePerKm = view.findViewById(R.id.tvPricePerKm);
            tvPricePerHrs = view.findViewById(R.id.tvPricePerHrs);
            tvPackageAmount = view.findViewById(R.id.tvPackageAmount);
            btnBookNow = view.findViewById(R.id.btnBookNow);
        }
    }


}
