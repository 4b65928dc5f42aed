/*
 * Lets the user build a help request from free text, a server-supplied list of preset reasons and
 * an optional gallery image, then posts it. getReasons fills helpList and selectList for the
 * user's category and hands both lists to CancelAdapter. The submit button reads them back to
 * append the selected reasons. onActivityResult stores the picked image in Image_File, and addHelp
 * attaches it when present. A reply with Status "1" closes the screen.
 */
package com.ixbera.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ixbera.app.Adapters.CancelAdapter;
import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.Services;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class HelpActivity extends AppCompatActivity {

    EditText edtHelp;
    TextView tvHelpCount;
    RecyclerView rvHelp;
    Button btnSubmit;
    ImageView ivAddHelp,ivHelp;
    ArrayList<String> helpList;
    /**
     * Parallel to helpList: entry i is true when reason i is selected. Both lists stay null until
     * the reasons reply is parsed.
     */
    ArrayList<Boolean> selectList;
    /**
     * Request code that lets onActivityResult recognise the gallery pick.
     */
    int REQUEST_GALLERY_MAIN = 1;
    /**
     * Stays null until a pick resolves to a file path. addHelp attaches it only when it is
     * non-null.
     */
    File Image_File;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        if (new SharedPrefs(this).getUserType().equals("Driver")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        findViewById(R.id.ivBack).setOnClickListener(view -> onBackPressed());

        edtHelp=findViewById(R.id.edtHelp);
        tvHelpCount=findViewById(R.id.tvHelpCount);
        rvHelp=findViewById(R.id.rvHelp);
        btnSubmit=findViewById(R.id.btnSubmit);
        ivAddHelp=findViewById(R.id.ivAddHelp);
        ivHelp=findViewById(R.id.ivHelp);

        edtHelp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Shows the current length against 120, e.g. "37 / 120". The text itself is not
                // limited here.
                int length=edtHelp.getText().toString().length();
                tvHelpCount.setText(length+" / "+"120");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        rvHelp.setHasFixedSize(true);
        rvHelp.setLayoutManager(new LinearLayoutManager(HelpActivity.this));
        rvHelp.setNestedScrollingEnabled(false);

        btnSubmit.setOnClickListener(view -> {
            // The trimmed text comes first and each selected reason is added after a comma. Text
            // "Late" with reasons [A, B] and selection [true, false] gives "Late,A". Empty text
            // gives ",A".
            StringBuilder comment= new StringBuilder(edtHelp.getText().toString().trim());
            //append selected reasons
            for(int i=0;helpList!=null && i<helpList.size();i++){
                if(selectList.get(i)){
                    comment.append(",");
                    comment.append(helpList.get(i));
                }
            }
            addHelp(comment.toString());
        });

        ivAddHelp.setOnClickListener(view -> selectImage());
        findViewById(R.id.ivCall).setOnClickListener(view -> {
            startActivity(new Intent(this, AdminListActivity.class));
        });

        getReasons();
    }

    private void selectImage() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_GALLERY_MAIN);
    }

    /**
     * Looks up the DATA column for the content URI to get a file path. It returns null when the
     * query gives no cursor, no row or no such column. The finally block closes the cursor on
     * every path.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String result = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(proj[0]);
                if (idx >= 0) {
                    result = cursor.getString(idx);
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves any earlier Image_File in place.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_GALLERY_MAIN) {
                Uri selectedImageUri = data.getData();
                String path = getRealPathFromURI(selectedImageUri);
                // If no path can be resolved, the image is neither previewed nor attached.
                if (path != null) {
                    Image_File = new File(path);
                    Glide.with(this).load(Image_File).into(ivHelp);
                }
            }
        }
    }

    private void getReasons() {
        HashMap<String,String> map=new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        // The stored user type is sent as the category, so each user type gets its own reason
        // list.
        map.put("Category",new SharedPrefs(this).getUserType());
        new AsyncTaskImage(
                this,
                Services.HELP_COMMENTS,
                map,
                true,
                response -> {
            try {
                JSONObject object=new JSONObject(response);
                JSONArray Help_Comments=object.getJSONArray("Help_Comments");
                helpList=new ArrayList<>();
                selectList=new ArrayList<>();
                for(int i=0;i<Help_Comments.length();i++){
                    String str=Help_Comments.getString(i);
                    helpList.add(str);
                    // The first reason starts out selected, so it is sent unless the user
                    // deselects it.
                    if(i==0){
                        selectList.add(true);
                    }else {
                        selectList.add(false);
                    }
                }
                // The adapter receives the same list objects that the submit handler reads.
                CancelAdapter adapter=new CancelAdapter(this,
                        helpList,
                        selectList,
                        rvHelp);
                rvHelp.setAdapter(adapter);

            }catch (Exception e){
                e.printStackTrace();
            }
        });
    }

    private void addHelp(String query){
        HashMap<String,String> map=new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("Comment",query);
        map.put("User_Id",new SharedPrefs(this).getUserId());

        // With no image the map stays empty and only the text fields are posted.
        HashMap<String, File> fileMap=new HashMap<>();
        if(Image_File!=null) {
            fileMap.put("Help_Image", Image_File);
        }

        Log.e("post",map.toString());
        new AsyncTaskImage(
                this,
                Services.ADD_HELP_COMMENTS,
                fileMap,
                map,
                true,
                data -> {
            try {
                Log.e("add_help",data);
                JSONObject object=new JSONObject(data);
                String code =object.getString("Status");
                String msg=object.getString("Message");
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                // Only Status "1" closes the screen. Any other status just shows the server's
                // Message. A missing key goes to the catch and shows the generic toast.
                if(code.equals("1")){
                    onBackPressed();
                }
            }catch (Exception e){
                e.printStackTrace();
                Toast.makeText(this, "Unable to send request, please try again", Toast.LENGTH_LONG).show();
            }
        });
    }
}
