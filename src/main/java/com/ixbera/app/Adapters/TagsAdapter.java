/*
 * Shows tags as chips, each with a name and a count taken from the TagUtils item at the bound
 * position. The adapter reads straight from the list given to its constructor, so the number of
 * chips is that list's size.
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

import com.ixbera.app.DataUtils.TagUtils;
import com.ixbera.app.R;

import java.util.ArrayList;

@SuppressLint("RecyclerView")
public class TagsAdapter extends RecyclerView.Adapter<TagsAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<TagUtils> dataList;

    public TagsAdapter(Context context, ArrayList<TagUtils> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View setView = LayoutInflater.from(context).inflate(R.layout.chip_view, parent, false);
        return new MyViewHolder(setView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int i) {

        // The count gets a plus sign in front: a tag count of 3 shows "+3".
        holder.tvCount.setText("+" + dataList.get(i).getTag_Count());
        holder.tvLabel.setText(dataList.get(i).getTag_Name());
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        /**
         * The views are found once per inflated chip and reused when the chip is recycled.
         */
        TextView tvLabel, tvCount;

        MyViewHolder(View itemView) {
            super(itemView);

            tvLabel = itemView.findViewById(R.id.tvLabel);
            tvCount = itemView.findViewById(R.id.tvCount);
        }
    }
}
