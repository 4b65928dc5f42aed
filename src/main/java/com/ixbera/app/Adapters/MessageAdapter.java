/*
 * Lists messages as rows that hold a date, a title, body text and an image fetched through Glide.
 * Each bind reads the item at the bound position from the list given to the constructor, so
 * changes to that list show only after the adapter is notified.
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

import com.bumptech.glide.Glide;
import com.ixbera.app.DataUtils.MessageUtils;
import com.ixbera.app.R;

import java.util.ArrayList;

@SuppressLint("RecyclerView")
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<MessageUtils> dataList;

    public MessageAdapter(Context context, ArrayList<MessageUtils> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View setView = LayoutInflater.from(context).inflate(R.layout.msg_item, parent, false);
        return new MyViewHolder(setView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int i) {

        holder.tvDate.setText(dataList.get(i).getDate());
        holder.tvTitle.setText(dataList.get(i).getTitle());
        // The description view shows the item's getMessage value.
        holder.tvDesc.setText(dataList.get(i).getMessage());

        // Glide loads the message image into the row's ImageView. The app logo is requested as a
        // thumbnail, so it shows while the main image is still loading, and the new request
        // replaces any earlier one on a recycled view.
        Glide.with(context).load(dataList.get(i).getImage())
                .thumbnail(Glide.with(context).load(R.drawable.logo)).into(holder.ivMsg);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView ivMsg;
        TextView tvDate, tvTitle, tvDesc;

        MyViewHolder(View view) {
            super(view);

            ivMsg = view.findViewById(R.id.ivMsg);
            tvDate = view.findViewById(R.id.tvDate);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvDesc = view.findViewById(R.id.tvDesc);
        }
    }

}
