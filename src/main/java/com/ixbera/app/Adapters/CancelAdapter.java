/*
 * Shows a list of checkbox options in which at most one can be checked at a time, backed by a
 * Boolean list parallel to the labels. Checking a box clears every flag and then sets its own;
 * unchecking clears them all. After each change, a new adapter over the same lists is set on the
 * RecyclerView passed in, so every row is redrawn from the updated flags.
 */
package com.ixbera.app.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ixbera.app.R;

import java.util.ArrayList;

@SuppressLint("RecyclerView")
public class CancelAdapter extends RecyclerView.Adapter<CancelAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<String> dataList;
    /**
     * Needs at least as many entries as dataList. It is updated in place, so the caller's list
     * holds the chosen index.
     */
    private ArrayList<Boolean> selectList;
    private RecyclerView rvCancel;

    public CancelAdapter(Context context, ArrayList<String> dataList, ArrayList<Boolean> selectList,RecyclerView rvCancel) {
        this.context = context;
        this.dataList = dataList;
        this.selectList = selectList;
        this.rvCancel = rvCancel;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.cancel_item,parent,false);
        return new MyViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {

        holder.rbCancel.setText(dataList.get(position));

        // The listener is removed before setChecked so that restoring a recycled box's state does
        // not fire the previous row's listener and rewrite selectList.
        holder.rbCancel.setOnCheckedChangeListener(null);
        holder.rbCancel.setChecked(selectList.get(position));

        holder.rbCancel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    for(int i=0;i<dataList.size();i++)
                    {
                        selectList.set(i,false);
                    }
                    selectList.set(position,true);
                }
                else
                {
                    for(int i=0;i<dataList.size();i++)
                    {
                        selectList.set(i,false);
                    }
                }
                // Setting a fresh adapter makes every row bind again. For example, checking row 2
                // while row 0 was checked leaves the flags as [false, false, true], and row 0 is
                // redrawn unchecked.
                CancelAdapter adapter = new CancelAdapter(context,dataList, selectList,rvCancel);
                rvCancel.setAdapter(adapter);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder
    {
        CheckBox rbCancel;

        MyViewHolder(View view)
        {
            super(view);
            rbCancel = view.findViewById(R.id.rbCancel);
        }
    }
}
