/*
 * Runs a time-limited BLE scan while the screen is in the foreground and lists each band it finds
 * once. Scan callbacks may arrive off the UI thread, so they are handed to the UI thread, and only
 * that thread touches devices and listAdapter. onResume starts a scan and schedules
 * stopScanRunnable for SCAN_PERIOD later. onPause, a row pick and back all stop the scan through
 * scanLeDevice(false), which also cancels the pending stop.
 */
package com.samsung.android.app.atracker.manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.common.AppLogger;

import java.util.ArrayList;

/**
 * Lists the bands found by a Bluetooth LE scan. Started for a result (request 1) by
 * BtDeviceSearchFragment (ACTION 1, registration) and AboutTrackerFragment (ACTION 2, firmware
 * recovery). Picking a row returns RESULT_OK with "index" and, under BluetoothDevice.EXTRA_DEVICE,
 * the device address, which the callers pass to BandConnectionManager.connect. Back returns
 * RESULT_CANCELED with an empty Intent.
 */
public class BleDeviceListActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final String TAG = "[ActivityTracker][" + BleDeviceListActivity.class.getSimpleName() + "]";

    /**
     * Same scan period as BandConnectionManager.scanLeDevice.
     */
    private static final long SCAN_PERIOD = 20000;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created on the UI thread, so stopScanRunnable runs there too.
     */
    private final Handler handler = new Handler();
    /**
     * True only between startLeScan and stopLeScan, so a second stop, e.g. onPause after a row
     * pick, does nothing.
     */
    private boolean scanning = false;

    /**
     * devices and the adapter's rows share one order, so a row position indexes devices.
     */
    private final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    private ArrayAdapter<String> listAdapter;
    /**
     * Visible until the first device is added, then hidden for the rest of this screen's life.
     */
    private View emptyText;

    /**
     * Ends the scan after 20 s even while the screen stays open; the rows found so far remain, and
     * a new scan starts only on the next onResume.
     */
    private final Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
        }
    };

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Moved to the UI thread because devices and listAdapter are not synchronized.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addDevice(device);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logVerbose(TAG, "onCreate() ACTION = " + getIntent().getIntExtra("ACTION", 0));
        setContentView(R.layout.activity_ble_device_list);

        // If the adapter is null, scanLeDevice returns at once and the list stays empty.
        bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        emptyText = findViewById(R.id.ble_device_empty);
        listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView deviceList = (ListView) findViewById(R.id.ble_device_list);
        deviceList.setAdapter(listAdapter);
        deviceList.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanLeDevice(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanLeDevice(false);
    }

    private void scanLeDevice(boolean enable) {
        if (bluetoothAdapter == null) {
            return;
        }
        if (enable) {
            // The timed stop is queued before the scan starts, so every started scan has a stop
            // pending.
            handler.postDelayed(stopScanRunnable, SCAN_PERIOD);
            scanning = true;
            AppLogger.logVerbose(TAG, "scanLeDevice = true");
            bluetoothAdapter.startLeScan(leScanCallback);
        } else if (scanning) {
            // The queued stop is cancelled first, so it cannot stop a later scan started by the
            // next onResume.
            handler.removeCallbacks(stopScanRunnable);
            scanning = false;
            AppLogger.logVerbose(TAG, "scanLeDevice = false");
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Each address is listed once, as the device name (or "Unknown tracker") over its address.
     */
    private void addDevice(BluetoothDevice device) {
        // A scan reports the same band many times, e.g. once per advertisement, so a repeat
        // address returns here before any row is added.
        for (BluetoothDevice listed : devices) {
            if (listed.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        AppLogger.logVerbose(TAG, "<onLeScan> found device_address = " + device.getAddress());
        String name = device.getName();
        if (name == null) {
            name = getResources().getString(R.string.act_body_scanned_name);
        }
        devices.add(device);
        listAdapter.add(name + "\n" + device.getAddress());
        emptyText.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        scanLeDevice(false);
        Intent data = new Intent();
        // Valid as an index into devices because rows and devices are appended together in
        // addDevice.
        data.putExtra("index", position);
        // The value is the address String, so callers read it with getStringExtra.
        data.putExtra(BluetoothDevice.EXTRA_DEVICE, devices.get(position).getAddress());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        scanLeDevice(false);
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}
