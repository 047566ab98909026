/*
 * Drives PoiService under Robolectric as a host app does. Each test starts the service with an
 * intent of secret, unique id and action, then steps the main looper until an expected state
 * appears. It plays iBeacon advertisements into the registered scan callback and checks the
 * broadcasts that one receiver collects and what BeaconBackend kept. setUp clears PoiService's
 * static configuration and secret before every test, so nothing carries over inside the JVM.
 * HostAppExample also uses the static helpers scanRecord, connectWifi and setLastFix.
 */
package com.brinotec.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import com.brinotec.beacon.objects.BeaconResponse;
import com.brinotec.beacon.objects.Pois;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import backend.BeaconBackend;

/** Each use of the SDK, run as a host app runs it, against the stand-in backend in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PoiServiceTest {
    /**
     * Written in lowercase; the ACTION_DETECT POI is expected to carry it in uppercase.
     */
    static final String SHOES = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    /**
     * Written in uppercase; scanRecord strips the dashes and parses hex in either case.
     */
    static final String HALL = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";

    private BeaconBackend backend;
    private Context context;
    private BluetoothAdapter adapter;
    /**
     * Holds every ACTION_DETECT and ACTION_DATA_RECEIVED broadcast in arrival order;
     * received(action) picks one kind out of it.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The backend is shared by the whole JVM, so what it stores outlives each test; each test
        // uses its own unique id to keep the records apart.
        backend = BeaconBackend.start();
        // The configuration and secret are static: start every test as a fresh process would.
        for (String name : new String[] {"clientConfig", "secret"}) {
            Field field = PoiService.class.getDeclaredField(name);
            field.setAccessible(true);
            // For a static field the instance argument is ignored, so null is passed for it.
            field.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        IntentFilter filter = new IntentFilter(PoiService.ACTION_DETECT);
        filter.addAction(PoiService.ACTION_DATA_RECEIVED);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** An iBeacon advertisement as a device hears it: flags, then the iBeacon structure. */
    static byte[] scanRecord(String uuid, int major, int minor) {
        // Builds a flags structure 02 01 06 and then the 26-byte iBeacon structure that IBeacon
        // parses, ending in measured power C5. Major and minor must lie in 0..65535 so each takes
        // exactly four hex digits: major 40000 gives 9C40 and minor 65535 gives FFFF, 30 bytes in
        // all.
        String hex = "0201061AFF4C000215" + uuid.replace("-", "") + String.format("%04X%04XC5", major, minor);
        byte[] record = new byte[hex.length() / 2];
        for (int i = 0; i < record.length; i++) {
            // Each pair of hex digits becomes one byte; values above 127 wrap in the cast, so FF
            // becomes -1.
            record[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return record;
    }

    /**
     * The action is one of PoiService's int constants; the tests also pass 0 to get a refusal.
     */
    static Intent intent(String secret, String uniqueId, int action) {
        return new Intent().putExtra(PoiService.SECRET_KEY, secret)
                .putExtra(PoiService.UNIQUE_ID_KEY, uniqueId).putExtra(PoiService.ACTION_KEY, action);
    }

    private ServiceController<PoiService> start(Intent intent) {
        // create runs onCreate; startCommand then delivers the intent with flags 0 and start id 1.
        return Robolectric.buildService(PoiService.class, intent).create().startCommand(0, 1);
    }

    /** Idles the main looper, where Retrofit's callbacks and the broadcasts arrive, until done. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds, plus the time the looper takes; the final
        // assert fails the test if the state never arrives.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean scanning() {
        // The service is scanning while it holds a scan callback on the shadow adapter.
        return !shadowOf(adapter).getLeScanCallbacks().isEmpty();
    }

    private List<Intent> received(String action) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : received) {
            // The receiver's filter only lets in intents that carry an action, so getAction is
            // never null here.
            if (intent.getAction().equals(action)) {
                intents.add(intent);
            }
        }
        return intents;
    }

    private void play(String uuid, int major, int minor, int rssi) {
        // The device argument is null and the record comes from scanRecord.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(null, rssi, scanRecord(uuid, major, minor));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void scansUploadsAndBroadcastsTheCampaign() throws Exception {
        // Bluetooth must be enabled before the start, or the service does not scan.
        shadowOf(adapter).setEnabled(true);
        connectWifi(context, "Mall", "192.168.1.23");
        // Two fixes: the network one, with the smaller accuracy value, is the one sent.
        LocationManager locations = context.getSystemService(LocationManager.class);
        setLastFix(locations, LocationManager.GPS_PROVIDER, 41.0, 29.0, 50f);
        setLastFix(locations, LocationManager.NETWORK_PROVIDER, 41.5, 29.5, 12f);

        // demo-secret is a registered secret, so the service gets a configuration and starts to
        // scan.
        start(intent("demo-secret", "u-scan", PoiService.START_SERVICE));
        waitFor(this::scanning);
        // Only one POI is expected back, major 40000, so the configuration's filter drops the
        // sighting with major 40001.
        play(SHOES, 40000, 65535, -63);
        play(SHOES, 40001, 65535, -60);
        // A record with only a flags structure holds no iBeacon: fromScanData steps past the 3
        // bytes and returns null, and the service must just ignore it.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(null, -50, new byte[] {2, 1, 6});
        waitFor(() -> !received(PoiService.ACTION_DATA_RECEIVED).isEmpty());

        List<Intent> detected = received(PoiService.ACTION_DETECT);
        // The interval's sightings arrive as one ACTION_DETECT that holds a single POI.
        assertEquals(1, detected.size());
        List<Pois> pois = (List<Pois>) detected.get(0).getSerializableExtra(PoiService.POIS);
        assertEquals(1, pois.size());
        assertEquals(SHOES.toUpperCase(), pois.get(0).getServiceUUID());
        assertEquals(40000, pois.get(0).getMajorId());
        assertEquals(65535, pois.get(0).getMinorId());
        // The RSSI is the one first played for this beacon, -63.
        assertEquals(-63, pois.get(0).getScanResult().get(0).getRssi());

        BeaconResponse campaign = (BeaconResponse) received(PoiService.ACTION_DATA_RECEIVED).get(0)
                .getSerializableExtra(PoiService.CAMPAIGN_DATA);
        // The backend answers with the campaign that matches UUID, major 40000 and minor 65535.
        assertEquals("Welcome", campaign.getTitle());
        assertEquals("https://shop.example/shoes", campaign.getUrl());
        // The backend keeps lat, lon and pois of the device's last upload as JSON text.
        JsonObject device = JsonParser.parseString(backend.device("u-scan")).getAsJsonObject();
        // These are the network fix's coordinates, because its accuracy value of 12 is below the
        // GPS value of 50.
        assertEquals(41.5, device.get("lat").getAsDouble(), 0);
        assertEquals(29.5, device.get("lon").getAsDouble(), 0);
        assertEquals(1, device.getAsJsonArray("pois").size());

        // Where the user is now is what the backend last kept for the uid.
        assertEquals(backend.device("u-scan"), PoiService.getCurrentLocation("u-scan"));
        // A uid the backend never saw gives null.
        assertNull(PoiService.getCurrentLocation("nobody"));
    }

    @Test
    public void uploadsEachBatchWhenUploadsQueueUp() throws Exception {
        // Uploads slower than the interval: the second batch is taken before the first is sent.
        List<Runnable> uploads = new CopyOnWriteArrayList<>();
        // Every AsyncTask the service starts is held in uploads instead of run, so the test
        // decides when each upload is sent.
        ShadowPausedAsyncTask.overrideExecutor(uploads::add);
        shadowOf(adapter).setEnabled(true);
        ServiceController<PoiService> controller = start(intent("demo-secret", "u-slow", PoiService.START_SERVICE));
        waitFor(this::scanning);
        play(SHOES, 40000, 65535, -63);
        // The first batch, holding the SHOES sighting, is queued but not sent.
        waitFor(() -> uploads.size() == 1);
        play(HALL, 1, 7, -70);
        // A second batch is taken while the first is still unsent.
        waitFor(() -> uploads.size() == 2);
        // Runs both uploads in queue order, so the HALL batch reaches the backend last.
        uploads.forEach(Runnable::run);
        waitFor(() -> received(PoiService.ACTION_DATA_RECEIVED).size() == 1);
        // The backend keeps only the last upload; its first POI has minor 7, so the second batch
        // went out with HALL's sighting.
        assertEquals(7, JsonParser.parseString(backend.device("u-slow")).getAsJsonObject().getAsJsonArray("pois")
                .get(0).getAsJsonObject().get("minorId").getAsInt());
        controller.destroy();
    }

    /**
     * Marks the Wi-Fi network connected and gives the connection an SSID and IP for the service to
     * read; a numeric IP string is parsed without a name lookup.
     */
    static void connectWifi(Context context, String ssid, String ip) throws Exception {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf(wifi).setInetAddress(InetAddress.getByName(ip));
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
    }

    /**
     * Enables the provider and stores the fix as its last known location; the accuracy is what the
     * service compares between providers.
     */
    static void setLastFix(LocationManager locations, String provider, double lat, double lon, float accuracy) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        shadowOf(locations).setProviderEnabled(provider, true);
        shadowOf(locations).setLastKnownLocation(provider, fix);
    }

    @Test
    public void followsBluetoothAndStopsOnDestroy() throws Exception {
        // Bluetooth is left off, so the service is expected to log a line starting with "Can not
        // scan" and hold no callback.
        ServiceController<PoiService> controller = start(intent("demo-secret", "u-bt", PoiService.START_SERVICE));
        waitFor(() -> ShadowLog.getLogsForTag(PoiService.TAG).stream()
                .anyMatch(log -> log.msg.startsWith("Can not scan")));
        assertFalse(scanning());
        // Turning the adapter on and off must register and drop the scan callback each time.
        shadowOf(adapter).setEnabled(true);
        waitFor(this::scanning);
        shadowOf(adapter).setEnabled(false);
        waitFor(() -> !scanning());
        shadowOf(adapter).setEnabled(true);
        waitFor(this::scanning);
        // A host may start the service again; the timer of the first start must not live on.
        controller.startCommand(0, 2);

        // The callback is kept so a sighting can still be played after destroy, when the adapter
        // no longer lists it.
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        play(HALL, 1, 7, -70);
        controller.destroy();
        assertFalse(scanning());
        // sendList is read straight from the service instance; destroy is expected to leave it
        // empty.
        assertTrue(controller.get().sendList.isEmpty());
        // The timer is stopped too: a late sighting is never broadcast.
        callback.onLeScan(null, -70, scanRecord(HALL, 1, 8));
        // Gives a timer that outlived destroy the time to fire before the looper runs its work.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // Any ACTION_DETECT that did arrive must hold only minor 7, the sighting played before
        // destroy, and never minor 8.
        for (Intent intent : received(PoiService.ACTION_DETECT)) {
            for (Object poi : (List<?>) intent.getSerializableExtra(PoiService.POIS)) {
                assertEquals(7, ((Pois) poi).getMinorId());
            }
        }
    }

    @Test
    public void sendsUserDataAndTokenWithTheSavedSecretAndId() throws Exception {
        // SEND_USER_DATA with a name and an email extra; no advertising id is given.
        Intent user = intent("demo-secret", "u-user", PoiService.SEND_USER_DATA)
                .putExtra(PoiService.NAME, "Ada").putExtra(PoiService.EMAIL, "ada@example.com");
        start(user);
        waitFor(() -> backend.userData("u-user") != null);
        JsonObject kept = backend.userData("u-user");
        // The backend keeps the profile under capitalised keys such as Name and Email.
        assertEquals("Ada", kept.get("Name").getAsString());
        assertEquals("ada@example.com", kept.get("Email").getAsString());
        // The intent had no advertising id, so the service adds one on its own.
        assertNotNull(kept.get("AdvertisingId"));

        // A later start, in a new process, without secret and unique id uses the saved ones.
        setUp();
        // The intent has no secret and no unique id, only the action and the token.
        start(new Intent().putExtra(PoiService.ACTION_KEY, PoiService.SEND_NOTIFICATION_TOKEN)
                .putExtra(PoiService.NOTIFICATION_TOKEN_KEY, "tok-1"));
        // The token is kept under u-user, which shows that the saved unique id was used.
        waitFor(() -> "tok-1".equals(backend.token("u-user")));
    }

    @Test
    public void refusesStartsItCannotServe() throws Exception {
        // Without a secret the start throws.
        assertThrows(IllegalStateException.class,
                () -> start(new Intent().putExtra(PoiService.UNIQUE_ID_KEY, "u1").putExtra(PoiService.ACTION_KEY, PoiService.START_SERVICE)));
        // Action 0 names no action, so the start throws.
        assertThrows(IllegalStateException.class, () -> start(intent("demo-secret", "u1", 0)));
        // A token send without a token extra throws.
        assertThrows(IllegalStateException.class, () -> start(intent("demo-secret", "u1", PoiService.SEND_NOTIFICATION_TOKEN)));
        // A null intent is taken without an exception.
        Robolectric.buildService(PoiService.class).create().get().onStartCommand(null, 0, 1);

        shadowOf(adapter).setEnabled(true);
        // BeaconBackend does not know this secret and returns no configuration, so the service
        // logs the failure and never scans.
        start(intent("stolen-secret", "u1", PoiService.START_SERVICE));
        waitFor(() -> ShadowLog.getLogsForTag(PoiService.TAG).stream()
                .anyMatch(log -> log.msg.equals("Cannot Get the Configuration")));
        assertFalse(scanning());

        // API level 17 has no Bluetooth LE scan: the service stops itself.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR1);
        // At API 17 onCreate alone is enough for the service to stop itself.
        assertTrue(shadowOf(Robolectric.buildService(PoiService.class).create().get()).isStoppedBySelf());
    }
}
