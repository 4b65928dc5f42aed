/*
 * Shows home items as an icon loaded with Glide above a name. Only taps on the icon are reported,
 * by bind-time position, to an optional OnClick listener set through setListener; until then, taps
 * are ignored.
 */
package com.ixbera.app.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixbera.app.DataUtils.PassengerHomeUtils;
import com.ixbera.app.R;

import java.util.ArrayList;

/**
 * Home item adapter
 */

@SuppressLint("RecyclerView")
public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<PassengerHomeUtils> dataList;

    /**
     * Stays null until setListener is called, and the click handler checks it before use.
     */
    private OnClick mListener;

    public HomeAdapter(Context context, ArrayList<PassengerHomeUtils> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.home_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int i) {
        holder.tvHome.setText(dataList.get(i).getHome_Name());

        // Only the icon is clickable; taps on the name text are not reported.
        holder.ivHome.setOnClickListener(view -> {
            if (mListener != null)
                mListener.OnClickMethod(i);
        });

        // The local logo is loaded as a thumbnail, so it shows until the remote icon finishes
        // loading.
        Glide.with(context).load(dataList.get(i).getHome_Icon())
                .thumbnail(Glide.with(context).load(R.drawable.logo))
                .into(holder.ivHome);
    }

    /**
     * Listener for home item clicks
     */
    public interface OnClick {

        /**
         * Receives the adapter position that was current when the row was bound.
         */
        void OnClickMethod(int pos);

    }

    public void setListener(OnClick mListener) {
        this.mListener = mListener;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Holds the icon and the name views found once per inflated row.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView ivHome;
        TextView tvHome;

        MyViewHolder(View view) {
            super(view);
            ivHome = view.findViewById(R.id.ivHome);
            tvHome = view.findViewById(R.id.tvHome);
        }
    }
}
