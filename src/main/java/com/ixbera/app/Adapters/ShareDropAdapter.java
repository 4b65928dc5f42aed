/*
 * Spinner adapter that shows each string of arrayList in the sp_item_1 layout and colours it by
 * the status string at the same index in statusList. The closed spinner and its dropdown both go
 * through getCustomView, so they always look alike.
 */
package com.ixbera.app.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixbera.app.R;

import java.util.ArrayList;

public class ShareDropAdapter extends ArrayAdapter<String> {

    private Context context;
    private ArrayList<String> arrayList, statusList;

    public ShareDropAdapter(Context context, ArrayList<String> arrayList, ArrayList<String> statusList) {
        // The parent is given the same layout and text view id, and the list passed here sets the
        // item count.
        super(context, R.layout.sp_item_1, R.id.tvTitle, arrayList);
        this.context = context;
        this.arrayList = arrayList;
        this.statusList = statusList;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    private View getCustomView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row = inflater.inflate(R.layout.sp_item_1, parent, false);

        TextView tvTitle = row.findViewById(R.id.tvTitle);
        tvTitle.setText(arrayList.get(position));

        // Status "1" gives the primary dark colour and any other value gives black. statusList
        // needs a non-null entry for every position in arrayList.
        if (statusList.get(position).equals("1")) {
            tvTitle.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
        } else {
            tvTitle.setTextColor(context.getResources().getColor(R.color.black));
        }


        return row;
    }
}
