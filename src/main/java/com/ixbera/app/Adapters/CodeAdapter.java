/*
 * Lists discount codes. Each row shows the code, amount, description and address from a CodeUtils
 * entry, plus a select button that reports the row's position to a listener. A divider line is
 * hidden on the last row only. The listener is optional and is set after construction.
 */
package com.ixbera.app.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixbera.app.DataUtils.CodeUtils;
import com.ixbera.app.R;

import java.util.ArrayList;

@SuppressLint("RecyclerView")
public class CodeAdapter extends RecyclerView.Adapter<CodeAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<CodeUtils> dataList;
    private onSelectListener mListener;

    public CodeAdapter(Context context,ArrayList<CodeUtils> dataList)
    {
        this.context = context;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.code_item,parent,false);
        return new MyViewHolder(view);
    }

    public void setListener(onSelectListener mListener) {
        this.mListener = mListener;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {

        // Visibility is set in both branches because rows are recycled. With 3 entries, position 2
        // hides the line while positions 0 and 1 show it; INVISIBLE still keeps the line's space.
        if(position == dataList.size()-1)
        {
            holder.tvLine.setVisibility(View.INVISIBLE);
        }
        else
        {
            holder.tvLine.setVisibility(View.VISIBLE);
        }

        // Each getter's value is set directly as text; a null value shows as empty.
        holder.tvCode.setText(dataList.get(position).getCode());
        holder.tvDiscount.setText(dataList.get(position).getDis_Amount());
        holder.tvDesc.setText(dataList.get(position).getDiscount_Description());
        holder.tvAddress.setText(dataList.get(position).getDiscount_Address());

        // The listener is checked at click time rather than bind time, so one registered after
        // binding still receives clicks for that row.
        holder.btnSelect.setOnClickListener(view -> {
            if(mListener != null)
            {
                mListener.OnSelectClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder
    {
        TextView tvCode,tvDiscount,tvDesc,tvAddress,tvLine;
        Button btnSelect;

        MyViewHolder(View view)
        {
            super(view);

            tvCode = view.findViewById(R.id.tvCode);
            tvDiscount = view.findViewById(R.id.tvDiscount);
            tvDesc = view.findViewById(R.id.tvDesc);
            tvAddress = view.findViewById(R.id.tvAddress);
            btnSelect = view.findViewById(R.id.btnSelect);

            tvLine = view.findViewById(R.id.tvLine);
        }
    }

    /**
     * Callback for the select button; the position indexes the list passed to the constructor.
     */
    public interface onSelectListener
    {
        void OnSelectClick(int position);
    }
}
