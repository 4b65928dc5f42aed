/*
 * Lists the user's saved favourite locations and lets the user add, delete or pick one. getFav
 * loads the list from the server into parallel lists that back a FavAdapter. Both deleting and
 * adding go through addUpFav, which reloads the list when the server reports success. Adding
 * starts IBMapActivity for a result, and its returned name, address and coordinates are sent as an
 * add request. Picking an entry returns its coordinates and address to the caller and finishes
 * this activity.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.ixbera.app.Adapters.FavAdapter;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class FavoriteActivity extends AppCompatActivity {

    Button btnAdd;
    RecyclerView rvFav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);

        SharedPrefs sharedPrefs = new SharedPrefs(this);
        // Drivers keep the screen on while this list is open.
        if(sharedPrefs.getUserType().equals("Driver")){
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());
        ((TextView)findViewById(R.id.tvTitle)).setText(R.string.fav_loc);

        rvFav=findViewById(R.id.rvFav);
        btnAdd=findViewById(R.id.btnAdd);

        rvFav.setHasFixedSize(true);
        rvFav.setLayoutManager(new LinearLayoutManager(this));
        rvFav.setNestedScrollingEnabled(false);

        btnAdd.setOnClickListener(v -> {
            Intent intent=new Intent(this, IBMapActivity.class);
            intent.putExtra("type","AddFav");
            // Request code 4040 is the one onActivityResult checks for before sending an add
            // request.
            startActivityForResult(intent,4040);
        });

        getFav();
    }

    private void getFav() {
        HashMap<String,String> map=new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("User_Id",new SharedPrefs(this).getUserId());

        new AsyncTaskImage(this, Services.FAVORITE, map, true, response -> {
            try {
                // The four lists are filled in step, so an adapter position indexes the same
                // favourite in each, even though the adapter itself gets only the names.
                JSONArray array=new JSONObject(response).getJSONArray("Favorite");
                ArrayList<String> list = new ArrayList<>();
                ArrayList<String> idList = new ArrayList<>();
                ArrayList<String> addrList = new ArrayList<>();
                ArrayList<LatLng> latlngList = new ArrayList<>();
                for(int j=0;j<array.length();j++){
                    JSONObject object=array.getJSONObject(j);
                    String id=object.getString("Favorite_Id");
                    String name=object.getString("Favorite_Name");
                    String lat=object.getString("Favorite_Latitude");
                    String lng=object.getString("Favorite_Longitude");
                    String gps=object.getString("Favorite_Gps");

                    idList.add(id);
                    list.add(name);
                    addrList.add(gps);
                    // Coordinates arrive as strings and are parsed here. A malformed value throws,
                    // the catch below skips setting the adapter, and the previously shown list
                    // stays.
                    latlngList.add(new LatLng(Double.valueOf(lat),Double.valueOf(lng)));
                }

                // Each reload creates a new adapter and listener, whose closures capture the
                // freshly built lists.
                FavAdapter adapter=new FavAdapter(this, list);
                rvFav.setAdapter(adapter);
                adapter.setListener(new FavAdapter.OnFavListener() {
                    @Override
                    public void onDelClick(int pos) {
                        String id = idList.get(pos);
                        HashMap<String,String> map=new HashMap<>();
                        map.put("Accesskey", Services.Accesskey);
                        map.put("Type","Del");
                        map.put("Favorite_Id",id);
                        map.put("User_Id",new SharedPrefs(FavoriteActivity.this).getUserId());

                        addUpFav(map);
                    }

                    @Override
                    public void onLayoutClick(int pos) {
                        Intent intent=new Intent();
                        // The result uses the keys "latLng" and "addr", which the calling activity
                        // reads back.
                        intent.putExtra("latLng",latlngList.get(pos));
                        intent.putExtra("addr", addrList.get(pos));
                        setResult(RESULT_OK,intent);
                        finish();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Shared by add and delete, with the "Type" entry in the map telling the server which to do.
     * The server's message is shown whatever the outcome, but the list reloads only when Status is
     * "1".
     */
    final void addUpFav(HashMap<String,String> map){
        Log.e("fav",map.toString());

        new AsyncTaskImage(this, Services.FAVORITE_ADD_DEL, map, true, response -> {
            try {
                JSONObject object=new JSONObject(response);
                String status=object.getString("Status");
                Toast.makeText(FavoriteActivity.this, object.getString("Message"),Toast.LENGTH_LONG).show();
                if(status.equals("1")){
                    getFav();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==4040&&resultCode==RESULT_OK){
            // The keys "Addr", "Name" and "latLng" are the ones expected back from IBMapActivity.
            String addr=data.getStringExtra("Addr");
            String nam=data.getStringExtra("Name");
            LatLng latLng=data.getParcelableExtra("latLng");

            HashMap<String,String> map=new HashMap<>();
            map.put("Accesskey", Services.Accesskey);
            map.put("Type","Add");
            map.put("Favorite_Name",nam);
            map.put("Favorite_Latitude", String.valueOf(latLng.latitude));
            map.put("Favorite_Longitude", String.valueOf(latLng.longitude));
            map.put("Favorite_Gps",addr);
            map.put("User_Id",new SharedPrefs(this).getUserId());

            addUpFav(map);
        }
    }
}
