/*
 * Runs Android background work that scans for Bluetooth LE iBeacons, reports them to a server and
 * sends user data or a push-notification token, depending on the ACTION extra of each start
 * command. onStartCommand first settles the secret and unique id (from the intent or from the
 * "UniqueId" preferences file) and then fetches the client configuration once per process; the
 * static clientConfig supplies the beacon filters, the push interval and the message URL. For
 * scanning, the scan callback filters sightings into sendList under lock, and a Timer-driven
 * PushTask keeps the scan in step with the adapter state. On each tick it broadcasts the list and
 * starts sendData, which takes over the list and posts it with network, location and device
 * details. A server reply with content is re-broadcast as campaign data.
 */
package com.brinotec.beacon;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.text.format.Formatter;
import android.util.Log;

import com.brinotec.beacon.objects.AppId;
import com.brinotec.beacon.objects.BeaconData;
import com.brinotec.beacon.objects.BeaconFilter;
import com.brinotec.beacon.objects.BeaconResponse;
import com.brinotec.beacon.objects.ClientConfig;
import com.brinotec.beacon.objects.NotificationRequest;
import com.brinotec.beacon.objects.Pois;
import com.brinotec.beacon.objects.ScanResult;
import com.brinotec.beacon.radiusnetworks.ibeacon.IBeacon;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * An unbound, started service: all work begins in onStartCommand, and the int ACTION extra picks
 * one of three flows.
 */
public class PoiService extends Service {
    public static final String TAG = "PoiService";
    /**
     * Broadcast action for the list of matched beacons, sent with a POIS extra on every timer tick
     * that finds a non-empty sendList.
     */
    public static final String ACTION_DETECT = "com.brinotec.beacon.DETECT";
    /**
     * Broadcast action for a server reply to a beacon upload, sent with a CAMPAIGN_DATA extra only
     * when that reply has a non-empty body, title or URL.
     */
    public static final String ACTION_DATA_RECEIVED = "com.brinotec.beacon.RECEIVE";
    public static final String CONFIG_URL = "https://api.beacon-service.example:9063/v2";
    public static final String CAMPAIGN_URL = "url";
    public static final String CAMPAIGN_DATA = "CAMPAIGN_DATA";
    public static final String POIS = "POIS";
    /**
     * Int extra that selects the flow: START_SERVICE, SEND_USER_DATA or SEND_NOTIFICATION_TOKEN; a
     * missing extra reads as 0 and makes onStartCommand throw.
     */
    public static final String ACTION_KEY = "ACTION";
    /**
     * Intent extra keys; the unique id and secret read through them are also saved to preferences,
     * so later starts may leave them out.
     */
    public static final String UNIQUE_ID_KEY = "UNIQUE_ID_KEY";
    public static final String SECRET_KEY = "SECRET_KEY";
    public static final String NOTIFICATION_TOKEN_KEY = "NOTIFICATION_TOKEN_KEY";
    public static final int START_SERVICE = 1;
    public static final int SEND_USER_DATA = 2;
    public static final int SEND_NOTIFICATION_TOKEN = 3;
    /**
     * Reported as sdkVersion in each beacon upload, while the platform API level in the field
     * below is sent as osVersion.
     */
    public static final String POI_SDK_VERSION = "1.2";
    private final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * These constants are both the intent extra names read for SEND_USER_DATA and the keys of the
     * user-data map posted to the server.
     */
    public static final String NAME="Name";
    public static final String SURNAME="Surname";
    public static final String EMAIL="Email";
    public static final String TELNUMBER="TelNo";
    public static final String ADDRESS="Address";
    public static final String TCKN="TCKN";
    public static final String TWITTER="Twitter";
    public static final String FACEBOOK="Facebook";
    /**
     * Static, so it outlives the service instance; once set, getSecret returns it without reading
     * preferences again.
     */
    private static String secret;



    String uniqueId;
    Requests service;
    RestAdapter restAdapter;
    /**
     * Static cache: the first successful configuration request fills it, and every later flow in
     * the same process reuses it without fetching again.
     */
    private static ClientConfig clientConfig;
    /**
     * Filled by onStartCommand before the configuration request and read by sendUserData, which
     * may run later from the request's callback.
     */
    HashMap<String, String> userInfo;
    NotificationRequest notificationRequest;
    /**
     * Written by the scan callback and replaced by sendData.onPreExecute; the add and the swap
     * both hold lock so that no sighting is lost between them.
     */
    public List<Pois> sendList=new ArrayList<Pois>();

    private final Object lock=new Object();
    private BluetoothAdapter mBluetoothAdapter;
    private Timer timer;
    /**
     * True only while startLeScan has reported success, so PushTask neither starts a second scan
     * nor stops one that isn't running.
     */
    private boolean scanStarted;

    public PoiService() {
    }

    /**
     * Returning null means clients can start this service but cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service started");
        // The service stops itself when running below API level 18.
        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.e(TAG, "Min sdk should be Jelly bean in order to use BT LE");
            stopSelf();
        }
    }

    /**
     * Ensures a configuration exists, then starts scanning and the push timer. If the
     * configuration is missing, that setup waits for the asynchronous request's success callback;
     * otherwise it runs at once. When the adapter is absent nothing is scheduled. When Bluetooth
     * is off only the timer starts, and PushTask begins scanning on a later tick once Bluetooth is
     * on. The timer fires immediately (delay 0) and then every messaging interval.
     */
    private void getConfigurationAll() {
        if(clientConfig==null) {
            Log.i(TAG, "Getting Configuration");
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(CONFIG_URL)
                    .setErrorHandler(new MyErrorHandler())
                    .build();
            Requests service = restAdapter.create(Requests.class);
            PackageInfo pInfo = null;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String version = pInfo != null ? pInfo.versionName : null;
            // Builds {"appId":"secret$package$version"}; for example secret s1, package a.b and
            // version 2.0 give {"appId":"s1$a.b$2.0"}. A missing version appears as the text null
            // through string concatenation.
            String appIdString = "{\"appId\":\"" + secret + "$" + getApplicationContext().getPackageName() + "$" + version + "\"}";
            AppId appId = new AppId(appIdString);
            service.getClientConfig(appId, new Callback<ClientConfig>() {
                @Override
                public void success(ClientConfig clientConfig, Response response) {
                    Log.i(TAG, "Configuration Gotten Successfully");
                    if (clientConfig != null) {

                        // The callback parameter shadows the static field, hence the
                        // class-qualified assignment.
                        PoiService.clientConfig = clientConfig;
                        // Initializes Bluetooth adapter.


                        final BluetoothManager bluetoothManager =
                                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        mBluetoothAdapter = bluetoothManager.getAdapter();

                        // Checks if Bluetooth is supported on the device.
                        if (mBluetoothAdapter == null) {
                            Log.w(TAG, "Device does not support Bluetooth!");
                        } else {

                            if(!mBluetoothAdapter.isEnabled()) {
                                Log.w(TAG, "Can not scan for ble devices, please open bluetooth!");

                                // A cancelled Timer cannot schedule again, so a fresh one is made;
                                // cancelling the old one keeps two PushTask schedules from running
                                // side by side.
                                if (timer != null) timer.cancel();
                                timer = new Timer();
                                // The timer starts even with Bluetooth off so that PushTask can
                                // start the scan once it is turned on.
                                timer.scheduleAtFixedRate(new PushTask(), 0, clientConfig.getMessagingIntervalMilliseconds());

                            }else {

                                // Sets scanStarted from the startLeScan result before the first
                                // tick, so the immediate tick does not start the scan again.
                                scanLeDevice(true);
                                //start timing here

                                if (timer != null) timer.cancel();
                                timer = new Timer();
                                timer.scheduleAtFixedRate(new PushTask(), 0, clientConfig.getMessagingIntervalMilliseconds());
                            }
                        }


                    } else {
                        Log.e(TAG, "Error occured while getting configuration");
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Log.e(TAG, "Cannot Get the Configuration", retrofitError);
                }
            });
        }else{
            // Initializes Bluetooth adapter.
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // Same setup as in the success callback, used when the cached configuration makes the
            // network request unnecessary.
            mBluetoothAdapter = bluetoothManager.getAdapter();

            // Checks if Bluetooth is supported on the device.
            if (mBluetoothAdapter == null) {
                Log.w(TAG, "Device does not support Bluetooth!");
            } else {

                if(!mBluetoothAdapter.isEnabled()) {
                    Log.w(TAG, "Can not scan for ble devices, please open bluetooth!");

                    if (timer != null) timer.cancel();
                    timer = new Timer();
                    timer.scheduleAtFixedRate(new PushTask(),0, clientConfig.getMessagingIntervalMilliseconds());

                }else {

                    scanLeDevice(true);
                    //start timing here

                    if (timer != null) timer.cancel();
                    timer = new Timer();
                    timer.scheduleAtFixedRate(new PushTask(),0, clientConfig.getMessagingIntervalMilliseconds());
                }
            }

        }

    }

    /**
     * Fetches the configuration if needed, because sendUserData takes its endpoint from the
     * configuration's message URL; the data is sent only after a successful fetch.
     */
    private void getConfigurationUserData() {
        if(clientConfig==null) {
            Log.i(TAG, "Getting Configuration");
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(CONFIG_URL)
                    .setErrorHandler(new MyErrorHandler())
                    .build();
            Requests service = restAdapter.create(Requests.class);
            PackageInfo pInfo = null;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String version = pInfo != null?pInfo.versionName:null;
            String appIdString = "{\"appId\":\"" +secret+"$"+ getApplicationContext().getPackageName() + "$" + version + "\"}";
            AppId appId = new AppId(appIdString);
            service.getClientConfig(appId, new Callback<ClientConfig>() {
                @Override
                public void success(ClientConfig clientConfig, Response response) {
                    Log.i(TAG, "Configuration Gotten Successfully");
                    if (clientConfig != null) {

                        PoiService.clientConfig = clientConfig;
                        sendUserData();

                    } else {
                        Log.e(TAG, "Error occured while getting configuration");
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Log.e(TAG, "Cannot Get the Configuration");
                }
            });
        }else{
            sendUserData();
        }

    }

    /**
     * Same pattern as getConfigurationUserData, but ends in sendNotificationToken; if the fetch
     * fails, the token is not sent.
     */
    private void getConfigurationNotificationData() {
        if(clientConfig==null) {
            Log.i(TAG, "Getting Configuration");
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(CONFIG_URL)
                    .setErrorHandler(new MyErrorHandler())
                    .build();
            Requests service = restAdapter.create(Requests.class);
            PackageInfo pInfo = null;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String version = pInfo != null?pInfo.versionName:null;
            String appIdString = "{\"appId\":\"" +secret+"$"+ getApplicationContext().getPackageName() + "$" + version + "\"}";
            AppId appId = new AppId(appIdString);
            service.getClientConfig(appId, new Callback<ClientConfig>() {
                @Override
                public void success(ClientConfig clientConfig, Response response) {
                    Log.i(TAG, "Configuration Gotten Successfully");
                    if (clientConfig != null) {
                        PoiService.clientConfig = clientConfig;
                        sendNotificationToken();

                    } else {
                        Log.e(TAG, "Error occured while getting configuration");
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Log.e(TAG, "Cannot Get the Configuration");
                }
            });
        }else{
            sendNotificationToken();
        }

    }


    /**
     * Runs on the Timer's own thread once per messaging interval: it starts or stops the scan to
     * match the current adapter state, then flushes any collected sightings.
     */
    class PushTask extends TimerTask {

        @Override
        public void run() {
            try {

                final BluetoothManager bluetoothManager =
                        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                // The adapter is read again on every tick so that each tick acts on the current
                // Bluetooth state.
                mBluetoothAdapter = bluetoothManager.getAdapter();

                // Checks if Bluetooth is supported on the device.
                if (mBluetoothAdapter == null) {
                    Log.w(TAG, "Device does not support Bluetooth!");
                } else {

                    if (!mBluetoothAdapter.isEnabled()) {
                        Log.w(TAG, "Can not scan for ble devices, please open bluetooth!");
                        // Stopping and clearing the flag when Bluetooth goes off lets the else
                        // branch restart the scan on a later tick after Bluetooth is back on.
                        if (scanStarted) {
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                            scanStarted = false;
                        }
                    } else {
                        if (!scanStarted) {
                            scanStarted = mBluetoothAdapter.startLeScan(mLeScanCallback);
                        }
                    }
                }
                // This emptiness check is only a hint; sendData.onPreExecute takes the actual
                // contents under lock.
                if (!sendList.isEmpty()) {
                    // Listeners in the app get the same sightings before the upload starts.
                    broadcastPoiList(sendList);
                    Log.i(TAG, "Beacon data is sending...");
                    // AsyncTask runs onPreExecute inside execute on the calling thread, so the
                    // list is taken over here before the background upload begins.
                    new sendData().execute();
                }
            }catch(Exception ex)
            {
                // An exception escaping a TimerTask would end the Timer's thread and every later
                // tick, so each tick's failure is only logged.
                ex.printStackTrace();
            }

        }



    /**
     * Copies the list under lock because the scan callback may add to it at the same time;
     * receivers get a separate ArrayList.
     */
    private void broadcastPoiList(List<Pois> poiList) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_DETECT);
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        ArrayList<Pois> beacons;
        synchronized (lock) {
            beacons = new ArrayList<Pois>(poiList);
        }
        intent.putExtra(POIS, beacons);
        sendBroadcast(intent);
    }

    }

    /**
     * Enabling records whether the scan started. Disabling stops the scan, clears the flag and
     * cancels the timer so that no more ticks run. Both branches need a non-null adapter, which
     * onDestroy checks before calling.
     */
    private void scanLeDevice(boolean enable) {
        if (enable) {
            scanStarted = mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            scanStarted=false;
            if (timer != null)
                timer.cancel();
        }

    }

    /**
     * compare if scanned beacon's UUID and major match with one of desired filters from
     * Configuration Response
     */

    private boolean isDesiredServiceUUID(IBeacon iBeacon)
    {
        // A beacon matches when some filter has an equal major id and the same proximity UUID
        // ignoring case (both sides are upper-cased); for example, filter major 7 with UUID "ab12"
        // matches a beacon with major 7 and UUID "AB12". An empty filter list or a null beacon
        // gives false.
        for(BeaconFilter bf : clientConfig.getBeaconFilter())
        {
            if(iBeacon==null){
                return false;
            }else {
                if (bf.getMajorId().equals(iBeacon.getMajor())) {
                    if (bf.getServiceUUID().toUpperCase().equals(iBeacon.getProximityUuid().toUpperCase()))
                        return true;
                }
            }
        }
        return false;
    }


    /**
     * Called by the system for each advertisement received. Every parsed sighting that passes the
     * filter adds a new Pois entry with one ScanResult, so one beacon seen three times between
     * ticks yields three entries.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public synchronized void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    IBeacon ib= IBeacon.fromScanData(scanRecord, rssi, device);


                        /** If the scanned device is a desired device then*/
                        if(ib!=null&&isDesiredServiceUUID(ib))
                        {
                            Pois poi=new Pois();
                            poi.setMajorId(ib.getMajor());
                            poi.setServiceUUID(ib.getProximityUuid().toUpperCase());
                            poi.setMinorId(ib.getMinor());
                            ScanResult sr=new ScanResult();
                            sr.setRssi(ib.getRssi());
                            sr.setTimeStamp("");
                            poi.setScanResult(new ArrayList<ScanResult>());
                            poi.addScanResult(sr);
                            synchronized (lock) {
                                sendList.add(poi);
                            }

                        }

                }
            };

    /**
     * Blocks the caller until the background POST finishes and returns the first line of the
     * reply. It returns null when the request fails or the wait is interrupted or fails. It reads
     * the static clientConfig, so a configuration must already have been loaded.
     */
    public static String getCurrentLocation(String uid){

        Log.i(TAG, "Current location is receiving");
        PoiService ps=new PoiService();
        // The inner task needs an enclosing instance, so one is constructed here; doInBackground
        // only uses the static configuration through it.
        GetLocation gl=ps.new GetLocation();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            gl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uid);
        }

        String obj=null;
        try {
            obj=gl.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return obj;
    }
    /**
     * Builds a fresh Retrofit client on the configured message URL on every call and posts
     * userInfo as the request body; the result is only logged.
     */
    private void sendUserData() {
        Log.i(TAG, "Sending User Data");
        restAdapter = new RestAdapter.Builder()
                    .setEndpoint(clientConfig.getMessageUrl())
                    .setErrorHandler(new MyErrorHandler())
                    .build();
        service = restAdapter.create(Requests.class);
        service.sendUserInfo(userInfo, new Callback<Response>() {
            @Override
            public void success(Response reponse, Response response) {
                Log.i(TAG, "User Sent to Server Successfully");
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.e(TAG, "Cannot Send the User Info");
            }
        });
    }

    /**
     * Posts notificationRequest to the message URL's token endpoint; success and failure are only
     * logged.
     */
    private void sendNotificationToken() {

        restAdapter = new RestAdapter.Builder()
                .setEndpoint(clientConfig.getMessageUrl())
                .setErrorHandler(new MyErrorHandler())
                .build();
        service = restAdapter.create(Requests.class);
        service.sendNotificationRequest(notificationRequest, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                Log.i("success", "send notification success");
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                Log.i("fail", "send notification token fail");
            }
        });
    }

    /**
     * Retrofit declarations; each void method with a Callback runs asynchronously. The
     * configuration path is resolved against CONFIG_URL, and the other two against the configured
     * message URL.
     */
    interface Requests {

        @POST("/clientConfiguration")
        void getClientConfig(@Body AppId appId, Callback<ClientConfig> responseCallback);

        @POST("/v2/userData")
        void sendUserInfo(@Body HashMap<String, String> userData,Callback<Response> responseCallback);

        @POST("/v2/userPushNotifToken")
        void sendNotificationRequest(@Body NotificationRequest notificationRequest, Callback<Response> responseCallback);


    }
    /**
     * Uploads one batch of sightings: onPreExecute takes the batch, doInBackground posts it as
     * JSON with device context, and onPostExecute turns a non-empty reply into a broadcast.
     */
    private class sendData extends AsyncTask<Void, Void, String> {
        private List<Pois> localList=new ArrayList<Pois>();

        @Override
        protected void onPreExecute() {

            /** take over the collected beacons and start a fresh list */
            if (sendList!=null) {
                // Swapping rather than copying hands the old list to this task alone, while new
                // sightings go to the fresh list; each sighting is uploaded in exactly one batch.
                synchronized (lock) {
                    localList=sendList;
                    sendList = new ArrayList<Pois>();
                }
            }



        }

        @Override
        protected String doInBackground(Void... arg0) {

            // Any exception in the steps below leaves this null, and onPostExecute then does
            // nothing.
            String response = null;

            try {
                BeaconData bm = new BeaconData();
                bm.setUniqueId(uniqueId);
                bm.setConnectedToWifi(checkWifi());
                bm.setWifiSsid(getSsid());
                bm.setIpAddress(getIpAddress());
                // latlon always returns two values, latitude then longitude, so both get calls are
                // in range.
                ArrayList<Double> coordinates = latlon();
                bm.setLat(coordinates.get(0));
                bm.setLon(coordinates.get(1));
                bm.setPlatform("Android");
                bm.setDevice(getDeviceName());
                bm.setOsVersion(String.valueOf(sdkVersion));
                bm.setSdkVersion(POI_SDK_VERSION);
                bm.setPois(localList);
                Gson gson = new Gson();
                String json = gson.toJson(bm);
                HttpClient httpclient = new DefaultHttpClient();
                // The beacon endpoint is the configured message URL plus "/v2/bluetooth", posted
                // as JSON.
                HttpPost httpPost = new HttpPost(clientConfig.getMessageUrl() + "/v2/bluetooth");
                StringEntity se = new StringEntity(json);
                httpPost.setEntity(se);
                httpPost.addHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpclient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                // Only the first line of the reply is kept and parsed, so the server's JSON must
                // fit on one line.
                response = bufferedReader.readLine();
                bufferedReader.close();
                httpclient.getConnectionManager().shutdown();

            } catch (Exception e) {

            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {

            try {

                // For example, a reply with an empty body and title but the URL "u" is still
                // broadcast; if all three are empty, nothing is sent.
                if (result != null && !result.isEmpty()) {
                    Gson gson = new Gson();
                    BeaconResponse data = gson.fromJson(result, BeaconResponse.class);
                    if (data != null) {
                        // If any of the three fields is null, the resulting exception is caught
                        // below and only logged.
                        if (!data.getBody().isEmpty() || !data.getTitle().isEmpty() || !data.getUrl().isEmpty())
                            broadcastUpdate(data);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG,"exception occured");
            }


        }

    }

    /**
     * Background POST behind getCurrentLocation; its result reaches the caller through
     * AsyncTask.get, not through onPostExecute.
     */
    private class GetLocation extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... uid) {
            String res = null;
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(clientConfig.getMessageUrl() + "/v2/getCurrentLocation");

                // The uid is sent as a JSON string literal; for example, uid u7 becomes the body
                // "u7" with its quotes.
                String param = "\"" + uid[0] + "\"";
                StringEntity se = new StringEntity(param);
                httpPost.setEntity(se);
                httpPost.addHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpclient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                // As with the beacon upload, only the first line of the reply is returned.
                res = bufferedReader.readLine();
                bufferedReader.close();
                httpclient.getConnectionManager().shutdown();

            } catch (Exception e) {
                Log.e(TAG, "Exception occured while gettin location information", e);
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {


        }


    }

    /**
     * Drops any sightings not yet uploaded. The scan and timer are stopped only when an adapter
     * was obtained, which happens only after the START_SERVICE flow reached its Bluetooth setup.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        sendList = new ArrayList<Pois>();
        if(mBluetoothAdapter !=null)
            scanLeDevice(false);
        Log.i(TAG,"POI Scan Stopped");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Order matters: the secret and unique id are resolved before any flow runs, because the
        // configuration request and the request bodies read them. A null intent makes the first
        // getStringExtra throw a NullPointerException, which the catch below absorbs, so no flow
        // runs; the IllegalStateExceptions are not caught there and propagate.
        try {


            Log.i(TAG, "Enter Service");
            /**Get secret to validate user*/
            secret=intent.getStringExtra(SECRET_KEY);
            int action = intent.getIntExtra(ACTION_KEY,0);
            if(secret==null||secret.equals("")){
                secret=getSecret();
                if (secret==null|| secret.equals("")){
                    Log.e(TAG, "Secret Error !!!");
                    stopSelf();
                    // This is reached only when neither the intent nor storage has a secret, which
                    // is the case on a first start without one.
                    throw new IllegalStateException("Secret must be provided when the service is starting for the first time");
                }else{
                    Log.i(TAG, "Read Secret");
                }
            }else{
                Log.i(TAG, "Read Secret");
                // A secret supplied by the intent is persisted so later starts may leave it out.
                setSecretKey(secret);
            }
            // Always true at this point, because a missing secret has already thrown.
            if(secret!=null) {
                uniqueId = intent.getStringExtra(UNIQUE_ID_KEY);
                if (uniqueId == null) {
                    // Falls back to the in-memory id or, failing that, the stored one.
                    uniqueId = getUniqueId();

                }
                if(uniqueId==null) {
                    throw new IllegalStateException("UniqueId must be provided!");
                }else {
                    // Persists the id; an empty id passes the null check above but is not stored.
                    setUniqueId(uniqueId);
                }

            }

            Log.i(TAG, "Service Starting...");

            // Each flow ends in an asynchronous request, so this method returns before any result
            // arrives.
            if (action == START_SERVICE) {
                getConfigurationAll();

            } else if (action == SEND_USER_DATA) {
                userInfo = new HashMap<String, String>();
                userInfo.put("UniqueId", uniqueId);
                userInfo.put(NAME, intent.getStringExtra(NAME));
                userInfo.put(SURNAME, intent.getStringExtra(SURNAME));
                userInfo.put(EMAIL, intent.getStringExtra(EMAIL));
                userInfo.put(ADDRESS, intent.getStringExtra(ADDRESS));
                userInfo.put(TELNUMBER, intent.getStringExtra(TELNUMBER));
                userInfo.put(TCKN, intent.getStringExtra(TCKN));
                userInfo.put(TWITTER, intent.getStringExtra(TWITTER));
                userInfo.put(FACEBOOK, intent.getStringExtra(FACEBOOK));
                // A new random value is generated on every SEND_USER_DATA start, so it differs
                // between sends.
                userInfo.put("AdvertisingId", UUID.randomUUID().toString());

                getConfigurationUserData();

            }else if (action==SEND_NOTIFICATION_TOKEN){
                String token = intent.getStringExtra(NOTIFICATION_TOKEN_KEY);
                // A missing token throws before any request is prepared.
                if (token==null){
                    throw new IllegalStateException("Notification token must be provided!");
                }else{
                    notificationRequest = new NotificationRequest();
                    notificationRequest.setPushNotifToken(token);
                    notificationRequest.setUniqueId(uniqueId);
                    getConfigurationNotificationData();
                }
            }
            else {
                throw new IllegalStateException("Action key must be provided when the service is starting.");
            }

        } catch (NullPointerException e) {

        }

        // Returns Service's default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stores only a non-empty id, in the "UniqueId" preferences file, which also holds the secret;
     * apply writes it asynchronously.
     */
    private synchronized void setUniqueId(String newId) {
        if (newId != null && !newId.isEmpty())  {
            uniqueId = newId;
            SharedPreferences prefs = getSharedPreferences(
                    "UniqueId", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("UniqueId",uniqueId);
            editor.apply();
        }
        Log.d(TAG, "New Unique Id is saved: "+uniqueId);
    }
    /**
     * Writes only to preferences; the static secret was already assigned by the caller.
     */
    private synchronized void setSecretKey(String secret){
        if (secret != null && !secret.isEmpty()) {
            SharedPreferences prefs = getSharedPreferences(
                    "UniqueId", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("Secret", secret);
            editor.apply();
        }
        Log.d(TAG, "New secret is saved");
    }

    /**
     * The in-memory id takes precedence; preferences are read only when it is null.
     */
    public synchronized String getUniqueId() {

        SharedPreferences prefs = getSharedPreferences("UniqueId", Context.MODE_PRIVATE);
        if (uniqueId == null) {
            uniqueId = prefs.getString("UniqueId", null);
        }
        return uniqueId;
    }

    /**
     * Same pattern as getUniqueId: the static secret wins, and preferences fill it only when it is
     * null.
     */
    public synchronized String getSecret() {

        SharedPreferences prefs = getSharedPreferences("UniqueId", Context.MODE_PRIVATE);
        if(secret==null){
            secret=prefs.getString("Secret",null);
        }
        return secret;
    }

    /**
     * Logs the failing URL and returns the error unchanged, so Retrofit still passes it to the
     * callback's failure method; any exception thrown while logging is ignored.
     */
    private class MyErrorHandler implements ErrorHandler {
        @Override
        public Throwable handleError(RetrofitError cause) {
            try {
                Log.d("url", cause.getUrl());
            }catch (Exception e){

            }
           return cause;
        }
    }


    /**
     * Avoids repeating the maker: with manufacturer "Maker", model "Maker Z9" gives "Maker Z9" and
     * model "Z9" gives "Maker Z9". The prefix check is case-sensitive.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Uses only last known fixes from enabled providers and never asks for a new one. Returns
     * [0.0, 0.0] when no provider has a fix, so callers cannot tell that case from a real position
     * at 0,0.
     */
    private ArrayList<Double> latlon() {
        ArrayList<Double> coordinates = new ArrayList<Double>();
        // Get the location manager
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        /** Pick the most accurate last known location among the enabled providers*/
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            // A smaller accuracy radius is better: a 20 m fix replaces a 50 m one, but not the
            // other way round.
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }

        if (bestLocation != null) {
            coordinates.add(bestLocation.getLatitude());
            coordinates.add(bestLocation.getLongitude());
        } else {
            coordinates.add(0.0);
            coordinates.add(0.0);
        }

        return coordinates;
    }

    /**
     * Returns an empty string unless Wi-Fi is connected; otherwise the platform's int address is
     * formatted as dotted decimal.
     */
    private String getIpAddress() {
        String ip = "";

        if (checkWifi()) {
            @SuppressWarnings("static-access")
            WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
            ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());

        }
        return ip;
    }

    /**
     * Returns an empty string when Wi-Fi is not connected; otherwise it returns the SSID exactly
     * as WifiInfo reports it.
     */
    private String getSsid() {
        String wifiName = "";

        if (checkWifi()){
            WifiManager wifiManager = (WifiManager) getSystemService (WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo ();

            wifiName = wifiInfo.getSSID();
        }
        return wifiName;
    }

    /**
     * True only when the Wi-Fi network is connected; mobile data alone gives false.
     */
    private boolean checkWifi() {

        ConnectivityManager conManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }

  /**
   * Called from sendData.onPostExecute; the parsed reply travels as the CAMPAIGN_DATA extra to
   * receivers inside this app.
   */
  private void broadcastUpdate(BeaconResponse data) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_DATA_RECEIVED);
        intent.setPackage(getPackageName());
        intent.putExtra(CAMPAIGN_DATA, data);
        sendBroadcast(intent);
    }
}
