/*
 * Opens a near-by advert the way its notification does, through SplashActivity with Type Near_By
 * and the advert id. It then checks the advert's texts, its call, link and mail actions, its
 * image, map and navigation screens, and the way home. Setup stores user 52 under this device's
 * id, logs in as a driver, grants location and call permissions and gives the GPS provider a fixed
 * last known location. Tests wait on AppHost until the advert has loaded or the app went to
 * DriverMainActivity.
 */
package com.ixbera.app;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.ixbera.app.Helpers.SharedPrefs;
import com.ixbera.app.NetworkCall.Services;
import com.ixbera.host.AppHost;
import com.ixbera.server.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 36: a near-by advert reached from its notification, its actions, and the image and map views. */
@RunWith(RobolectricTestRunner.class)
public class NearByTest {

    private StandInServer server;
    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = StandInServer.launch();
        // The row holds the id Services.getDeviceId reports for this app, tying user 52 to this
        // device.
        server.insert("users", new JSONObject().put("Id", "52").put("Device_Id", Services.getDeviceId(app)));
        SharedPrefs prefs = new SharedPrefs(app);
        prefs.setLang("en");
        prefs.setUserId("52");
        prefs.setUserType("Driver");
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CALL_PHONE);
        // A fixed position on an enabled GPS provider, returned to any screen that asks that
        // provider for its last known location.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(6.9271);
        here.setLongitude(79.8612);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private NearByActivity openFromNotification(String adId) throws Exception {
        host.launch(SplashActivity.class, new Intent(app, SplashActivity.class).putExtra("Type", "Near_By").putExtra("Id", adId));
        // until the settings and advert fetches have answered: the advert is shown or the app went home
        host.waitFor(() -> host.current() instanceof DriverMainActivity
                || host.current() instanceof NearByActivity && ((NearByActivity) host.current()).ivAd.hasOnClickListeners());
        // Null when the wait ended on DriverMainActivity; the missing-advert test ignores the
        // result.
        return host.current() instanceof NearByActivity ? (NearByActivity) host.current() : null;
    }

    /**
     * Clicks the view and peeks at the started-activity intent Robolectric recorded, leaving it in
     * place; null if nothing was started.
     */
    private Intent clicked(View view) {
        view.performClick();
        return shadowOf(app).peekNextStartedActivity();
    }

    private String title() {
        return ((TextView) host.current().findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void advertFromNotificationWithItsActionsImageAndMaps() throws Exception {
        // The id comes from the server's first ads row, since this test inserts none.
        String id = server.rows("ads").get(0).getString("Id");

        NearByActivity ad = openFromNotification(id);
        assertEquals("Sea Breeze Cafe", ad.tvAdName.getText().toString());
        assertEquals("Ten percent off for drivers", ad.tvAdDesc.getText().toString());

        // The phone action carries a tel: URI, and the link action carries the advert's URL as
        // data.
        assertEquals("tel:0775556677", clicked(ad.tvAdTel2).getData().toString());
        assertEquals("http://seabreeze.lk/menu", clicked(ad.tvAdLink).getData().toString());
        // The mail action is a chooser whose wrapped intent in EXTRA_INTENT holds the address in
        // EXTRA_EMAIL and a mailto: data URI.
        Intent mail = clicked(ad.tvAdEmail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"hello@seabreeze.lk"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("mailto:hello@seabreeze.lk", mail.getDataString());
        host.settle(200);

        ad.ivAd.performClick();
        host.settle(1000);
        // The image screen gets the full URL, the advert image folder plus the file name, and
        // shows its zoom layout.
        assertEquals(Services.AD_IMAGES + "cafe.png", host.current().getIntent().getStringExtra("Url"));
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.lZoom).getVisibility());
        host.current().findViewById(R.id.ivClose).performClick();
        host.settle(500);

        // The map and navigation screens are told apart by their titles; the navigation one must
        // be an ImageShowActivity with its map layout visible.
        ad.findViewById(R.id.btnMap).performClick();
        host.settle(1000);
        assertEquals("Map", title());
        host.current().findViewById(R.id.ivBack).performClick();
        host.settle(500);

        ad.findViewById(R.id.btnNavigation).performClick();
        host.settle(1000);
        assertEquals("Navigation", title());
        ImageShowActivity map = (ImageShowActivity) host.current();
        assertEquals(View.VISIBLE, map.findViewById(R.id.lMap).getVisibility());
        map.onBackPressed();
        host.settle(500);

        // Home on the advert must lead to the driver's main screen.
        ad.findViewById(R.id.btnHome).performClick();
        host.settle(1500);
        assertTrue(host.current() instanceof DriverMainActivity);
    }

    @Test
    public void advertNoLongerStoredGoesHome() throws Exception {
        // Id 999 is not a stored advert, so the app must show the no-longer-available toast and go
        // to DriverMainActivity.
        openFromNotification("999");
        assertTrue(ShadowToast.showedToast("This advert is no longer available"));
        assertTrue(host.current() instanceof DriverMainActivity);
    }
}
