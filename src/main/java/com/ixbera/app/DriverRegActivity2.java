/*
 * Runs a three-screen driver sign-up flow. The first screen collects account and vehicle details,
 * the second collects vehicle and profile images for registration, and the third collects identity
 * and supporting documents before phone OTP verification. Every document row works the same way:
 * an upload icon or its label opens selectImage with a request code, onActivityResult passes the
 * returned Uri to setFile, and setFile stores a File field and puts the path in the label's tag; a
 * delete icon clears both. validAll reads those fields and tags and either shows a toast or moves
 * on. The first screen moves to layoutStep3 locally, submitRegister creates the account and
 * returns User_Id before layoutStep2 is shown, and submitDocs then opens the OTP dialog whose
 * verification closes the screen. Alongside this, a Google API client takes one location fix into
 * Latitude and Longitude, which are sent with the registration.
 */
package com.ixbera.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixbera.app.NetworkCall.AsyncTaskImage;
import com.ixbera.app.NetworkCall.PermissionCheck;
import com.ixbera.app.NetworkCall.Services;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own ConnectionCallbacks and LocationListener, so onConnected and
 * onLocationChanged below receive events from the client made in buildGoogleApiClient. All form
 * state is kept in instance fields and view tags, and every handler runs on the UI thread.
 */
@SuppressLint("SetTextI18n")
public class DriverRegActivity2 extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, LocationListener {

    /**
     * Step headers and one label per document. A document label's text shows "display name (size)"
     * and its tag holds the absolute path of the chosen file, or "" when the row is empty.
     */
    TextView tvStep1, tvStep2, tvStep3, tvIdentityFront, tvIdentityBack, tvLicenseFront, tvLicenseBack, tvDriverPhoto, tvBill, tvObj, tvBank, tvVehicleImage, tvVehicleCerti, tvRevenueLicence, tvInsuranceCerti, tvDisk;
    /**
     * Each document has an Up/Del icon pair. Up is visible while the row is empty and Del while a
     * file is set. setFile and the delete handlers in onCreate always swap the two together.
     */
    ImageView ivDelIdentityFront, ivUpIdentityFront, ivDelIdentityBack, ivUpIdentityBack, ivDelLicenseFront, ivUpLicenseFront, ivDelLicenseBack, ivUpLicenseBack, ivDelDriverPhoto, ivUpDriverPhoto, ivDelBill, ivUpBill, ivDelObj, ivUpObj, ivDelBank, ivUpBank, ivDelVehicleImage, ivUpVehicleImage,
            ivDelVehicleCerti, ivUpVehicleCerti, ivDelRevenueLicence, ivUpRevenueLicence, ivDelInsuranceCerti, ivUpInsuranceCerti, ivDelDisk, ivUpDisk;
    /**
     * These fields are read only inside validAll, and their text is trimmed there first.
     */
    EditText edtUsername, edtCompName, edtEmail, edtMobile, edtPassword, edtConfPassword, edtVehicleNo, edtVehicleBrand, edtBrandModel, edtRefer, edtOwnerNIC;
    /**
     * layoutStep1, layoutStep2 and layoutStep3 are the three panels that setSteps toggles. Only
     * one of them is visible at a time.
     */
    LinearLayout layoutStep1, layoutStep2, layoutStep3, layoutVehicleCategory, layoutNoSeats;
    Button btnUploadDoc, btnBack, btnNext, btnSubmit, btnBackStep3;
    RadioButton rbMale, rbFemale;
    /**
     * These frames wrap the navigation buttons. Their click listeners forward to the button's
     * performClick, so both targets run a single handler.
     */
    FrameLayout layoutBack, layoutNext, layoutSubmit, layoutBackStep3;
    /**
     * spVehicle is filled from the server response in getVehicleList. spSeats holds the strings
     * "1" to "30".
     */
    Spinner spVehicle, spSeats;
    CheckBox cbHire, cbTerms;

    /**
     * Holds the MediaStore row created before a camera capture, and is null for a gallery pick.
     * onActivityResult treats a non-null value as meaning the result came from the camera.
     */
    Uri imageUri;
    /**
     * Each request code identifies one document row, and setFile dispatches on equality with these
     * codes. If two codes had the same value, both pickers would land in whichever branch comes
     * first in setFile. The disk code is 13 even though it is listed between 8 and 9.
     */
    int REQUEST_IMAGE_IdentityFront = 1, REQUEST_IMAGE_IdentityBack = 2, REQUEST_IMAGE_LicenseFront = 3, REQUEST_IMAGE_LicenseBack = 4, REQUEST_IMAGE_Driver = 5, REQUEST_IMAGE_VehicleImage = 6, REQUEST_IMAGE_VehicleCerti = 7,
            REQUEST_IMAGE_RevenueLicence = 8, REQUEST_IMAGE_Disk = 13, REQUEST_IMAGE_InsuranceCerti = 9, REQUEST_IMAGE_BillProof = 10, REQUEST_IMAGE_NoObjLetter = 11, REQUEST_IMAGE_BankBook = 12;
    String email_val = "^[A-Za-z]+[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Vehicle_Id "0" means no vehicle type has been chosen, and step 3 rejects it. Latitude and
     * Longitude stay "" until onLocationChanged receives a fix.
     */
    String Vehicle_Id = "0", Latitude = "", Longitude = "";

    /**
     * A null File means the document has no image. validAll checks each of these together with the
     * matching label tag before building the upload maps.
     */
    File IdentityFront, IdentityBack, LicenseFront, LicenseBack, DriverPhoto, VehicleImage, VehicleCerti, RevenueLicence, InsuranceCerti, BillingProof, NoObjLetter, BankBookCopy, OperatorDisk;
    /**
     * Remains null when location permission was not granted at startup on API 23 and above,
     * because buildGoogleApiClient is then never called.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code for the location-settings resolution dialog. Its result arrives in
     * onActivityResult along with the image results.
     */
    private final int REQUEST_LOCATION = 10001;

    /**
     * Stays "0" until submitRegister receives Status "1". submitDocs and the OTP flow send
     * whatever value is held here.
     */
    String User_Id = "0";

    /**
     * Binds every view and installs all click handlers. It shows panel 1, and starts location only
     * when permission allows. It ends by loading the seat and vehicle spinners, so those adapters
     * exist before any validation runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_reg2);
        // A PermissionCheck is constructed with "ALL" and the instance is not kept.
        new PermissionCheck(this, "ALL");
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tvStep1 = findViewById(R.id.tvStep1);
        tvStep2 = findViewById(R.id.tvStep2);
        tvStep3 = findViewById(R.id.tvStep3);
        layoutStep1 = findViewById(R.id.layoutStep1);
        layoutStep2 = findViewById(R.id.layoutStep2);
        layoutStep3 = findViewById(R.id.layoutStep3);
        btnUploadDoc = findViewById(R.id.btnUploadDoc);
        rbMale = findViewById(R.id.rbMale);
        rbFemale = findViewById(R.id.rbFemale);
        edtUsername = findViewById(R.id.edtUsername);
        edtCompName = findViewById(R.id.edtCompName);
        edtEmail = findViewById(R.id.edtEmail);
        edtMobile = findViewById(R.id.edtMobile);
        edtPassword = findViewById(R.id.edtPassword);
        edtConfPassword = findViewById(R.id.edtConfPassword);
        edtVehicleNo = findViewById(R.id.edtVehicleNo);
        edtVehicleBrand = findViewById(R.id.edtVehicleBrand);
        edtBrandModel = findViewById(R.id.edtBrandModel);
        edtRefer = findViewById(R.id.edtRefer);
        tvIdentityFront = findViewById(R.id.tvIdentityFront);
        ivDelIdentityFront = findViewById(R.id.ivDelIdentityFront);
        ivUpIdentityFront = findViewById(R.id.ivUpIdentityFront);
        tvIdentityBack = findViewById(R.id.tvIdentityBack);
        ivDelIdentityBack = findViewById(R.id.ivDelIdentityBack);
        ivUpIdentityBack = findViewById(R.id.ivUpIdentityBack);
        tvLicenseFront = findViewById(R.id.tvLicenseFront);
        tvLicenseBack = findViewById(R.id.tvLicenseBack);
        ivDelLicenseFront = findViewById(R.id.ivDelLicenseFront);
        ivUpLicenseFront = findViewById(R.id.ivUpLicenseFront);
        ivDelLicenseBack = findViewById(R.id.ivDelLicenseBack);
        ivUpLicenseBack = findViewById(R.id.ivUpLicenseBack);
        tvDriverPhoto = findViewById(R.id.tvDriverPhoto);
        ivDelDriverPhoto = findViewById(R.id.ivDelDriverPhoto);
        ivUpDriverPhoto = findViewById(R.id.ivUpDriverPhoto);
        layoutBack = findViewById(R.id.layoutBack);
        layoutNext = findViewById(R.id.layoutNext);
        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        tvBill = findViewById(R.id.tvBill);
        ivDelBill = findViewById(R.id.ivDelBill);
        ivUpBill = findViewById(R.id.ivUpBill);
        tvObj = findViewById(R.id.tvObj);
        ivDelObj = findViewById(R.id.ivDelObj);
        ivUpObj = findViewById(R.id.ivUpObj);
        tvBank = findViewById(R.id.tvBank);
        ivDelBank = findViewById(R.id.ivDelBank);
        ivUpBank = findViewById(R.id.ivUpBank);
        edtOwnerNIC = findViewById(R.id.edtOwnerNIC);
        tvVehicleImage = findViewById(R.id.tvVehicleImage);
        tvVehicleCerti = findViewById(R.id.tvVehicleCerti);
        ivDelVehicleImage = findViewById(R.id.ivDelVehicleImage);
        ivUpVehicleImage = findViewById(R.id.ivUpVehicleImage);
        ivDelVehicleCerti = findViewById(R.id.ivDelVehicleCerti);
        ivUpVehicleCerti = findViewById(R.id.ivUpVehicleCerti);
        tvRevenueLicence = findViewById(R.id.tvRevenueLicence);
        ivDelRevenueLicence = findViewById(R.id.ivDelRevenueLicence);
        ivUpRevenueLicence = findViewById(R.id.ivUpRevenueLicence);
        tvInsuranceCerti = findViewById(R.id.tvInsuranceCerti);
        ivDelInsuranceCerti = findViewById(R.id.ivDelInsuranceCerti);
        ivUpInsuranceCerti = findViewById(R.id.ivUpInsuranceCerti);
        cbHire = findViewById(R.id.cbHire);
        spVehicle = findViewById(R.id.spVehicle);
        layoutVehicleCategory = findViewById(R.id.layoutVehicleCategory);
        layoutNoSeats = findViewById(R.id.layoutNoSeats);
        spSeats = findViewById(R.id.spSeats);
        cbTerms = findViewById(R.id.cbTerms);
        layoutSubmit = findViewById(R.id.layoutSubmit);
        layoutBackStep3 = findViewById(R.id.layoutBackStep3);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnBackStep3 = findViewById(R.id.btnBackStep3);
        tvDisk = findViewById(R.id.tvDisk);
        ivDelDisk = findViewById(R.id.ivDelDisk);
        ivUpDisk = findViewById(R.id.ivUpDisk);

        // On API 23 and above the client is built only when both fine and coarse location are
        // already granted. Below API 23 permissions are granted at install time, so the client is
        // always built there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((ContextCompat.checkSelfPermission(DriverRegActivity2.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(DriverRegActivity2.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                buildGoogleApiClient();
            }
        } else {
            buildGoogleApiClient();
        }
        // Panel 1 (account and vehicle details) is the entry point.
        setSteps("1");
        // Validates panel 1. On success it switches to layoutStep3 without making any network
        // call.
        btnUploadDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validAll("1");
            }
        });
        // The wrapper frame forwards its click so the frame and btnNext share the handler below.
        layoutNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnNext.performClick();
            }
        });
        // btnNext sits on layoutStep2 and sends the identity and supporting documents through
        // validAll("2").
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validAll("2");
            }
        });
        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnBack.performClick();
            }
        });
        // Goes back to panel 1. Values already entered and picked files are kept in their fields.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSteps("1");
            }
        });
        layoutBackStep3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnBackStep3.performClick();
            }
        });
        // Back on layoutStep3 also goes to panel 1, which is the screen shown before it.
        btnBackStep3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSteps("1");
            }
        });
        // Setting a listener makes these layouts clickable, so taps on them are consumed here and
        // not passed to views behind them.
        layoutVehicleCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        layoutNoSeats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The terms string resource is parsed as HTML, so any markup in it is rendered as styled
        // text on the checkbox.
        cbTerms.setText(Html.fromHtml(getString(R.string.terms)));
        // Services.closeKeyboard is called with btnUploadDoc, the same view validAll passes to it.
        Services.closeKeyboard(DriverRegActivity2.this, btnUploadDoc);
        layoutSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSubmit.performClick();
            }
        });
        // Runs full registration validation for layoutStep3 and, on success, calls submitRegister.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validAll("3");
            }
        });
        // Every document row from here on follows the same pattern. The Up icon opens the picker
        // with the row's request code, a tap on the label forwards to the Up icon, and the Del
        // icon resets that row.
        ivUpBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(REQUEST_IMAGE_BillProof);
            }
        });
        tvBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivUpBill.performClick();
            }
        });
        // Resets the row completely: the text, the tag set back to "", the icons swapped back, and
        // the File set to null. validAll therefore sees the document as missing whether it checks
        // the tag or the File.
        ivDelBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvBill.setText("");
                tvBill.setTag("");
                ivUpBill.setVisibility(View.VISIBLE);
                ivDelBill.setVisibility(View.GONE);
                BillingProof = null;
            }
        });
        // validAll never reads the tags of the bill, bank-book and objection-letter labels. Only
        // their File fields decide whether those images are uploaded.
        tvBill.setTag("");
        ivUpBank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(REQUEST_IMAGE_BankBook);
            }
        });
        tvBank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivUpBank.performClick();
            }
        });
        ivDelBank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvBank.setText("");
                tvBank.setTag("");
                ivUpBank.setVisibility(View.VISIBLE);
                ivDelBank.setVisibility(View.GONE);
                BankBookCopy = null;
            }
        });
        tvBank.setTag("");
        ivUpObj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(REQUEST_IMAGE_NoObjLetter);
            }
        });
        tvObj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivUpObj.performClick();
            }
        });
        ivDelObj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvObj.setText("");
                tvObj.setTag("");
                ivUpObj.setVisibility(View.VISIBLE);
                ivDelObj.setVisibility(View.GONE);
                NoObjLetter = null;
            }
        });
        tvObj.setTag("");
        // Identity card front. Together with the back, this pair satisfies step 2 as an
        // alternative to the licence pair.
        ivUpIdentityFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(REQUEST_IMAGE_IdentityFront);
            }
        });
        tvIdentityFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivUpIdentityFront.performClick();
            }
        });
        ivDelIdentityFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvIdentityFront.setText("");
                tvIdentityFront.setTag("");
                ivUpIdentityFront.setVisibility(View.VISIBLE);
                ivDelIdentityFront.setVisibility(View.GONE);
                IdentityFront = null;
            }
        });
        // validAll calls getTag().toString() on the identity, licence and driver-photo labels
        // whenever it handles step 2 or 3. Starting those tags at "" keeps that read from meeting
        // a null tag.
        tvIdentityFront.setTag("");
        ivUpIdentityBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(REQUEST_IMAGE_IdentityBack);
            }
        });
        tvIdentityBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivUpIdentityBack.performClick();
            }
        });
        ivDelIdentityBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvIdentityBack.setText("");
                tvIdentityBack.setTag("");
                ivUpIdentityBack.setVisibility(View.VISIBLE);
                ivDelIdentityBack.setVisibility(View.GONE);
                IdentityBack = null;
            }
        });
        tvIdentityBack.setTag("");
        // Licence front. The licence pair is the other way to pass the step 2 identity check.
        ivUpLicenseFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(REQUEST_IMAGE_LicenseFront);
            }
        });
        tvLicenseFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivUpLicenseFront.performClick();
            }
        });
        ivDelLicenseFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvLicenseFront.setText("");
                tvLicenseFront.setTag("");
                ivUpLicenseFront.setVisibility(View.VISIBLE);
                ivDelLicenseFront.setVisibility(View.GONE);
                LicenseFront = null;
            }
        });
        tvLicenseFront.setTag("");
        ivUpLicenseBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(REQUEST_IMAGE_LicenseBack);
            }
        });
        tvLicenseBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivUpLicenseBack.performClick();
            }
        });
        ivDelLicenseBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvLicenseBack.setText("");
                tvLicenseBack.setTag("");
                ivUpLicenseBack.setVisibility(View.VISIBLE);
                ivDelLicenseBack.setVisibility(View.GONE);
                LicenseBack = null;
            }
        });
        tvLicenseBack.setTag("");
        // The driver photo becomes Profile_Image at registration, and step 3 requires both its tag
        // and its File.
        ivUpDriverPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(REQUEST_IMAGE_Driver);
            }
        });
        tvDriverPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivUpDriverPhoto.performClick();
            }
        });
        ivDelDriverPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvDriverPhoto.setText("");
                tvDriverPhoto.setTag("");
                ivUpDriverPhoto.setVisibility(View.VISIBLE);
                ivDelDriverPhoto.setVisibility(View.GONE);
                DriverPhoto = null;
            }
        });
        // The driver-photo tag is read unconditionally for steps 2 and 3, so it gets the same ""
        // start as the identity and licence tags.
        tvDriverPhoto.setTag("");
        ivUpVehicleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(REQUEST_IMAGE_VehicleImage);
            }
        });
        tvVehicleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivUpVehicleImage.performClick();
            }
        });
        // The vehicle image, certificate, revenue licence, disk and insurance rows get no initial
        // tag here. validAll reads their tags only after checking that the matching File is
        // non-null.
        ivDelVehicleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvVehicleImage.setText("");
                tvVehicleImage.setTag("");
                ivUpVehicleImage.setVisibility(View.VISIBLE);
                ivDelVehicleImage.setVisibility(View.GONE);
                VehicleImage = null;
            }
        });
        ivUpVehicleCerti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(REQUEST_IMAGE_VehicleCerti);
            }
        });
        tvVehicleCerti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivUpVehicleCerti.performClick();
            }
        });
        ivDelVehicleCerti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvVehicleCerti.setText("");
                tvVehicleCerti.setTag("");
                ivUpVehicleCerti.setVisibility(View.VISIBLE);
                ivDelVehicleCerti.setVisibility(View.GONE);
                VehicleCerti = null;
            }
        });
        ivUpRevenueLicence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(REQUEST_IMAGE_RevenueLicence);
            }
        });
        tvRevenueLicence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivUpRevenueLicence.performClick();
            }
        });
        ivDelRevenueLicence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvRevenueLicence.setText("");
                tvRevenueLicence.setTag("");
                ivUpRevenueLicence.setVisibility(View.VISIBLE);
                ivDelRevenueLicence.setVisibility(View.GONE);
                RevenueLicence = null;
            }
        });
        // The disk row uses REQUEST_IMAGE_Disk (13). setFile stores its result in OperatorDisk,
        // which is uploaded as Operator_Disk.
        ivUpDisk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(REQUEST_IMAGE_Disk);
            }
        });
        tvDisk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivUpDisk.performClick();
            }
        });
        ivDelDisk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvDisk.setText("");
                tvDisk.setTag("");
                ivUpDisk.setVisibility(View.VISIBLE);
                ivDelDisk.setVisibility(View.GONE);
                OperatorDisk = null;
            }
        });
        ivUpInsuranceCerti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(REQUEST_IMAGE_InsuranceCerti);
            }
        });
        tvInsuranceCerti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivUpInsuranceCerti.performClick();
            }
        });
        ivDelInsuranceCerti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvInsuranceCerti.setText("");
                tvInsuranceCerti.setTag("");
                ivUpInsuranceCerti.setVisibility(View.VISIBLE);
                ivDelInsuranceCerti.setVisibility(View.GONE);
                InsuranceCerti = null;
            }
        });
        // Fills spSeats at once and starts the request for the vehicle list. It runs last, after
        // every view field has been assigned.
        getVehicleList();
    }

    /**
     * Offers camera or gallery. Both choices start an activity with the caller's request code, so
     * the returned image lands in the setFile branch for that document.
     */
    private void selectImage(int REQUEST_GALLERY_MAIN) {
        final CharSequence[] items = {"Take Photo", "Choose from Gallery"};
        AlertDialog.Builder builder = new AlertDialog.Builder(DriverRegActivity2.this);
        builder.setTitle("Select Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The choice is identified by comparing the label text, so changing an entry in
                // items also means changing the comparison here.
                if (items[item].equals("Take Photo")) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "New Picture");
                    values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                    // A new MediaStore row is inserted first so the camera has a content Uri to
                    // write the full-size photo into. That Uri is kept in imageUri, because with
                    // EXTRA_OUTPUT the result intent cannot be relied on to carry it.
                    imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(cameraIntent, REQUEST_GALLERY_MAIN);
                } else if (items[item].equals("Choose from Gallery")) {
                    // Clearing imageUri makes onActivityResult take the picked image from
                    // data.getData() and not from a stale camera Uri.
                    imageUri = null;
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, REQUEST_GALLERY_MAIN);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Only successful results are handled. A camera result uses the Uri saved before launch and a
     * gallery result uses the Uri in the returned intent; both are passed to setFile with the
     * original request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera capture leaves imageUri set. The next selectImage call overwrites it
        // for a camera choice and clears it for a gallery choice.
        if (resultCode == RESULT_OK) {
            if (imageUri != null) {
                setFile(requestCode, imageUri);
            } else {
                setFile(requestCode, data.getData());
            }
        }
    }

    /**
     * Resolves the Uri to a file, runs it through Services.compressImage, and records it on the
     * row chosen by requestCode. A code that matches no branch, such as REQUEST_LOCATION, changes
     * nothing apart from clearing imageUri.
     */
    public void setFile(int requestCode, Uri uri) {
        // Cleared at once so that a following gallery pick cannot reuse this camera Uri.
        imageUri = null;
        if (requestCode == REQUEST_IMAGE_IdentityFront) {
            // This query supplies only the DISPLAY_NAME shown in the label. The file itself is
            // located separately through the DATA column in getRealPathFromURI.
            Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            File file = new File(getRealPathFromURI(uri));
            // The label tag, the size shown and the stored field all refer to the File returned
            // here, not to the file originally picked.
            file = Services.compressImage(DriverRegActivity2.this, file);
            tvIdentityFront.setTag(file.getAbsolutePath());
            // The label reads the display name followed by the size from getFileSize, for example
            // "IMG_0412.jpg (245 KB)".
            tvIdentityFront.setText(returnCursor.getString(nameIndex) + " (" + getFileSize(file) + ")");
            IdentityFront = file;
            ivUpIdentityFront.setVisibility(View.GONE);
            ivDelIdentityFront.setVisibility(View.VISIBLE);
        } else if (requestCode == REQUEST_IMAGE_IdentityBack) {
            Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            File file = new File(getRealPathFromURI(uri));
            file = Services.compressImage(DriverRegActivity2.this, file);
            tvIdentityBack.setTag(file.getAbsolutePath());
            tvIdentityBack.setText(returnCursor.getString(nameIndex) + " (" + getFileSize(file) + ")");
            IdentityBack = file;
            ivUpIdentityBack.setVisibility(View.GONE);
            ivDelIdentityBack.setVisibility(View.VISIBLE);
        } else if (requestCode == REQUEST_IMAGE_LicenseFront) {
            Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            File file = new File(getRealPathFromURI(uri));
            file = Services.compressImage(DriverRegActivity2.this, file);
            tvLicenseFront.setTag(file.getAbsolutePath());
            tvLicenseFront.setText(returnCursor.getString(nameIndex) + " (" + getFileSize(file) + ")");
            LicenseFront = file;
            ivUpLicenseFront.setVisibility(View.GONE);
            ivDelLicenseFront.setVisibility(View.VISIBLE);
        } else if (requestCode == REQUEST_IMAGE_LicenseBack) {
            Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            File file = new File(getRealPathFromURI(uri));
            file = Services.compressImage(DriverRegActivity2.this, file);
            tvLicenseBack.setTag(file.getAbsolutePath());
            tvLicenseBack.setText(returnCursor.getString(nameIndex) + " (" + getFileSize(file) + ")");
            LicenseBack = file;
            ivUpLicenseBack.setVisibility(View.GONE);
            ivDelLicenseBack.setVisibility(View.VISIBLE);
        } else if (requestCode == REQUEST_IMAGE_Driver) {
            Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            File file = new File(getRealPathFromURI(uri));
            file = Services.compressImage(DriverRegActivity2.this, file);
            tvDriverPhoto.setTag(file.getAbsolutePath());
            tvDriverPhoto.setText(returnCursor.getString(nameIndex) + " (" + getFileSize(file) + ")");
            DriverPhoto = file;
            ivUpDriverPhoto.setVisibility(View.GONE);
            ivDelDriverPhoto.setVisibility(View.VISIBLE);
        } else if (requestCode == REQUEST_IMAGE_VehicleCerti) {
            Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            File file = new File(getRealPathFromURI(uri));
            file = Services.compressImage(DriverRegActivity2.this, file);
            tvVehicleCerti.setTag(file.getAbsolutePath());
            tvVehicleCerti.setText(returnCursor.getString(nameIndex) + " (" + getFileSize(file) + ")");
            VehicleCerti = file;
            ivUpVehicleCerti.setVisibility(View.GONE);
            ivDelVehicleCerti.setVisibility(View.VISIBLE);
        } else if (requestCode == REQUEST_IMAGE_VehicleImage) {
            Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            File file = new File(getRealPathFromURI(uri));
            file = Services.compressImage(DriverRegActivity2.this, file);
            tvVehicleImage.setTag(file.getAbsolutePath());
            tvVehicleImage.setText(returnCursor.getString(nameIndex) + " (" + getFileSize(file) + ")");
            VehicleImage = file;
            ivUpVehicleImage.setVisibility(View.GONE);
            ivDelVehicleImage.setVisibility(View.VISIBLE);
        } else if (requestCode == REQUEST_IMAGE_InsuranceCerti) {
            Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            File file = new File(getRealPathFromURI(uri));
            file = Services.compressImage(DriverRegActivity2.this, file);
            tvInsuranceCerti.setTag(file.getAbsolutePath());
            tvInsuranceCerti.setText(returnCursor.getString(nameIndex) + " (" + getFileSize(file) + ")");
            InsuranceCerti = file;
            ivUpInsuranceCerti.setVisibility(View.GONE);
            ivDelInsuranceCerti.setVisibility(View.VISIBLE);
        } else if (requestCode == REQUEST_IMAGE_RevenueLicence) {
            Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            File file = new File(getRealPathFromURI(uri));
            file = Services.compressImage(DriverRegActivity2.this, file);
            tvRevenueLicence.setTag(file.getAbsolutePath());
            tvRevenueLicence.setText(returnCursor.getString(nameIndex) + " (" + getFileSize(file) + ")");
            RevenueLicence = file;
            ivUpRevenueLicence.setVisibility(View.GONE);
            ivDelRevenueLicence.setVisibility(View.VISIBLE);
        } else if (requestCode == REQUEST_IMAGE_Disk) {
            Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            File file = new File(getRealPathFromURI(uri));
            file = Services.compressImage(DriverRegActivity2.this, file);
            tvDisk.setTag(file.getAbsolutePath());
            tvDisk.setText(returnCursor.getString(nameIndex) + " (" + getFileSize(file) + ")");
            OperatorDisk = file;
            ivUpDisk.setVisibility(View.GONE);
            ivDelDisk.setVisibility(View.VISIBLE);
        } else if (requestCode == REQUEST_IMAGE_NoObjLetter) {
            Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            File file = new File(getRealPathFromURI(uri));
            file = Services.compressImage(DriverRegActivity2.this, file);
            tvObj.setTag(file.getAbsolutePath());
            tvObj.setText(returnCursor.getString(nameIndex) + " (" + getFileSize(file) + ")");
            NoObjLetter = file;
            ivUpObj.setVisibility(View.GONE);
            ivDelObj.setVisibility(View.VISIBLE);
        } else if (requestCode == REQUEST_IMAGE_BillProof) {
            Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            File file = new File(getRealPathFromURI(uri));
            file = Services.compressImage(DriverRegActivity2.this, file);
            tvBill.setTag(file.getAbsolutePath());
            tvBill.setText(returnCursor.getString(nameIndex) + " (" + getFileSize(file) + ")");
            BillingProof = file;
            ivUpBill.setVisibility(View.GONE);
            ivDelBill.setVisibility(View.VISIBLE);
        } else if (requestCode == REQUEST_IMAGE_BankBook) {
            Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            File file = new File(getRealPathFromURI(uri));
            file = Services.compressImage(DriverRegActivity2.this, file);
            tvBank.setTag(file.getAbsolutePath());
            tvBank.setText(returnCursor.getString(nameIndex) + " (" + getFileSize(file) + ")");
            BankBookCopy = file;
            ivUpBank.setVisibility(View.GONE);
            ivDelBank.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses integer division, so the size is rounded down to whole kilobytes: 1,500 bytes gives "1
     * KB" and 900 bytes gives "0 KB".
     */
    public String getFileSize(File file) {
        return String.valueOf(file.length() / 1024) + " KB";
    }

    /**
     * Asks the content resolver for the DATA column of the Uri and returns the filesystem path
     * stored there. The cursor is closed before returning.
     */
    public String getRealPathFromURI(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        cursor.moveToFirst();
        int column_index = cursor.getColumnIndex(projection[0]);
        String picturePath = cursor.getString(column_index);
        cursor.close();
        return picturePath;
    }

    /**
     * Shows one panel and sets the header colours. Headers follow the order the user sees, not the
     * layout numbers: case 3 (layoutStep3, reached second) whitens tvStep2, and case 2
     * (layoutStep2, reached last) whitens tvStep3. A string other than "1", "2" or "3" changes
     * nothing.
     */
    public void setSteps(String steps) {
        switch (steps) {
            case "1":
                layoutStep1.setVisibility(View.VISIBLE);
                layoutStep2.setVisibility(View.GONE);
                layoutStep3.setVisibility(View.GONE);
                tvStep1.setBackgroundColor(getResources().getColor(R.color.white));
                tvStep2.setBackgroundColor(getResources().getColor(R.color.gray2));
                tvStep3.setBackgroundColor(getResources().getColor(R.color.gray2));
                break;
            case "2":
                layoutStep1.setVisibility(View.GONE);
                layoutStep2.setVisibility(View.VISIBLE);
                layoutStep3.setVisibility(View.GONE);
                tvStep1.setBackgroundColor(getResources().getColor(R.color.gray2));
                tvStep2.setBackgroundColor(getResources().getColor(R.color.gray2));
                tvStep3.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case "3":
                layoutStep1.setVisibility(View.GONE);
                layoutStep2.setVisibility(View.GONE);
                layoutStep3.setVisibility(View.VISIBLE);
                tvStep1.setBackgroundColor(getResources().getColor(R.color.gray2));
                tvStep2.setBackgroundColor(getResources().getColor(R.color.white));
                tvStep3.setBackgroundColor(getResources().getColor(R.color.gray2));
                break;
        }
    }

    /**
     * Validates one panel, chosen by next, and either shows the first failing message or performs
     * that panel's action. Case "1" moves to layoutStep3, case "3" registers, and case "2" uploads
     * the remaining documents. Fields outside the chosen case are still read but not used.
     */
    public void validAll(String next) {
        Services.closeKeyboard(DriverRegActivity2.this, btnUploadDoc);
        String username = edtUsername.getText().toString().trim();
        String email = edtEmail.getText().toString().trim();
        String mobile = edtMobile.getText().toString().trim();
        String pass = edtPassword.getText().toString().trim();
        String confPass = edtConfPassword.getText().toString().trim();
        String vehicleNo = edtVehicleNo.getText().toString().trim();
        String vehicleBrand = edtVehicleBrand.getText().toString().trim();
        String brandModel = edtBrandModel.getText().toString().trim();
        String refer = edtRefer.getText().toString().trim();
        // When neither radio button is checked, gender defaults to "Male".
        String gender = rbFemale.isChecked() ? "Female" : "Male";
        String driverPhotoPath = "", identityFrontPath = "", identityBackPath = "", licenseFrontPath = "", licenseBackPath = "", ownerNIC = edtOwnerNIC.getText().toString().trim(), vehicleImgPath = "", disk = "",
                vehicleCertiPath = "", revenuePath = "",
                insurancePath = "";
        // Step 1 does not need document paths, so they stay "" for it. For steps 2 and 3 these
        // five tags are read directly, which relies on onCreate having set them to "".
        if (next.equals("2") || next.equals("3")) {
            identityFrontPath = tvIdentityFront.getTag().toString().trim();
            identityBackPath = tvIdentityBack.getTag().toString().trim();
            licenseFrontPath = tvLicenseFront.getTag().toString().trim();
            licenseBackPath = tvLicenseBack.getTag().toString().trim();
            driverPhotoPath = tvDriverPhoto.getTag().toString().trim();
        }
        // The vehicle-related tags are read only when their File is set. Until setFile runs, these
        // labels have no tag assigned in this code.
        if (next.equals("3")) {
            if (VehicleImage != null) {
                vehicleImgPath = tvVehicleImage.getTag().toString().trim();
            }
            if (VehicleCerti != null) {
                vehicleCertiPath = tvVehicleCerti.getTag().toString().trim();
            }
            if (RevenueLicence != null) {
                revenuePath = tvRevenueLicence.getTag().toString().trim();
            }
            if (OperatorDisk != null) {
                disk = tvDisk.getTag().toString().trim();
            }
            if (InsuranceCerti != null) {
                insurancePath = tvInsuranceCerti.getTag().toString().trim();
            }
        }
        // Always read, even for step 1. spSeats already has its 1–30 adapter from getVehicleList,
        // so a selected item exists.
        String NoOfSeats = spSeats.getSelectedItem().toString();
        // The checkbox maps to "1" or "0" for Hiring_Insurance.
        String Hiring_Insurance = cbHire.isChecked() ? "1" : "0";
        switch (next) {
            case "1":
                // The else-if chain reports only the first problem found, in this order: username,
                // email present, email format, mobile, password, confirmation, vehicle number,
                // brand, model.
                if (username.equals("")) {
                    Toast.makeText(DriverRegActivity2.this, "Please provide username", Toast.LENGTH_LONG).show();
                } else if (email.equals("")) {
                    Toast.makeText(DriverRegActivity2.this, "Please provide email", Toast.LENGTH_LONG).show();
                } else if (!email.matches(email_val)) {
                    Toast.makeText(DriverRegActivity2.this, "Please provide valid email", Toast.LENGTH_LONG).show();
                } else if (mobile.equals("")) {
                    Toast.makeText(DriverRegActivity2.this, "Please provide mobile number", Toast.LENGTH_LONG).show();
                } else if (pass.equals("")) {
                    Toast.makeText(DriverRegActivity2.this, "Please provide password", Toast.LENGTH_LONG).show();
                } else if (!pass.equals(confPass)) {
                    Toast.makeText(DriverRegActivity2.this, "Password and Confirm password must be same", Toast.LENGTH_LONG).show();
                } else if (vehicleNo.equals("")) {
                    Toast.makeText(DriverRegActivity2.this, "Please provide vehicle registration number", Toast.LENGTH_LONG).show();
                } else if (vehicleBrand.equals("")) {
                    Toast.makeText(DriverRegActivity2.this, "Please provide vehicle brand name", Toast.LENGTH_LONG).show();
                } else if (brandModel.equals("")) {
                    Toast.makeText(DriverRegActivity2.this, "Please provide brand model number", Toast.LENGTH_LONG).show();
                } else {
                    // Passing step 1 makes no request. It moves straight to the vehicle-document
                    // panel, and registration happens there.
                    setSteps("3");
                }
                break;
            case "2":
                // Step 2 passes when both identity sides are present (tag and File), or else when
                // both licence sides are. For example, a front ID and both licence images pass
                // through the second branch, while one side of each fails with the toast below.
                if (!identityFrontPath.equals("") && IdentityFront != null && !identityBackPath.equals("") && IdentityBack != null) {
                    // Only the access key, the User_Id saved by submitRegister and the owner NIC
                    // are sent as text fields with the documents.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Accesskey", Services.Accesskey);
                    params.put("User_Id", User_Id);
                    params.put("Owner_NIC", ownerNIC);
                    HashMap<String, File> fileHashMap = new HashMap<>();
                    // Each identity, licence, bill and objection image is added under its own
                    // server key only when its File is set. Bank book and vehicle documents are
                    // not part of this upload.
                    if (IdentityFront != null) {
                        fileHashMap.put("National_Identity_Card_Front", compressImage(IdentityFront));
                    }
                    if (IdentityBack != null) {
                        fileHashMap.put("National_Identity_Card_Back", compressImage(IdentityBack));
                    }
                    if (LicenseFront != null) {
                        fileHashMap.put("Licence_Front", compressImage(LicenseFront));
                    }
                    if (LicenseBack != null) {
                        fileHashMap.put("Licence_Back", compressImage(LicenseBack));
                    }
                    if (BillingProof != null) {
                        fileHashMap.put("Billing_Proof", compressImage(BillingProof));
                    }
                    if (NoObjLetter != null) {
                        fileHashMap.put("No_Objection_Letter", compressImage(NoObjLetter));
                    }
                    submitDocs(params, fileHashMap);
                } else if (!licenseFrontPath.equals("") && LicenseFront != null && !licenseBackPath.equals("") && LicenseBack != null) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Accesskey", Services.Accesskey);
                    params.put("User_Id", User_Id);
                    params.put("Owner_NIC", ownerNIC);
                    HashMap<String, File> fileHashMap = new HashMap<>();
                    if (IdentityFront != null) {
                        fileHashMap.put("National_Identity_Card_Front", compressImage(IdentityFront));
                    }
                    if (IdentityBack != null) {
                        fileHashMap.put("National_Identity_Card_Back", compressImage(IdentityBack));
                    }
                    if (LicenseFront != null) {
                        fileHashMap.put("Licence_Front", compressImage(LicenseFront));
                    }
                    if (LicenseBack != null) {
                        fileHashMap.put("Licence_Back", compressImage(LicenseBack));
                    }
                    if (BillingProof != null) {
                        fileHashMap.put("Billing_Proof", compressImage(BillingProof));
                    }
                    if (NoObjLetter != null) {
                        fileHashMap.put("No_Objection_Letter", compressImage(NoObjLetter));
                    }
                    submitDocs(params, fileHashMap);
                } else {
                    Toast.makeText(DriverRegActivity2.this, "Please provide License Card OR National Identity Card image", Toast.LENGTH_LONG).show();
                }
                break;
            case "3":
                // Step 3 checks run in this order: vehicle image, certificate, revenue licence,
                // operator disk, insurance, profile photo, vehicle type, seats. Each document
                // check needs both a non-empty tag and a non-null File.
                if (vehicleImgPath.equals("") || VehicleImage == null) {
                    Toast.makeText(DriverRegActivity2.this, "Please provide vehicle image", Toast.LENGTH_LONG).show();
                } else if (vehicleCertiPath.equals("") || VehicleCerti == null) {
                    Toast.makeText(DriverRegActivity2.this, "Please provide vehicle Certificate image", Toast.LENGTH_LONG).show();
                } else if (revenuePath.equals("") || RevenueLicence == null) {
                    Toast.makeText(DriverRegActivity2.this, "Please provide License Disk image", Toast.LENGTH_LONG).show();
                } else if (disk.equals("") || OperatorDisk == null) {
                    Toast.makeText(DriverRegActivity2.this, "Please provide Operator Disk image", Toast.LENGTH_LONG).show();
                } else if (insurancePath.equals("") || InsuranceCerti == null) {
                    Toast.makeText(DriverRegActivity2.this, "Please provide Insurance Certificate image", Toast.LENGTH_LONG).show();
                } else if (driverPhotoPath.equals("") || DriverPhoto == null) {
                    Toast.makeText(DriverRegActivity2.this, "Please provide your profile image", Toast.LENGTH_LONG).show();
                } else if (Vehicle_Id.equals("") || Vehicle_Id.equals("0")) {
                    Toast.makeText(DriverRegActivity2.this, "Please provide your vehicle type", Toast.LENGTH_LONG).show();
                } else if (NoOfSeats.equals("") || NoOfSeats.equals("0")) {
                    Toast.makeText(DriverRegActivity2.this, "Please provide your vehicle seats", Toast.LENGTH_LONG).show();
                } else {
                    // The terms checkbox is checked last, so its toast appears only after every
                    // other field has passed.
                    if (cbTerms.isChecked()) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("Accesskey", Services.Accesskey);
                        params.put("Email_Id", email);
                        params.put("Password", pass);
                        params.put("Mobile_No", mobile);
                        params.put("Category", "Driver");
                        params.put("Gender", gender);
                        params.put("User_Name", username);
                        // The device id, device name and push token are gathered at submit time,
                        // not when the activity starts.
                        params.put("Device_Id", Services.getDeviceId(DriverRegActivity2.this));
                        params.put("Device_Name", Services.getDeviceName());
                        // generateFireBase returns "" if getting the token throws.
                        params.put("Token", generateFireBase());
                        // These are "" when no location fix has arrived yet, for example when
                        // permission was denied or the client has not connected.
                        params.put("Latitude", Latitude);
                        params.put("Longitude", Longitude);
                        params.put("Referred_By", refer);
                        params.put("Owner_NIC", ownerNIC);
                        params.put("Vehicle_Id", Vehicle_Id);
                        params.put("Vehicle_Reg_Number", vehicleNo);
                        params.put("Seats", NoOfSeats);
                        params.put("Vehicle_Brand", vehicleBrand);
                        params.put("Brand_Model", brandModel);
                        params.put("Hiring_Insurance", Hiring_Insurance);
                        // Every document the user has set so far is attached, including ones that
                        // belong to step 2. Files that are still null are left out of the map, not
                        // sent empty.
                        HashMap<String, File> fileHashMap = new HashMap<>();
                        if (DriverPhoto != null) {
                            fileHashMap.put("Profile_Image", compressImage(DriverPhoto));
                        }
                        if (VehicleImage != null) {
                            fileHashMap.put("Car_Image", compressImage(VehicleImage));
                        }
                        if (IdentityFront != null) {
                            fileHashMap.put("National_Identity_Card_Front", compressImage(IdentityFront));
                        }
                        if (IdentityBack != null) {
                            fileHashMap.put("National_Identity_Card_Back", compressImage(IdentityBack));
                        }
                        if (LicenseFront != null) {
                            fileHashMap.put("Licence_Front", compressImage(LicenseFront));
                        }
                        if (LicenseBack != null) {
                            fileHashMap.put("Licence_Back", compressImage(LicenseBack));
                        }
                        if (VehicleCerti != null) {
                            fileHashMap.put("Vehicle_Registration_Certificate", compressImage(VehicleCerti));
                        }
                        if (RevenueLicence != null) {
                            fileHashMap.put("Revenue_Licence", compressImage(RevenueLicence));
                        }
                        if (OperatorDisk != null) {
                            fileHashMap.put("Operator_Disk", compressImage(OperatorDisk));
                        }
                        if (InsuranceCerti != null) {
                            fileHashMap.put("Insurance_Certificate", compressImage(InsuranceCerti));
                        }
                        if (BillingProof != null) {
                            fileHashMap.put("Billing_Proof", compressImage(BillingProof));
                        }
                        if (NoObjLetter != null) {
                            fileHashMap.put("No_Objection_Letter", compressImage(NoObjLetter));
                        }
                        if (BankBookCopy != null) {
                            fileHashMap.put("Bank_Book_Copy", compressImage(BankBookCopy));
                        }
                        // The account is created here. The User_Id returned by this call is what
                        // step 2 later sends with its documents.
                        submitRegister(params, fileHashMap);
                    } else {
                        Toast.makeText(DriverRegActivity2.this, "Please accept our terms and conditions", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * Loads the image from the file's path, and downsamples and scales it so it fits within
     * 1024×1024 while keeping its proportions. It then applies the EXIF rotation and writes the
     * result as JPEG over the same path. It returns a File for that path.
     */
    public File compressImage1(File file) {
        String filePath = file.getAbsolutePath();
        // The absolute path goes through the context overload of getRealPathFromURI, which falls
        // back to the path itself when the resolver returns no cursor.
        String finalPath = getRealPathFromURI(this, filePath);
        Bitmap bm = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decode call fills outWidth and outHeight without
        // allocating pixels. Those sizes drive both the target size and the sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(finalPath, options);
        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;
        Log.e("actual height_width", "" + actualHeight + ":" + actualWidth);
        float maxHeight = 1024.0f;
        float maxWidth = 1024.0f;
        // Both operands are ints, so the ratio is a whole number before it is stored as a float.
        // For example, 2000×1000 gives 2 and 1000×3000 gives 0.
        float imgRatio = actualWidth / actualHeight;

        // Only images larger than 1024 on some side are resized. For 2000×1000 (ratio 2), the
        // height becomes 1024/2000×1000 = 512 and the width 1024. For 1000×3000 (ratio 0), the
        // width becomes 1024/3000×1000 = 341 and the height 1024.
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            if (imgRatio < 1) {
                actualWidth = (int) ((maxHeight / actualHeight) * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > 1) {
                actualHeight = (int) ((maxWidth / actualWidth) * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;
            }
        }
        // The sample size is computed from the original bounds still held in options, before the
        // real decode overwrites them.
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // Gives the decoder a 16 KB scratch buffer for this decode.
        options.inTempStorage = new byte[16 * 1024];
        try {
            // If memory runs out, the error is logged and bm stays null.
            bm = BitmapFactory.decodeFile(finalPath, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }
        Bitmap scaledBitmap = null;
        try {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }
        // After the full decode, outWidth and outHeight describe the downsampled bitmap. These
        // ratios therefore only cover the remaining gap to the target size; for example, a
        // 1000-pixel-wide decode and a 512 target give 0.512.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;
        Matrix scaleMatrix = new Matrix();
        // Scaling about the centre, and drawing the bitmap centred on the same point, makes the
        // scaled image fill the target canvas exactly.
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bm, middleX - bm.getWidth() / 2, middleY - bm.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        try {
            // Reads the EXIF orientation tag (0 when absent). The standard values 6, 3 and 8 are
            // turned into 90°, 180° and 270° rotations, and any other value leaves the matrix as
            // identity.
            ExifInterface exif = new ExifInterface(finalPath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            if (orientation == 6) {
                matrix.postRotate(90);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == 3) {
                matrix.postRotate(180);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == 8) {
                matrix.postRotate(270);
                Log.d("EXIF", "Exif: " + orientation);
            }
            // A new bitmap is always created, even when the matrix is identity. A rotation of 90°
            // or 270° swaps the output width and height.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream out = null;
        try {
            // Writes over the source file at JPEG quality 100, so the file at the original path is
            // replaced by the scaled version.
            out = new FileOutputStream(filePath);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        File file1 = new File(filePath);

        return file1;
    }

    /**
     * Picks the BitmapFactory downsampling factor. It starts from the smaller of the rounded
     * height and width ratios, then increases it until the pixel count is at most twice the
     * requested area. For example, 4000×3000 into 1024×768 gives ratios of 4 and 4; 12,000,000/16
     * = 750,000 is under the cap of 1,572,864, so it returns 4.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Images already within the requested size keep a factor of 1, but the loop below can
        // still raise it.
        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        final float totalPixels = width * height;
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;
        // Dividing by inSampleSize squared estimates the pixel count after decoding. The loop
        // raises the factor one step at a time until that estimate falls to the cap or below.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }
        return inSampleSize;
    }

    /**
     * Treats the string as a Uri and looks up its DATA column. When the resolver gives no cursor,
     * it returns the path part of the parsed string, which for a plain filesystem path is that
     * path.
     */
    private String getRealPathFromURI(Context context, String imgPath) {
        Uri uri = Uri.parse(imgPath);
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            return cursor.getString(idx);
        }
    }

    /**
     * Initializes FirebaseApp with the application context and reads the instance-id token from
     * that instance. Any exception is logged and the method returns "".
     */
    public String generateFireBase() {
        String refreshedToken = "";
        try {
            refreshedToken = FirebaseInstanceId.getInstance(FirebaseApp.initializeApp(getApplicationContext())).getToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return refreshedToken;
    }

    /**
     * Fills spSeats with "1" to "30" at once, then fetches vehicle types from VEHICLE_LIST and
     * binds them to spVehicle when the response arrives.
     */
    public void getVehicleList() {
        ArrayList<String> banner_list1 = new ArrayList<>();
        for (int i = 1; i <= 30; i++) {
            banner_list1.add(String.valueOf(i));
        }
        ArrayAdapter adp1 = new ArrayAdapter<>(DriverRegActivity2.this, R.layout.sp_item, banner_list1);
        spSeats.setAdapter(adp1);
        final HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        // Home_Name is sent as an empty string together with the access key.
        params.put("Home_Name", "");
        new AsyncTaskImage(DriverRegActivity2.this, Services.VEHICLE_LIST, params, true, new AsyncTaskImage.MultiPartRequest() {

            // The response must contain a "Vehicles" array whose entries have Vehicle_Id and
            // Vehicle_Name. Any parse failure is only logged, which leaves spVehicle without an
            // adapter and Vehicle_Id at "0".
            @Override
            public void myResponseMethod(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("Vehicles");
                    ArrayList<String> banner_list = new ArrayList<>();
                    final ArrayList<String> fee_list = new ArrayList<>();
                    // fee_list and banner_list are parallel lists. Index 0 pairs the placeholder
                    // label with id "0", and each later index pairs a vehicle name with its id, so
                    // a spinner position maps directly to an id.
                    fee_list.add("0");
                    banner_list.add(getString(R.string.sel_veh));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj_img = jsonArray.getJSONObject(i);
                        String Veh_Id = obj_img.getString("Vehicle_Id");
                        String Veh_Name = obj_img.getString("Vehicle_Name");
                        fee_list.add(Veh_Id);
                        banner_list.add(Veh_Name);
                    }
                    // Each reload resets the chosen type to the placeholder id, so an old
                    // selection cannot outlive a new list.
                    Vehicle_Id = "0";
                    ArrayAdapter adp = new ArrayAdapter<>(DriverRegActivity2.this, R.layout.sp_item, banner_list);
                    spVehicle.setAdapter(adp);
                    spVehicle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // The selected position is looked up in fee_list. Choosing the
                            // placeholder stores "0", which step 3 validation rejects.
                            Vehicle_Id = fee_list.get(i);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Called once the client connects. It requests balanced-accuracy updates every second, but
     * only when fine location is granted; onLocationChanged stops them after the first fix.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Stores the first fix as strings and then removes this listener. Later movement is not
     * tracked, and Latitude and Longitude keep that first value.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Only the provider label on this Location object is changed. The coordinates copied below
        // are not affected.
        location.setProvider("gps");
        Latitude = String.valueOf(location.getLatitude());
        Longitude = String.valueOf(location.getLongitude());
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    /**
     * Creates a location-only client with this activity as its connection callback and starts
     * connecting. gps() runs straight away, without waiting for onConnected.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(DriverRegActivity2.this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
        gps();
    }

    /**
     * Hands the client and this listener to Services.releaseLocation before the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        Services.releaseLocation(mGoogleApiClient, this);
        super.onDestroy();
    }

    /**
     * Checks only the GPS provider. When it is off, or when the check throws, enableLoc asks the
     * user to turn location on.
     */
    public void gps() {
        boolean gps_enabled = false;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!gps_enabled) {
            enableLoc();
        }
    }

    /**
     * Builds a high-accuracy settings request and checks it through the client. When the platform
     * reports RESOLUTION_REQUIRED, it shows the system dialog whose answer returns with
     * REQUEST_LOCATION. Any other status is ignored.
     */
    private void enableLoc() {
        if (mGoogleApiClient != null) {
            // For GoogleApiClient, calling connect while the client is already connected or
            // connecting has no effect, so the call from buildGoogleApiClient is not duplicated.
            mGoogleApiClient.connect();
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5 * 1000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            // setAlwaysShow(true) asks the settings dialog to appear even if the user has declined
            // it before.
            builder.setAlwaysShow(true);
            final PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(@NonNull LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    switch (status.getStatusCode()) {
                        case CommonStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                status.startResolutionForResult(DriverRegActivity2.this, REQUEST_LOCATION);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Posts the registration text fields and files to REGISTER_DRIVER. Status "1" saves the
     * returned User_Id and shows layoutStep2; any other status resets User_Id to "0" and stays on
     * the current panel. The server's Message is shown either way.
     */
    public void submitRegister(HashMap<String, String> params,
                               HashMap<String, File> fileHashMap) {
        new AsyncTaskImage(DriverRegActivity2.this, Services.REGISTER_DRIVER, fileHashMap, params, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String Status = jsonObject.getString("Status");
                    String message = jsonObject.getString("Message");
                    Toast.makeText(DriverRegActivity2.this, message, Toast.LENGTH_LONG).show();
                    if (Status.equals("1")) {
                        User_Id = jsonObject.getString("User_Id");
                        // Registration has to succeed before the document panel appears, and that
                        // ordering is what gives submitDocs a real User_Id.
                        setSteps("2");
                    } else {
                        User_Id = "0";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts the documents to REGISTER_DRIVER_UPDATE. On Status "1" it opens the OTP dialog with
     * the OTP and mobile number taken from the response.
     */
    private void submitDocs(HashMap<String, String> params,
                            HashMap<String, File> fileHashMap) {
        new AsyncTaskImage(DriverRegActivity2.this, Services.REGISTER_DRIVER_UPDATE, fileHashMap, params, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String Status = jsonObject.getString("Status");
                    String message = jsonObject.getString("Message");
                    Toast.makeText(DriverRegActivity2.this, message, Toast.LENGTH_LONG).show();
                    if (Status.equals("1")) {
                        String Otp = jsonObject.getString("OTP_Number");
                        String Mobile_No = jsonObject.getString("Mobile_No");
                        showOTPPopup(User_Id, Otp, Mobile_No);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a non-cancelable OTP dialog. Verify compares the typed code with the OTP passed in,
     * and on a match calls updateStatus. Resend asks the server for a new code and replaces this
     * dialog with a new one.
     */
    private void showOTPPopup(String User_Id, String Otp,
                              String Mobile_No) {
        LayoutInflater layoutInflaterAndroid = (LayoutInflater) DriverRegActivity2.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = layoutInflaterAndroid.inflate(R.layout.popup_otp, null);
        final Dialog dialog = new Dialog(DriverRegActivity2.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With cancel disabled, the dialog can only be closed by a successful verify or by resend
        // replacing it.
        dialog.setCancelable(false);
        dialog.setContentView(dialogView);
        final TextView tvResend = dialogView.findViewById(R.id.tvResend);
        Button btnVerify = dialogView.findViewById(R.id.btnVerify);
        final EditText edtOTP = dialogView.findViewById(R.id.edtOTP);
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String otp = edtOTP.getText().toString().trim();
                // The typed code is trimmed and compared locally against the value the server
                // returned. No request is made until it matches.
                if (!otp.equals(Otp)) {
                    Toast.makeText(DriverRegActivity2.this, "OTP Entered is incorrect. Pls check again & re-enter. Tks", Toast.LENGTH_LONG).show();
                } else {
                    updateStatus(dialog, User_Id, Mobile_No);
                }
            }
        });
        tvResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resendOtp(Mobile_No, dialog, User_Id);
            }
        });
        dialog.show();
    }

    /**
     * Requests a new OTP for the mobile number. On Status "1" the current dialog is closed and a
     * new one opens holding the new code, so the old code no longer passes verify.
     */
    public void resendOtp(String Mobile_No, final Dialog dialog, String User_Id) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Mobile_No", Mobile_No);
        new AsyncTaskImage(this, Services.RESEND_OTP, params, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String Status = jsonObject.getString("Status");
                    String message = jsonObject.getString("Message");
                    Toast.makeText(DriverRegActivity2.this, message, Toast.LENGTH_LONG).show();
                    if (Status.equals("1")) {
                        String Otp = jsonObject.getString("OTP_Number");
                        dialog.dismiss();
                        dialog.cancel();
                        showOTPPopup(User_Id, Otp, Mobile_No);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Tells UPDATE_VERIFY_STATUS that the user and number are verified. On Status "1" it closes
     * the dialog and leaves the activity through onBackPressed; otherwise the dialog stays open
     * with the server message shown.
     */
    public void updateStatus(final Dialog dialog, String User_Id, String Mobile_No) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", User_Id);
        params.put("Mobile_No", Mobile_No);
        new AsyncTaskImage(this, Services.UPDATE_VERIFY_STATUS, params, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String Status = jsonObject.getString("Status");
                    String message = jsonObject.getString("Message");
                    Toast.makeText(DriverRegActivity2.this, message, Toast.LENGTH_LONG).show();
                    if (Status.equals("1")) {
                        dialog.dismiss();
                        dialog.cancel();
                        onBackPressed();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Files are sent as picked; no extra compression happens here.
    public File compressImage(File file) {
        return file;
    }
}
