/*
 * Holds process-wide Bluetooth LE connection state in one eagerly created instance reached through
 * getInstance(). Static fields keep the platform BLE objects: manager, adapter, scanner, device,
 * scan record, GATT handle, service, TX/RX characteristics, and scan filters and settings. All of
 * them stay null until other code assigns them. Instance fields keep the pending command and its
 * parameters, status flags, tick counters and failure counts. initPara_mbs resets the command,
 * flags and counters, and setBle_Statue is the state setter that notifies listeners registered
 * through addPropertyChangeListener.
 */
package com.norravan.bluex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanSettings;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙BLE连接通信SOCKET
 */
public final class BlecomSocket {
    //蓝牙用UUID变量集中簿
    protected static final UUID UUID_SERVICE1 = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    /**
     * These UUIDs are parsed once, at class load, and are shared by every user of the class.
     */
    protected static final UUID UUID_SERVICE2 = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    //TX和RX很好记，一个是收，一个是写也就是由外部发送的
    protected static final UUID UUID_SERVICE3_ = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    protected static final UUID UUID_NOTIFY_ = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    protected static final UUID UUID_WRITE_ = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * The mixed-case hex is accepted because UUID.fromString parses case-insensitively. Equality
     * compares the parsed bits, not the text.
     */
    protected static final UUID UUID_SERVICE3__ = UUID.fromString("6e40fff0-B5A3-F393-E0A9-E50E24DCCA9E");
    protected static final UUID UUID_NOTIFY__ = UUID.fromString("6e40fff1-B5A3-F393-E0A9-E50E24DCCA9E");
    protected static final UUID UUID_WRITE__ = UUID.fromString("6e40fff2-B5A3-F393-E0A9-E50E24DCCA9E");

    //蓝牙用连接功能常量定义
    protected static final String DVC_AITCOOLv = "AITCOOLv"; //版本BLE识别符
    protected static final String DVC_AITCOOLn = "AITCOOLn"; //版本BLE识别符
    protected static final String DVC_BlueTekv = "BlueTekv"; //版本BLE识别符
    protected static final String DVC_BlueTekn = "BlueTekn"; //版本BLE识别符
    protected static final String DVC_BlueLinkv = "BlueLinkv"; //版本BLE识别符
    protected static final String DVC_BlueLinkn = "BlueLinkn"; //版本BLE识别符
    protected static final String DVC_BlueScalev = "BlueScalev"; //版本BLE识别符
    protected static final String DVC_BlueScalen = "BlueScalen"; //版本BLE识别符
    /**
     * The heartbeat counts writeMask to MAX_WRITE ticks and sends at HLF_WRITE and at MAX_WRITE.
     */
    protected static final long MAX_WRITE = 20;
    protected static final long HLF_WRITE = 10;
    protected static final long TX_FAIL = 10; //写(TX)失败后最大重复次数
    /**
     * The limit constants are long while the counters they bound are int, so any comparison
     * between them widens the counter to long.
     */
    protected static final long RX_FAIL = 10;
    protected static final long RX_ERROR = 5; //读(RX)数据错误后最大重复次数
    protected static final long HEART = 5;
    protected static final long MAX_HEART = 400;

    //蓝牙BLE初始化对象
    protected static BluetoothManager mBluetoothManager = null;
    protected static BluetoothAdapter mBluetoothAdapter = null;
    protected static BluetoothLeScanner mBluetoothLeScanner= null;
    protected static BluetoothDevice mBluetoothDevice = null; //扫描结果出现的蓝牙务必释放
    protected static ScanRecord mScanRecord = null; //扫描结果出现的蓝牙务必释放
    protected static BluetoothGatt mBluetoothGatt = null; //连接GATT器件
    protected static BluetoothGattService mGattService = null; //查看GATT器件
    protected static BluetoothGattCharacteristic mTxCharacteristic = null;    //读写所用特征值
    protected static BluetoothGattCharacteristic mRxCharacteristic = null;    //读写所用特征值
    protected static List<ScanFilter> bleScanFilters = null;
    protected static ScanSettings.Builder bleScanSettings = null;

    // 对外调用本对象属性的句柄，保证唯一来源。外界直接BlecomSocket.getInstance()来访问
    protected static BlecomSocket getInstance() {return mBleSocket;}
    /**
     * Created in the static initializer, so getInstance() never returns null. The JVM's class
     * initialization guarantees a single construction even under concurrent first access.
     */
    private static final BlecomSocket mBleSocket = new BlecomSocket();
    // 创建属性改变支持
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    /**
     * Together with toTXparai and toTXparaf, this describes the next outgoing command.
     * initPara_mbs sets it back to ScaleSocket.COM_ASK with zero parameters.
     */
    protected int toTXcom = 0;      // 蓝牙指令名称
    protected int toTXparai = 0;    // 蓝牙指令(自定义)参数
    protected float toTXparaf = 0f;    // 蓝牙指令(自定义)的值
    protected SBLE ble_Statue = SBLE.isNothing; // 蓝牙连接状态机
    protected boolean ble_isWriting = false;    // 蓝牙TX通道发送
    protected boolean ble_isReceived = false;   // 蓝牙RX通道收到数据状态
    protected boolean new_Write = false;
    protected boolean need_Check = false;
    protected boolean beat_HOU = false;

    protected int writeMask = 0;                // 蓝牙TX发送错误计时
    protected int heartMask = 0;                // 蓝牙TX发送计时，达到MAX_HEART必须发心跳
    protected int countTxFail = 0;              // TX发送蓝牙失败计数
    protected int countRxFail = 0;              // RX接收蓝牙失败计数

    /**
     * Kept as "MAC" until a real address is stored. initPara_mbs does not touch this field or
     * myRssi, so both survive a reset.
     */
    protected String bakAddress = "MAC";        // 目标蓝牙通信MAC字符串
    /**
     * Starts at -95, a weak-signal value, before any RSSI has been read.
     */
    protected Integer myRssi = -95;             // 读到的RSSI值

    /**
     * 初始化蓝牙BLE变量
     */
    protected void initPara_mbs() {
        toTXcom = ScaleSocket.COM_ASK;
        toTXparai = 0;
        toTXparaf = 0f;
        ble_isWriting = false;
        ble_isReceived = false;
        // Unlike the other flags, this one is reset to true rather than false.
        new_Write = true;
        need_Check = false;
        beat_HOU = false;

        writeMask = 0;
        heartMask =0;
        countTxFail = 0;
        countRxFail = 0;
    }

    /**
     * Setting the same state twice fires no event, because enum constants compare equal. Listeners
     * run synchronously on the calling thread, before this method returns.
     */
    public void setBle_Statue(SBLE ble_Statue) {
        SBLE oldValue = this.ble_Statue;
        this.ble_Statue = ble_Statue;
        changeSupport.firePropertyChange("ble_Statue", oldValue, ble_Statue);  // 参数用英文
    }
    // 添加侦听器
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // Adding the same listener twice makes it receive each event twice. Each remove call drops
        // only one of those registrations.
        changeSupport.addPropertyChangeListener(listener);
    }
    // 移除侦听器
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * 实现单例
     */
    private BlecomSocket() {
    }
}
