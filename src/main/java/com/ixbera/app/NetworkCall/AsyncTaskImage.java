/*
 * Sends an HTTP request through Ion as soon as an instance is built, then passes the response body
 * as a string to the caller's MultiPartRequest callback. Each constructor stores its arguments and
 * sets the method: POST when maps are given, GET when none are. Only if some network reports
 * CONNECTED does it build the progress dialog and call sendData. sendData turns postData into
 * string parts and postFiles into file parts, then picks one of three request shapes by which
 * lists are non-empty. Every completion path ends by closing the dialog that showPopup created.
 */
package com.ixbera.app.NetworkCall;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.body.FilePart;
import com.koushikdutta.async.http.body.Part;
import com.koushikdutta.async.http.body.StringPart;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AsyncTaskImage {

    private Context context;
    private String type, url;
    private HashMap<String,String> postData ;
    private HashMap<String,File> postFiles ;
    /**
     * When true the loading dialog is shown; the dialog is built either way.
     */
    private Boolean isShow ;
    /**
     * Receives the result of the single request this instance sends.
     */
    private MultiPartRequest request ;
     private ProgressDialog progressDialog;


    /**
     * Called with the response text, or a second time with an empty string if the first call
     * threw.
     */
    public interface  MultiPartRequest{

        public void myResponseMethod(String str);

    }

    /**
     * Starts the request from inside the constructor; if no network is connected nothing is sent,
     * no dialog appears and myResponseMethod is never called.
     */
    public AsyncTaskImage(Context context, String url, HashMap<String,File> postFiles, HashMap<String, String> postData, final Boolean isShow,MultiPartRequest request){

        this.context = context ;
        this.url = url ;
        this.postFiles = postFiles;
        this.postData = postData ;
        this.request = request ;
        this.isShow = isShow ;
        this.type = "POST" ;

        if(isConnectingToInternet()){
            showPopup();
            sendData();
        }

    }

    /**
     * Same as the file constructor but with an empty file map, so only string parts can be sent.
     */
    public AsyncTaskImage(Context context, String url,HashMap<String, String> postData, final Boolean isShow,MultiPartRequest request){

        this.context = context ;
        this.url = url ;
        this.postFiles = new HashMap<String, File>();
        this.postData = postData ;
        this.request = request ;
        this.isShow = isShow ;
        this.type = "POST" ;

        if(isConnectingToInternet()){
            showPopup();
            sendData();
        }

    }

    /**
     * Uses GET with empty maps, so sendData takes its bodyless branch.
     */
    public AsyncTaskImage(Context context, String url, final Boolean isShow,MultiPartRequest request){

        this.context = context ;
        this.url = url ;
        this.postFiles = new HashMap<String, File>();
        this.postData = new HashMap<String, String>();
        this.request = request ;
        this.isShow = isShow ;
        this.type = "GET" ;
        if(isConnectingToInternet()){
            showPopup();
            sendData();
        }

    }

    /**
     * Returns true as soon as any network from getAllNetworkInfo is CONNECTED; a missing service
     * or a null array counts as offline.
     */
    private boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void sendData(){



        List<Part> strParts = null;
        List<Part> fileParts = null;

        strParts = new ArrayList<>();

        if(postData.size() != 0) {
            for (Iterator<String> keys = postData.keySet().iterator(); keys.hasNext(); ) {
                String key = keys.next();
                String val = postData.get(key);
                // A null value is sent as an empty field, e.g. {"note": null} becomes note="".
                if(val == null)
                    val = "" ;

                strParts.add(new StringPart(key, val));

            }
        }

        fileParts = new ArrayList<>();

        if(postFiles.size() != 0) {
            for (Iterator<String> imageKeys = postFiles.keySet().iterator(); imageKeys.hasNext(); ) {
                String imageKey = imageKeys.next();
                File file = postFiles.get(imageKey);

                // Null files are skipped, so a key mapped to null adds no part.
                if(file != null) {
                    fileParts.add(new FilePart(imageKey, file));
                }
            }
        }

        // Text and file parts share one multipart body only when both lists are non-empty, e.g.
        // one field plus one image.
        if(fileParts.size() != 0 && strParts.size() != 0) {
            Ion.with(context)
                    .load(type, url)
                    .addMultipartParts(fileParts)
                    .addMultipartParts(strParts)
                    .asString()

                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {

                            try {
                                // The exception argument e is not read here; result goes to the
                                // caller as Ion delivers it.
                                request.myResponseMethod(result);
                            }catch (Exception e1){
                                e1.printStackTrace();
                                request.myResponseMethod("");
                            }finally {
                                // In finally so the dialog closes even if both callback calls
                                // throw; progressDialog is set here because showPopup always runs
                                // before sendData.
                                progressDialog.dismiss();
                                progressDialog.cancel();
                            }

                        }
                    });

        }else if(strParts.size() != 0) {

            Ion.with(context)
                    .load(type, url)
                    .addMultipartParts(strParts)
                    .asString()

                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {

                            try {

                                request.myResponseMethod(result);
                            }catch (Exception e1){
                                e1.printStackTrace();
                                request.myResponseMethod("");
                            }finally {
                                progressDialog.dismiss();
                                progressDialog.cancel();
                            }

                        }
                    });

        }else{

            // Reached when no string parts were built, as with the GET constructor; the request is
            // sent with no body.
            Ion.with(context)
                    .load(type, url)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {

                            try {

                                request.myResponseMethod(result);
                            }catch (Exception e1){
                                e1.printStackTrace();
                                request.myResponseMethod("");
                            }finally {
                                progressDialog.dismiss();
                                progressDialog.cancel();
                            }

                        }
                    });


        }



    }

    private void showPopup(){

        // Built even when isShow is false so the completion callbacks can dismiss it without a
        // null check.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading...");

        if(isShow)
            progressDialog.show();

    }

}
