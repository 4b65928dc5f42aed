/*
 * Lists users as rows showing name and id, credit limit, outstanding total and profile picture.
 * Tapping a row starts TripHistoryActivity for that user.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixbera.app.DataUtils.UsersUtils;
import com.ixbera.app.R;
import com.ixbera.app.TripHistoryActivity;

import java.util.ArrayList;

@SuppressLint("RecyclerView")
public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<UsersUtils> dataList;
    public UsersAdapter(Context context, ArrayList<UsersUtils> dataList){
        this.context = context;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.co_users_item,parent,false);
        return new MyViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, final int position) {
        // Appends the id in parentheses with no space: a name "A" with id "42" shows as "A(42)".
        myViewHolder.tvUserName.setText(dataList.get(position).getUser_Name()+"("+dataList.get(position).getUser_Id()+")");
        myViewHolder.tvCredit.setText("Credit Limit : "+dataList.get(position).getCredit_Limit());
        myViewHolder.tvOutstanding.setText("Outstanding : "+dataList.get(position).getFinance_Total());
        // The thumbnail request shows the ic_user_main drawable until the profile image URL loads
        // into ivProfile.
        Glide.with(context).load(dataList.get(position).getProfile_Image())
                .thumbnail(Glide.with(context).load(R.drawable.ic_user_main)).into(myViewHolder.ivProfile);

        myViewHolder.layoutUsers.setOnClickListener(v->{
            Intent intent = new Intent(context, TripHistoryActivity.class);
            // The extras are a false Book_Later flag plus the tapped user's id under "Driver_Id"
            // and their category.
            intent.putExtra("Book_Later",false);
            intent.putExtra("Driver_Id",dataList.get(position).getUser_Id());
            intent.putExtra("Category",dataList.get(position).getCategory());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Caches the row's views once per inflated layout so each bind only sets text, image and click
     * listener.
     */
    class MyViewHolder extends RecyclerView.ViewHolder{
        TextView tvOutstanding,tvCredit,tvUserName;
        ImageView ivProfile;

        LinearLayout layoutUsers;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tvOutstanding = itemView.findViewById(R.id.tvOutstanding);
            tvCredit = itemView.findViewById(R.id.tvCredit);
            tvUserName = itemView.findViewById(R.id.tvUserName);
            ivProfile = itemView.findViewById(R.id.ivProfile);
            layoutUsers = itemView.findViewById(R.id.layoutUsers);
        }
    }
}
