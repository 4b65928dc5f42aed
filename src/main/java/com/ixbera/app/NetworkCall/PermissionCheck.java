/*
 * Asks for Android runtime permissions for an activity as soon as an instance is constructed. Type
 * "CALL" selects CALL_PHONE alone, and any other value selects a fixed set of storage, location,
 * audio, camera, wake-lock and call permissions. On API levels above 22 the constructor calls
 * requestPermissions only when checkPermission finds one missing, and the answer arrives in the
 * activity with request code 1000.
 */
package com.ixbera.app.NetworkCall;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionCheck {
    private Activity context;
    /**
     * The activity's onRequestPermissionsResult receives this code to match the answer to this
     * request.
     */
    private static final int PERMISSION_REQUEST_CODE = 1000;
    private String[] per ;

    public PermissionCheck(Activity context,String type) {
        this.context = context;

        per = new String[0] ;
        // type must not be null, since equals is called on it.
        if(type.equals("CALL"))
            per = new String[]{Manifest.permission.CALL_PHONE};
        else {
            per = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WAKE_LOCK,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                    Manifest.permission.CALL_PHONE};
        }

        if (Build.VERSION.SDK_INT > 22 && !checkPermission()) {

            requestPermission();
        }
    }

    /**
     * Returns true only when every entry of per is granted, e.g. 8 of 9 gives false; below API 23
     * permissions come with the install, so it returns true.
     */
    public boolean checkPermission() {

        if (Build.VERSION.SDK_INT > 22){

            int [] result = new int [per.length] ;
            for (int i = 0; i< per.length;i++){
                result[i] = ContextCompat.checkSelfPermission(context, per[i]);
            }

            int count = 0;

            for (int i : result){
                if (i == PackageManager.PERMISSION_GRANTED)
                    count++;
            }

            return count == per.length;
        } else {
            return true;
        }

    }

    private void requestPermission() {

        ActivityCompat.requestPermissions(context, per,
                PERMISSION_REQUEST_CODE);

    }
}
