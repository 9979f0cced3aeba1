/*
 * Plays a Bluetooth LE scale on Robolectric's Bluetooth shadows: it advertises to active scans,
 * intercepts GATT connections to offer one service, and answers written frames from its public
 * state fields with notifications posted on the main looper.
 */
package com.norravan.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for the Bluetooth LE weighing scale, a device that is not rebuilt here. It lives on the
 * phone stand-in (Robolectric's Bluetooth shadows) and answers the app's own protocol, the frames of
 * ScaleSocket, from a scale state: the load on the pan, tare, zero and span calibration, unit,
 * decimals, division, capacity, sleep time, resolution and battery. Replies come a moment after the
 * write, on the main looper, as a notification of fff1.
 */
public class ScaleStandIn {
    public static final String NAME = "BlueScalen";
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final double LB_PER_KG = 2.20462262;
    static final int ADVERTISING_MS = 100;
    static final int GATT_CONN_TIMEOUT = 8;

    public final String address;
    public int rssi;
    private final Handler radio = new Handler(Looper.getMainLooper());

    // The scale's state; weights in kg unless said otherwise.
    public double load;
    public double tare;
    public double zero;
    public double span = 1;
    public boolean lb;
    public int decimals = 3;
    public int division = 2;
    public int capacityKg = 100;
    public int calweight = 50; // in the unit it was given in
    public int sleep = 240;
    public boolean high;
    public boolean stable = true;
    public int battery = 85;
    public boolean on = true;

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private boolean connected;
    private boolean notifying;
    /** Every frame the app wrote, as text, oldest first. */
    public final List<String> received = new ArrayList<>();

    public ScaleStandIn(String address, int rssi) {
        this.address = address;
        this.rssi = rssi;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        radio.post(advertise);
    }

    public boolean isConnected() {
        return connected;
    }

    public void setLoad(double kg) {
        if (kg != load) {
            stable = false;
        }
        load = kg;
    }

    /** The scale goes out of range for a moment: the phone hears the link fail. */
    public void loseLink() {
        if (connected) {
            dropLink(gatt, app);
        }
    }

    /** A line of the scale's own, as its panel sends it; CR LF is added. */
    public void send(String line) {
        notifyApp(line + "\r\n");
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            radio.postDelayed(this, ADVERTISING_MS);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (!on || connected || !adapter.isEnabled()) {
                return;
            }
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            ScanResult result = new ScanResult(adapter.getRemoteDevice(address),
                    ScanRecord.parseFromBytes(advertisement()), rssi, SystemClock.elapsedRealtimeNanos());
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                boolean match = scan.scanFilters().isEmpty();
                for (ScanFilter filter : scan.scanFilters()) {
                    match |= filter.matches(result);
                }
                if (match && scan.scanCallback() != null) {
                    // Every matching scan gets each advertisement through onScanResult with
                    // CALLBACK_TYPE_ALL_MATCHES, whatever its ScanSettings ask for; Android
                    // honours the requested callback type and a report delay, which delivers
                    // batches through onBatchScanResults instead.
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
    };

    /** Flags, the 16-bit service UUID FFE1 and the complete local name. */
    private static byte[] advertisement() {
        byte[] name = NAME.getBytes();
        byte[] bytes = new byte[3 + 4 + 2 + name.length];
        System.arraycopy(new byte[] {2, 0x01, 0x06, 3, 0x03, (byte) 0xE1, (byte) 0xFF, (byte) (name.length + 1), 0x09}, 0, bytes, 0, 9);
        System.arraycopy(name, 0, bytes, 9, name.length);
        return bytes;
    }

    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.setRssi(rssi);
        final BluetoothGattCallback appCallback = shadow.getGattCallback();
        final boolean reachable = on;
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (!reachable) {
                    // Nobody answers: the phone gives up with a time-out.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        dropLink(g, appCallback);
                    }
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt = g;
                    app = appCallback;
                    notify = rx;
                    connected = true;
                    notifying = false;
                } else if (g == gatt) {
                    connected = false;
                }
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                appCallback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                final String frame = new String(characteristic.getValue());
                appCallback.onCharacteristicWrite(g, characteristic, status);
                if (g == gatt && connected) {
                    received.add(frame);
                    radio.post(new Runnable() {
                        @Override
                        public void run() {
                            answer(frame);
                        }
                    });
                }
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
                appCallback.onReadRemoteRssi(g, value, status);
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt g, int status) {
                appCallback.onReliableWriteCompleted(g, status);
            }
        });
    }

    /** The link is lost: the phone's GATT is no longer connected and the app hears a failure. */
    private void dropLink(BluetoothGatt g, BluetoothGattCallback callback) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattCallback forwarder = shadow.getGattCallback();
        shadow.setGattCallback(null);
        g.disconnect();
        shadow.setGattCallback(forwarder);
        connected = false;
        callback.onConnectionStateChange(g, GATT_CONN_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED);
    }

    private void notifyApp(String text) {
        if (connected && notifying) {
            byte[] value = text.getBytes();
            notify.setValue(value);
            // The whole text goes out in one notification, however long it is; over a real BLE
            // link a notification carries at most the ATT MTU minus three bytes, so longer frames
            // would arrive in pieces.
            app.onCharacteristicChanged(gatt, notify, value);
        }
    }

    void answer(String frame) {
        String code = frame.length() >= 3 ? frame.substring(0, 3) : frame;
        String parameter = frame.substring(code.length()).trim();
        switch (code) {
            case "bc?":
                notifyApp(parameters() + "SLE" + sleep + "\r" + (high ? "RSH" : "RSL") + "\r\n");
                break;
            case "bc!":
                notifyApp(weightFrame());
                stable = true;
                break;
            case "ZOT":
                tare += reading();
                break;
            case "UKG":
            case "ULB":
                lb = code.equals("ULB");
                notifyApp(parameters() + unitText() + "\r\n");
                break;
            case "RSH":
            case "RSL":
                high = code.equals("RSH");
                notifyApp(code + "\r\n");
                break;
            case "SLE":
                sleep = Integer.parseInt(parameter);
                notifyApp("SLE" + sleep + "\r\n");
                break;
            case "CLZ":
                if (load == 0) {
                    zero = load;
                    tare = 0;
                    notifyApp("CLZOK\r\n");
                } else {
                    notifyApp("CLZNG\r\n");
                }
                break;
            case "CLF":
                int weight = Integer.parseInt(parameter);
                if (load - zero > 0) {
                    span = (lb ? weight / LB_PER_KG : weight) / (load - zero);
                    tare = 0;
                    calweight = weight;
                    notifyApp("CLFOK\rCWT" + calweight + "\r\n");
                } else {
                    notifyApp("CLFNG\r\n");
                }
                break;
            case "OFF":
                notifyApp("OFF\r\n");
                on = false;
                radio.post(this::loseLink);
                break;
            default:
                break;
        }
    }

    private String unitText() {
        return lb ? "lb" : "Kg";
    }

    /** CWT, DIV, DCI and CAP, each ended by CR; the capacity in the current unit. */
    private String parameters() {
        int capacity = (int) Math.round(lb ? capacityKg * LB_PER_KG : capacityKg);
        return "CWT" + calweight + "\rDIV" + division + "\rDCI" + decimals + "\rCAP" + capacity + "\r";
    }

    private double reading() {
        return (load - zero) * span - tare;
    }

    /** Type 'b', the display right-aligned in 8 chars, unit, stable and valve flags, battery, CR LF. */
    String weightFrame() {
        String display;
        if ((load - zero) * span > capacityKg) {
            display = "-OL-";
        } else {
            double scale = Math.pow(10, decimals);
            int step = high ? 1 : division;
            long counts = Math.round(reading() * (lb ? LB_PER_KG : 1) * scale / step) * step;
            display = String.format(Locale.ROOT, "%." + decimals + "f", counts / scale);
        }
        return String.format(Locale.ROOT, "b%8s%s%sc%02d\r\n", display, unitText(), stable ? "s" : "u", battery);
    }
}
