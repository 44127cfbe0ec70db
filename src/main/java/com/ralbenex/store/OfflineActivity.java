/*
 * Shows a waiting screen with device, Android, network, carrier, battery and app-version details
 * while NetworkStatus reports no internet, and opens MainActivity once it reports online.
 * Connectivity is checked from three places: a delayed probe posted in onCreate, a
 * ConnectivityManager callback registered in onStart and dropped in onStop, and the Retry button.
 * Each of them leads into maybeContinue, where the advancing flag keeps later network callbacks
 * from scheduling openStore again. onStop also empties the main-thread handler, which cancels a
 * pending probe or openStore. Back closes the whole task.
 */
package com.ralbenex.store;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown instead of the app when there is no network reachable. Displays the
 * device + app info and keeps watching the connection: the moment the user
 * enables Wi-Fi/data it continues automatically, or they can tap Retry.
 */
public class OfflineActivity extends AppCompatActivity {

    /**
     * Time between maybeContinue showing the connected message and openStore running.
     */
    private static final long AUTO_CONTINUE_DELAY_MS = 600L;

    /**
     * Bound to the main looper, so the startup probe and openStore run on the UI thread; onStop
     * empties its queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ConnectivityManager connectivityManager;
    /**
     * Non-null only while registered; registerNetworkListener treats null as "not registered", and
     * onStop resets it after unregistering.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Set once maybeContinue has scheduled openStore, so further network callbacks return early;
     * attemptContinue is the only place that clears it.
     */
    private boolean advancing;

    private TextView tvConnectionState;
    private TextView tvInfoDevice;
    private TextView tvInfoAndroid;
    private TextView tvInfoNetwork;
    private TextView tvInfoCarrier;
    private TextView tvInfoBattery;
    private TextView tvInfoApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);
        SystemUi.setupScreen(this, findViewById(R.id.offline_root));

        tvConnectionState = findViewById(R.id.tv_connection_state);
        tvInfoDevice = findViewById(R.id.tv_info_device);
        tvInfoAndroid = findViewById(R.id.tv_info_android);
        tvInfoNetwork = findViewById(R.id.tv_info_network);
        tvInfoCarrier = findViewById(R.id.tv_info_carrier);
        tvInfoBattery = findViewById(R.id.tv_info_battery);
        tvInfoApp = findViewById(R.id.tv_info_app);
        Button btnRetry = findViewById(R.id.btn_retry);
        Button btnNetworkSettings = findViewById(R.id.btn_network_settings);

        // Retry goes through attemptContinue, which shows a toast when still offline rather than
        // only refreshing the labels.
        btnRetry.setOnClickListener(v -> attemptContinue(true));
        btnNetworkSettings.setOnClickListener(v -> openNetworkSettings());

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // finishAffinity finishes this activity and every activity below it in the task,
                // so back leaves the app instead of returning to an earlier screen.
                finishAffinity();
            }
        });

        // populateDeviceInfo calls the TextViews without null checks, so it must run after the
        // findViewById calls above.
        populateDeviceInfo();
        refreshConnectionState();

        // Quick probe in case connectivity arrived during startup.
        handler.postDelayed(this::maybeContinue, 350);
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerNetworkListener();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering on every stop keeps callbacks from touching the views while hidden;
        // onStart registers a fresh callback.
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
                // Already unregistered.
            }
        }
        networkCallback = null;
        // Cancels the startup probe and any openStore still waiting out its delay.
        handler.removeCallbacksAndMessages(null);
    }

    /** Watch for connectivity changes and auto-continue once the network returns. */
    private void registerNetworkListener() {
        // Returns when the service is missing or a callback is already registered, so repeated
        // onStart calls never stack callbacks.
        if (connectivityManager == null || networkCallback != null) {
            return;
        }
        // Matches only networks that claim internet capability; maybeContinue still asks
        // NetworkStatus.isOnline before moving on.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Network callbacks arrive off the main thread, so the view updates and the
                // continue check are posted to the UI thread.
                runOnUiThread(() -> {
                    refreshConnectionState();
                    maybeContinue();
                });
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                runOnUiThread(() -> {
                    refreshConnectionState();
                    maybeContinue();
                });
            }

            @Override
            public void onLost(Network network) {
                // A lost network only updates the labels; it does not cancel an openStore that is
                // already scheduled.
                runOnUiThread(OfflineActivity.this::refreshConnectionState);
            }
        };
        try {
            connectivityManager.registerNetworkCallback(request, networkCallback);
        } catch (Exception ignored) {
            // Resetting to null lets the next onStart try again; until then, only Retry and the
            // startup probe can advance.
            networkCallback = null;
        }
    }

    /**
     * Online shows the opening message; a label equal to "No connection" shows plain "No internet
     * connection"; any other label X gives "X - no internet access", meaning a network is attached
     * but not counted as online.
     */
    private void refreshConnectionState() {
        // Guards calls made before onCreate has bound the views.
        if (tvConnectionState == null) {
            return;
        }
        boolean online = NetworkStatus.isOnline(this);
        String label = NetworkStatus.connectionLabel(this);
        if (online) {
            tvConnectionState.setText("Connected - opening the store");
        } else if ("No connection".equals(label)) {
            tvConnectionState.setText("No internet connection");
        } else {
            tvConnectionState.setText(label + " - no internet access");
        }
        if (tvInfoNetwork != null) {
            tvInfoNetwork.setText(label);
        }
        if (tvInfoCarrier != null) {
            tvInfoCarrier.setText(NetworkStatus.carrierName(this));
        }
    }

    /** Continue automatically the first time connectivity is seen. */
    private void maybeContinue() {
        // Stops re-entry once openStore is scheduled or the activity is closing.
        if (advancing || isFinishing() || isDestroyed()) {
            return;
        }
        if (!NetworkStatus.isOnline(this)) {
            refreshConnectionState();
            return;
        }
        advancing = true;
        if (tvConnectionState != null) {
            tvConnectionState.setText("Connected - opening the store");
        }
        handler.postDelayed(this::openStore, AUTO_CONTINUE_DELAY_MS);
    }

    /** Manual continue: only proceeds if a network is actually reachable. */
    private void attemptContinue(boolean userInitiated) {
        // Clearing advancing lets a manual Retry schedule openStore even after an automatic
        // attempt already set the flag.
        if (NetworkStatus.isOnline(this)) {
            advancing = false;
            maybeContinue();
        } else {
            refreshConnectionState();
            Toast.makeText(this,
                    "Still no internet connection. Turn on Wi-Fi or mobile data and try again.",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void openStore() {
        // The activity may have finished during the delay, for example after back was pressed.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        Intent mainIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and removes the
        // activities above it, rather than stacking a new copy.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(mainIntent);
        finish();
    }

    private void openNetworkSettings() {
        // Tries the wireless settings screen first, then general Settings, and shows a toast only
        // when neither can be started.
        try {
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        } catch (Exception ignored) {
            try {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (Exception alsoIgnored) {
                Toast.makeText(this,
                        "Open Settings and turn on Wi-Fi or mobile data.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void populateDeviceInfo() {
        // Trims the Build fields and capitalises the manufacturer's first letter, e.g. "acme" and
        // "X1" give "Acme X1"; when both are empty, a generic label is used.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        if (!manufacturer.isEmpty()) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        String device = (manufacturer + " " + model).trim();
        if (device.isEmpty()) {
            device = "Android phone";
        }
        tvInfoDevice.setText(device);
        // For example, release "14" with SDK 34 shows "14 (API 34)".
        tvInfoAndroid.setText(Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        tvInfoNetwork.setText(NetworkStatus.connectionLabel(this));
        tvInfoCarrier.setText(NetworkStatus.carrierName(this));
        tvInfoBattery.setText(readBattery());
        tvInfoApp.setText(readAppVersion());
    }

    private String readBattery() {
        try {
            // A null receiver returns the last sticky battery broadcast without registering
            // anything, so there is nothing to unregister later.
            Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null) {
                return "Not available";
            }
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Missing extras default to -1; a scale of 0 is also rejected so the division below
            // cannot divide by zero.
            if (level < 0 || scale <= 0) {
                return "Not available";
            }
            // For example, level 37 with scale 50 gives 74; a full battery is also labelled
            // charging.
            int percent = Math.round(level * 100f / scale);
            boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;
            return percent + "%" + (charging ? " (charging)" : "");
        } catch (Exception exception) {
            return "Not available";
        }
    }

    private String readAppVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = info.versionName;
            // With no version name, or when the lookup throws, only the app name is shown.
            if (versionName == null) {
                return "harborstore";
            }
            return "harborstore " + versionName;
        } catch (Exception exception) {
            return "harborstore";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the labels after returning from settings; moving on is left to the network
        // callback and the Retry button.
        refreshConnectionState();
    }
}
