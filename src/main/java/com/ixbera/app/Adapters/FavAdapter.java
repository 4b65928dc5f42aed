/*
 * Shows a list of strings, each row with a delete icon, and reports taps to an optional
 * OnFavListener. Taps on the icon go to onDelClick and taps on the row go to onLayoutClick, both
 * with the position from bind time. Until setListener is called, taps are ignored.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbera.app.R;

import java.util.ArrayList;

@SuppressLint("RecyclerView")
public class FavAdapter extends RecyclerView.Adapter<FavAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<String> dataList;

    /**
     * Stays null until setListener is called; both click handlers check for null before using it.
     */
    private OnFavListener mListener;

    public FavAdapter(Context context, ArrayList<String> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.fav_item, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * Can be set before or after binding, because the click lambdas read the field when a tap
     * happens.
     */
    public void setListener(OnFavListener onFavListener) {
        this.mListener = onFavListener;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int i) {
        holder.tvName.setText(dataList.get(i));

        // The delete tap passes only the position; the adapter does not remove the item itself, so
        // the listener must change dataList and notify the adapter.
        holder.ivDel.setOnClickListener(view -> {
            if (mListener != null)
                mListener.onDelClick(i);
        });

        holder.layoutFav.setOnClickListener(view -> {
            if (mListener != null)
                mListener.onLayoutClick(i);
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        ImageView ivDel;
        LinearLayout layoutFav;

        MyViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            ivDel = itemView.findViewById(R.id.ivDel);
            layoutFav = itemView.findViewById(R.id.layoutFav);
        }
    }

    /**
     * Both callbacks get the position captured when the row was bound.
     */
    public interface OnFavListener {

        void onDelClick(int pos);

        void onLayoutClick(int pos);

    }
}
