/*
 * Runs the SDK the way a host app does, with the device and the start taken from system
 * properties. A receiver prints each ACTION_DETECT POI and each ACTION_DATA_RECEIVED campaign. The
 * run then turns Bluetooth on and sets Wi-Fi and a location fix when they are given. It starts
 * PoiService with the secret, unique id, token, action and profile fields and steps the main
 * looper for about two seconds, playing the given beacons into the scan callback. Last, it can
 * query getCurrentLocation and then destroys the service.
 */
package com.brinotec.beacon;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;

import com.brinotec.beacon.objects.BeaconResponse;
import com.brinotec.beacon.objects.Pois;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import backend.BeaconBackend;

/**
 * The host app's part, to try the SDK under Robolectric against the stand-in backend: the README
 * gives the command and its properties. Its name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // Sends Log output to stdout, so the service's lines appear between the host and backend
        // lines.
        ShadowLog.stream = System.out;
        // Returns the one backend of this JVM and starts it on the first call.
        BeaconBackend.start();
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PoiService.ACTION_DETECT);
        filter.addAction(PoiService.ACTION_DATA_RECEIVED);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (PoiService.ACTION_DETECT.equals(intent.getAction())) {
                    // Prints only the first sighting of each POI, so each POI is assumed to hold
                    // at least one.
                    for (Pois poi : (List<Pois>) intent.getSerializableExtra(PoiService.POIS)) {
                        System.out.println("host: ACTION_DETECT " + poi.getServiceUUID() + " major " + poi.getMajorId()
                                + " minor " + poi.getMinorId() + " rssi " + poi.getScanResult().get(0).getRssi());
                    }
                } else {
                    // The filter admits two actions, so anything that is not ACTION_DETECT is
                    // ACTION_DATA_RECEIVED.
                    BeaconResponse campaign = (BeaconResponse) intent.getSerializableExtra(PoiService.CAMPAIGN_DATA);
                    System.out.println("host: ACTION_DATA_RECEIVED title " + campaign.getTitle() + ", body "
                            + campaign.getBody() + ", url " + campaign.getUrl());
                }
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        // The device: Bluetooth on, and Wi-Fi and a last fix where the command gives them.
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        // Without an enabled adapter the service logs that it cannot scan and registers no scan
        // callback.
        shadowOf(adapter).setEnabled(true);
        if (System.getProperty("ssid") != null) {
            PoiServiceTest.connectWifi(context, System.getProperty("ssid"), System.getProperty("ip", "192.168.1.2"));
        }
        // When only lat is given, lon defaults to 0; the fix is a GPS one with accuracy 10.
        if (System.getProperty("lat") != null) {
            PoiServiceTest.setLastFix(context.getSystemService(LocationManager.class), LocationManager.GPS_PROVIDER,
                    Double.parseDouble(System.getProperty("lat")), Double.parseDouble(System.getProperty("lon", "0")), 10f);
        }

        // An absent property gives null, so a missing secret, uniqueId or token becomes a null
        // extra; the service may then refuse the start.
        Intent intent = new Intent().putExtra(PoiService.SECRET_KEY, System.getProperty("secret"))
                .putExtra(PoiService.UNIQUE_ID_KEY, System.getProperty("uniqueId"))
                .putExtra(PoiService.NOTIFICATION_TOKEN_KEY, System.getProperty("token"));
        if (System.getProperty("action") != null) {
            // The property names a public static int of PoiService, such as START_SERVICE, and
            // reflection reads its value; an unknown name throws NoSuchFieldException and ends the
            // run.
            intent.putExtra(PoiService.ACTION_KEY, PoiService.class.getField(System.getProperty("action")).getInt(null));
        }
        // Each profile field uses its extra key as the property name, so a property with that
        // exact key fills it.
        for (String field : new String[] {PoiService.NAME, PoiService.SURNAME, PoiService.EMAIL, PoiService.ADDRESS,
                PoiService.TELNUMBER, PoiService.TCKN, PoiService.TWITTER, PoiService.FACEBOOK}) {
            intent.putExtra(field, System.getProperty(field));
        }
        ServiceController<PoiService> controller = Robolectric.buildService(PoiService.class, intent).create();
        try {
            // The tests expect IllegalStateException when the secret is missing, the action is
            // unknown or a token send has no token; catching it lets the run still reach the ticks
            // and destroy.
            controller.startCommand(0, 1);
        } catch (IllegalStateException e) {
            System.out.println("host: the start was refused: " + e.getMessage());
        }

        // A few ticks: the beacons are heard once the scan has started.
        boolean played = false;
        // Steps of 50 ms for about two seconds; each step idles the main looper, so posted
        // callbacks and broadcasts run here.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Beacons are played once, on the first step where the service holds a scan callback;
            // the played flag keeps them from being repeated on later steps.
            if (!played && !shadowOf(adapter).getLeScanCallbacks().isEmpty()) {
                played = true;
                // The property is a comma-separated list of uuid:major:minor:rssi, for example
                // uuid:40000:65535:-63. Any entry without exactly four parts is skipped, and this
                // includes the empty default, which splits into one part.
                for (String beacon : System.getProperty("beacons", "").split(",")) {
                    String[] parts = beacon.split(":");
                    if (parts.length == 4) {
                        shadowOf(adapter).getSingleLeScanCallback().onLeScan(null, Integer.parseInt(parts[3]),
                                PoiServiceTest.scanRecord(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
                    }
                }
            }
        }
        // The tests show this returns the JSON the backend last kept for the uid, or null for an
        // unknown one.
        if (System.getProperty("uid") != null) {
            System.out.println("host: getCurrentLocation(" + System.getProperty("uid") + ") = "
                    + PoiService.getCurrentLocation(System.getProperty("uid")));
        }
        // Destroying the service stops its scan and its timer, as
        // followsBluetoothAndStopsOnDestroy checks.
        controller.destroy();
    }
}
