/*
 * Lists nearby BLE devices and hands the chosen one to the shared BlecomSocket as a connection
 * request. The scan button lazily obtains the manager, adapter and scanner held in BlecomSocket's
 * static fields, then starts a low-latency scan using ScaleSocket's filters. Each result updates
 * or appends a row in the device list, and a handler-posted refresh redraws the ListView. The
 * activity also listens to BlecomSocket property changes so that the connected device stays listed
 * while it is working or paused. Tapping a row stores that device, sets the state to connecting
 * and closes the screen; destroying the activity detaches the listener, drops pending refreshes
 * and stops the scan.
 */
package com.norravan.bluex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import static com.norravan.bluex.BlecomSocket.bleScanFilters;
import static com.norravan.bluex.BlecomSocket.bleScanSettings;
import static com.norravan.bluex.BlecomSocket.mBluetoothAdapter;
import static com.norravan.bluex.BlecomSocket.mBluetoothDevice;
import static com.norravan.bluex.BlecomSocket.mBluetoothLeScanner;
import static com.norravan.bluex.BlecomSocket.mBluetoothManager;

public class SearchActivity extends AppCompatActivity implements PropertyChangeListener {

    private static final String TAG = "SearchActivity";

    /**
     * Process-wide singleton; its ble_Statue field, together with the statically imported
     * Bluetooth fields, is the state this screen reads and writes.
     */
    private BlecomSocket mbs = BlecomSocket.getInstance();

    /**
     * Row that currently stands for the connected device, kept so checkAddConnectedDevice can
     * remove that exact object before adding a fresh one. It starts null, and removing null from
     * the list changes nothing.
     */
    private MyDevice lastConnectedDev;

    /**
     * Shared by reference with the adapter, so the ListView learns of changes only when this list
     * is mutated and notifyDataSetChanged is called.
     */
    private List<MyDevice> device;
    private MyAdapter adapter;

    private ListView lv_devices;
    private Button bt_SCAN;
    private Button bt_STOP;

    /**
     * Created while the activity is being constructed, so posted runnables run on that thread's
     * looper.
     */
    private Handler handler_search = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_new);

        bt_SCAN = findViewById(R.id.buttonSCAN);
        bt_STOP = findViewById(R.id.buttonStop);
        setTitle(R.string.search_title);

        lv_devices = findViewById(R.id.listViewBLE);
        lv_devices.setDivider(null);

        device = new ArrayList<>();

        // Registered before checkAddConnectedDevice so that later property changes also update the
        // list; onDestroy removes it.
        mbs.addPropertyChangeListener(this);

        // Runs before the adapter exists, which is why checkAddConnectedDevice null-checks the
        // adapter before refreshing. Any row it adds is still shown, because the adapter is built
        // over the same list right after.
        checkAddConnectedDevice();

        adapter = new MyAdapter(device, this);
        lv_devices.setAdapter(adapter);

        lv_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Three cases. Tapping the already-stored device requests connecting only if it is
                // not working or paused, so an active link is left alone. Tapping another device,
                // or making a first pick with nothing stored, replaces the shared device and
                // always requests connecting. Positions index the same list the adapter draws.
                if (mBluetoothDevice != null) {
                    if(device.get(position).getAddress().equals(mBluetoothDevice.getAddress())){
                        if (mbs.ble_Statue != SBLE.isWorking & mbs.ble_Statue != SBLE.isPaused) {
                            mbs.ble_Statue = SBLE.isConnecting;
                        }
                    } else {
                        mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(device.get(position).getAddress());
                        mbs.ble_Statue = SBLE.isConnecting;
                    }
                } else {
                    mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(device.get(position).getAddress());
                    mbs.ble_Statue = SBLE.isConnecting;
                }
                // The request exists only as shared state; closing the screen leaves it to
                // whatever watches ble_Statue.
                ScaleSocket.getInstance().disconnectedByUser = false;
                finish();
            }
        });

        Log.e(TAG, "onCreate");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e(TAG, "onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        Log.e(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.e(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mbs.removePropertyChangeListener(this);
        // Drops a queued refresh so it cannot run after the activity is gone.
        handler_search.removeCallbacks(update_device_to_ListView);
        // Stops the scan so mScanCallback no longer receives results for a destroyed screen.
        if(mBluetoothLeScanner != null) {
            mBluetoothLeScanner.stopScan(mScanCallback);
        }
        Log.e(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Only events from the BlecomSocket singleton refresh the connected row.
        if (event.getSource() == mbs) {
            checkAddConnectedDevice();
        }
    }

    public void bt_SCAN_onClickHandler(View v) {
        // Manager and adapter are cached in static fields, so they are looked up once and reused
        // by later clicks and other classes. A null from either lookup means no BLE, and the click
        // ends with a toast.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Toast.makeText(this, R.string.text_warning_no_ble, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                Toast.makeText(this, R.string.text_warning_no_ble, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // startActivity returns without waiting for the user, so the check below sees the adapter
        // as it is at this moment. If it is still off, the button turns dark red and the user must
        // press scan again.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(enableIntent);
        }

        if (mBluetoothAdapter.isEnabled()) {
            // An existing scanner is stopped first, because starting again with the same callback
            // while it is still registered fails with an already-started error.
            if (mBluetoothLeScanner == null) {
                mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            } else {
                mBluetoothLeScanner.stopScan(mScanCallback);
            }

            bleScanFilters = ScaleSocket.getScanFilter();

            bleScanSettings = new ScanSettings.Builder();
            bleScanSettings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            // A report delay of 0 delivers each result at once through onScanResult instead of
            // batching them.
            bleScanSettings.setReportDelay(0);

            mBluetoothLeScanner.startScan(bleScanFilters, bleScanSettings.build(), mScanCallback);
            bt_SCAN.setText(R.string.search_scanning);
            bt_SCAN.setTextColor(getResources().getColor(R.color.slategrey));
            bt_STOP.setTextColor(getResources().getColor(R.color.colorPrimary));
            Log.e(TAG, "Start BLE Scanning");
        } else {
            Log.e(TAG, "mBluetoothAdapter is disable");
            bt_SCAN.setText(R.string.search_scan);
            bt_SCAN.setTextColor(getResources().getColor(R.color.darkred));
            bt_STOP.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    public void bt_STOP_onClickHandler(View v) {
        if (mBluetoothLeScanner != null) {
            mBluetoothLeScanner.stopScan(mScanCallback);
            bt_SCAN.setText(R.string.search_scan);
            bt_STOP.setTextColor(getResources().getColor(R.color.slategrey));
            bt_SCAN.setTextColor(getResources().getColor(R.color.colorPrimary));
            Log.e(TAG, "Stop BLE Scanning");
        }
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Only the scan stops here; the button texts and colors keep their scanning state.
            mBluetoothLeScanner.stopScan(mScanCallback);
            Log.e(TAG, "BLE scan failed and will stop scan");
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device_last = result.getDevice();
            // Devices are matched by address. A known device has its name and RSSI overwritten in
            // place, so repeated advertisements from it update a single row. Example: two results
            // from one address, with RSSI -70 and then -62, leave one row reading -62dBm.
            for (MyDevice iterable_element : SearchActivity.this.device) {
                if (iterable_element.device_address.equals(device_last.getAddress())) {
                    iterable_element.setName(device_last.getName());
                    iterable_element.setAddress(device_last.getAddress());
                    iterable_element.setRssi(result.getRssi());
                    handler_search.post(update_device_to_ListView);
                    Log.e(TAG, "onScanFound " + device_last.getName() + ": " + device_last.getAddress()+ "," + result.getRssi());
                    return;
                }
            }
            // The first sighting of an address appends a new row at the end of the list.
            SearchActivity.this.device.add(new MyDevice(device_last.getName(), device_last.getAddress(), result.getRssi()));
            handler_search.post(update_device_to_ListView);
            Log.e(TAG, "onScanFound " + device_last.getName() + ": " + device_last.getAddress()+ "," + result.getRssi());
        }
    };

    /**
     * Posted through handler_search so that each scan-driven refresh goes through the same looper
     * and can be cancelled in onDestroy.
     */
    private Runnable update_device_to_ListView = new Runnable() {
        @Override
        public void run() {
            adapter.notifyDataSetChanged();
        }
    };

    public void handleBtnBackClicked(View view){
        finish();
    }

    /**
     * Draws rows straight from the activity's device list, so row order is insertion order.
     */
    private class MyAdapter extends BaseAdapter {

        private List<MyDevice> deviceList;
        private LayoutInflater inflater;

        public MyAdapter(){

        }

        public MyAdapter(List<MyDevice> deviceList , Context context){
            this.inflater = LayoutInflater.from(context);
            this.deviceList = deviceList;
        }

        @Override
        public int getCount() {
            // A null list, as left by the no-argument constructor, counts as empty.
            return deviceList == null ? 0 : deviceList.size();
        }

        @Override
        public MyDevice getItem(int position) {
            return deviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, and every field is rewritten below, so no
            // value from another device remains.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_devices,null);
            }

            TextView tv_name = convertView.findViewById(R.id.textViewName);
            TextView tv_addr = convertView.findViewById(R.id.textViewAddress);
            TextView tv_rssi = convertView.findViewById(R.id.textViewRssi);

            MyDevice d = getItem(position);
            tv_name.setText(d.getName());
            tv_addr.setText(d.getAddress());
            // getRssi already returns text such as -62dBm, so the String overload of setText is
            // used.
            tv_rssi.setText(d.getRssi());

            return convertView;
        }
    }

    /**
     * Data for one list row, with RSSI stored as formatted text rather than as a number.
     */
    private class MyDevice{

        protected String device_name;
        protected String device_address;
        protected String device_rssi;

        public MyDevice(String name, String address, Integer rssi){
            this.device_name = name;
            this.device_address = address;
            // Example: an rssi of -70 is stored as -70dBm.
            this.device_rssi = rssi.toString() + "dBm";
        }

        public String getName(){
            return this.device_name;
        }

        public String getAddress(){
            return this.device_address;
        }

        public String getRssi(){
            return this.device_rssi;
        }

        public void setName(String name){
            this.device_name = name;
        }

        public void setAddress(String address){
            this.device_address = address;
        }

        public void setRssi(Integer rssi){
            this.device_rssi = rssi.toString() + "dBm";
        }

    }

    // Lists the currently connected device while a connection is active, removes it otherwise.
    private void checkAddConnectedDevice() {
        if (mBluetoothDevice != null) {
            // Both working and paused count as connected and replace the entry added earlier; any
            // other state removes it.
            if (mbs.ble_Statue == SBLE.isWorking | mbs.ble_Statue == SBLE.isPaused) {
                device.remove(lastConnectedDev);
                // A new object is built each time so the row shows the latest name and myRssi.
                // Removing the old object first keeps exactly one connected row.
                lastConnectedDev = new MyDevice(mBluetoothDevice.getName(),
                        mBluetoothDevice.getAddress(), mbs.myRssi);
                device.add(lastConnectedDev);
            } else {
                device.remove(lastConnectedDev);
            }
            // Property changes can arrive off the main thread, so the refresh is posted to it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }


}
