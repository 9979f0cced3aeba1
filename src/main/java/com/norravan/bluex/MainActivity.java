/*
 * Connects to a scale over Bluetooth LE, sends it commands and shows its readings in kilograms,
 * pounds and ounces. The link moves through the SBLE states kept in mbs.ble_Statue: scan or
 * reconnect to a saved address, discover the services, then work, pause or stop. The activity
 * lifecycle and the ON/OFF button drive these moves. UI handlers put a command into one pending
 * slot guarded by mylock. A heartbeat on a background looper then writes it to the send
 * characteristic, waits for a reply and retries. Notifications from the receive characteristic are
 * parsed into mss, and the results are posted to the main thread for display.
 */
package com.norravan.bluex;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norravan.util.FileUtils;
import com.norravan.util.SoftKeyBoardListener;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;

/**
 * Three threads touch the shared state here: the main thread (views, handler_nor), mHandlerThread
 * (the heartbeat) and the Bluetooth callback thread (mScanCallback, mGattCallback). They hand off
 * work through handler_nor posts, runOnUiThread and mylock.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
	private static final String TAG = "MainActivity";
	/**
	 * mss holds the parsed scale data and the outgoing frame, and mbs holds the link state,
	 * counters and send flags. All three threads read and write both objects.
	 */
	private ScaleSocket mss = ScaleSocket.getInstance();
	private BlecomSocket mbs = BlecomSocket.getInstance();

	/**
	 * Its looper runs mbs_StartHeartBeat. It is started in onCreate and quit in
	 * clearHandlerCallbacks, and a Java thread cannot be started twice.
	 */
	private HandlerThread mHandlerThread = new HandlerThread("YJScaleBleThread");
	/**
	 * Created in doBusiness on mHandlerThread's looper, so it stays null until the first onResume.
	 */
	private Handler handler_heart = null;
	/**
	 * Built while the activity is constructed on the main thread, so mbs_UpdateActivity,
	 * mbs_PowerOn and mbs_WriteFailure posted through it run on the main thread.
	 */
	private Handler handler_nor = new Handler();//主线程
	private Runnable runnableDelay;
	/**
	 * Guards the pending-command slot (this_toTXcom, this_toTXparai, this_toTXparaf) together with
	 * mbs.new_Write. UI handlers fill the slot and to_new_write empties it on the heartbeat
	 * thread.
	 */
	private Lock mylock = new ReentrantLock();//锁
	private Handler handlerDelay = new Handler(Looper.getMainLooper());

	/**
	 * One pending command only. A command queued before the heartbeat takes the previous one
	 * overwrites it.
	 */
	private int this_toTXcom;
	private int this_toTXparai;
	private float this_toTXparaf;

	private CustomTitleBar titleBar;

	private TextView tv_battery, tv_hold, tv_stable, tv_RESOL, tv_weightKg, tv_weightLb, tv_weightOz;
	private ImageView iv_hold, iv_stable, iv_battery;

	private TextView btnOff, btnHold, btnUnits, btnCalibrate, btnTare, btnScan, btnComment, tvComments;
	private EditText tvCommentsInput;
	private LinearLayout layoutLBOZ;
	private LinearLayout layoutCommentsInput, layoutDisconnectBg;

	/**
	 * Reset to 0 when a COM_FLW reply is processed in mbs_UpdateActivity.
	 */
	private Float setflow = 0f;
	private String setpsw = "999";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_homepage);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		titleBar = findViewById(R.id.titlebar);
		titleBar.showRightButton(true);
		titleBar.showBleLogo(false);

		iv_battery = findViewById(R.id.imageViewBattery);
		iv_hold = findViewById(R.id.imageViewRun);
		iv_stable = findViewById(R.id.imageViewStable2);
		tv_battery = findViewById(R.id.textViewBattery);
		tv_hold = findViewById(R.id.textViewRun);
		tv_stable = findViewById(R.id.textViewStable2);
		tv_weightKg = findViewById(R.id.tvWeightKG);
		tv_weightLb = findViewById(R.id.tvWeightLB);
		tv_weightOz = findViewById(R.id.tvWeightOZ);
		tv_RESOL = findViewById(R.id.textViewRESOL2);

		btnOff = findViewById(R.id.btnOff);
		btnHold = findViewById(R.id.btnHold);
		btnComment = findViewById(R.id.btnComments);
		btnCalibrate = findViewById(R.id.btnCalibrate);
		btnScan = findViewById(R.id.btnScan);
		btnTare = findViewById(R.id.btnTare);
		btnUnits = findViewById(R.id.btnUnits);
		tvComments = findViewById(R.id.tvComments);
		tvCommentsInput = findViewById(R.id.tvCommentsInput);
		layoutCommentsInput = findViewById(R.id.layoutCommentsInput);
		layoutLBOZ = findViewById(R.id.layoutLBOZ);
		layoutDisconnectBg = findViewById(R.id.layout_disconnect_bg);

		btnOff.setOnClickListener(this);
		btnHold.setOnClickListener(this);
		btnComment.setOnClickListener(this);
		btnCalibrate.setOnClickListener(this);
		btnScan.setOnClickListener(this);
		btnTare.setOnClickListener(this);
		btnUnits.setOnClickListener(this);
		titleBar.setRightIconOnClickListener(this);
		titleBar.setLeftIconOnClickListener(this);
		tvCommentsInput.setOnClickListener(this);
		tvComments.setOnClickListener(this);
		layoutCommentsInput.setOnClickListener(this);

		// The heartbeat thread is started here, before onResume, because doBusiness needs its
		// looper.
		initBlecomSocket();
		mHandlerThread.start();

		Log.e(TAG, "onCreate");

		// When the keyboard opens, the keyboard height is added to the comment field's bottom
		// margin so the field stays above it. When the keyboard closes, the margin returns to a
		// fixed 20.
		SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
			@Override
			public void keyBoardShow(int height) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvCommentsInput.getLayoutParams();
				params.bottomMargin = params.bottomMargin + height;
				tvCommentsInput.setLayoutParams(params);
			}

			@Override
			public void keyBoardHide(int height) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvCommentsInput.getLayoutParams();
				params.bottomMargin = 20;
				tvCommentsInput.setLayoutParams(params);
			}
		});

		// Selected btnOff means the disconnected look, and changeBleConnectState(true) clears it.
		btnOff.setSelected(true);
	}

	/**
	 * 初始化业务逻辑
	 */
	public void doBusiness(Context context) {
		// Runs on every onResume. It first continues the BLE state machine from where it stopped,
		// then resets both shared objects and the pending command, and finally arms the heartbeat
		// to fire after one HEART delay.
		checkBlecomDevice();

		mbs.initPara_mbs();
		mss.initPara_mss();
		run_initPara_this();

		// A fresh Handler is made on each resume, bound to the same background looper.
		handler_heart = new Handler(mHandlerThread.getLooper());
		handler_heart.removeCallbacks(mbs_StartHeartBeat);
		handler_heart.postDelayed(mbs_StartHeartBeat, BlecomSocket.HEART);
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
		// Each return to this screen, including coming back from the settings, search or about
		// pages, resumes a paused link or restarts a scan or connect.
		doBusiness(this);
		Log.e(TAG, "onResume");
	}

	@Override
	protected void onPause() {
		Log.e(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		// While hidden, a scan or connect is stopped and a working link is paused.
		// pauseBlecomDevice decides which states survive.
		pauseBlecomDevice();
		Log.e(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		//删除所有定时器
		clearHandlerCallbacks();

		//释放蓝牙资源
		deleteBlecomDevice();
		Log.e(TAG, "onDestroy");

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btnOff:// 断开设备
				handleBtnOffClicked();
				break;
			case R.id.btnUnits:// Units切换
				handleBtnUnitClicked();
				break;
			case R.id.btnTare:// 去皮
				handleBtnTareClicked();
				break;
			case R.id.btnHold:// 测量锁定
				handleBtnHoldClicked();
				break;
			case R.id.btnCalibrate:// 校准入口
				openSettingsPage();
				break;
			case R.id.btnScan:// 扫描入口
				openSearchPage();
				break;
			case R.id.btnComments:
			case R.id.btnCommentsInput:
			case R.id.layoutCommentsInput:// 备注编辑入口
			case R.id.tvComments:// 备注编辑入口
				openCommentsView();
				break;
			case R.id.navigationbar_rightImage:
				handleSaveScreenToPhotos();
				break;
			case R.id.navigationbar_leftImage:// 关于页面
				openAboutPage();
				break;
			default:
				break;
		}
	}

	/**
	 * Reads the whole private file "my_ble_mac" as the last connected address. A valid address
	 * becomes both mbs.bakAddress and BlecomSocket.mBluetoothDevice, so the next connect can skip
	 * scanning. A missing file or malformed text leaves the device unchanged and sets bakAddress
	 * to the "MAC" marker. That marker never equals a real address, so saveMACforBLEtoFile will
	 * write again.
	 */
	private void getMACforBLEfromFile() {

		String address = null;
		try {
			FileInputStream fileInputStream = openFileInput("my_ble_mac");
			byte[] bytes = new byte[fileInputStream.available()];
			fileInputStream.read(bytes);
			fileInputStream.close();
			address = new String(bytes);
		} catch (Exception e) {
			e.printStackTrace();

			mbs.bakAddress = "MAC";
		}

		// checkBluetoothAddress returns false for null, so a failed read ends in the else branch.
		if (BluetoothAdapter.checkBluetoothAddress(address)) {

			mbs.bakAddress = address;

			BlecomSocket.mBluetoothDevice = BlecomSocket.mBluetoothAdapter.getRemoteDevice(address);

			Log.e(TAG, "read address " + mbs.bakAddress);
		} else {
			mbs.bakAddress = "MAC";
		}
	}

	/**
	 * Writes the connected device's address only when it differs from bakAddress, so a reconnect
	 * to the same scale does not rewrite the file. MODE_PRIVATE replaces the old content.
	 * mBluetoothDevice must be non-null here. A failed write resets bakAddress to "MAC", so the
	 * next call tries again.
	 */
	private void saveMACforBLEtoFile() {
		if (!mbs.bakAddress.equals(BlecomSocket.mBluetoothDevice.getAddress())) {
			//只有新的MAC字符串与原文件不同时才保存
			//获取当前Mac地址并写入文件
			String address = BlecomSocket.mBluetoothDevice.getAddress();
			try {
				FileOutputStream fileOutputStream = openFileOutput("my_ble_mac", Context.MODE_PRIVATE);
				fileOutputStream.write(address.getBytes());
				fileOutputStream.close();
				Log.e(TAG, "save address " + BlecomSocket.mBluetoothDevice.getAddress());
				mbs.bakAddress = BlecomSocket.mBluetoothDevice.getAddress();
			} catch (Exception e) {
				e.printStackTrace();
				mbs.bakAddress = "MAC";
			}
		}

	}

	/**
	 * Both requests below are asynchronous: the code does not wait for the permission answer or
	 * for the user to switch Bluetooth on. A null manager or adapter ends the activity. If the
	 * adapter is still off when isEnabled is checked, the state becomes isNothing. The next
	 * checkBlecomDevice call, on resume after the enable dialog, then runs this method again.
	 */
	private void initBlecomSocket() {

		// Android 6.0 及以上版本需要位置权限才能扫描蓝牙设备
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new
						String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
			}
		}

		FileUtils.checkToRequestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// 初始化蓝牙适配器
		BlecomSocket.mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

		if (BlecomSocket.mBluetoothManager == null) {
			Toast.makeText(this, R.string.text_warning_no_ble, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		BlecomSocket.mBluetoothAdapter = BlecomSocket.mBluetoothManager.getAdapter();
		if (BlecomSocket.mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.text_warning_no_ble, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// 如果蓝牙没打开，则提示启动蓝牙
		if (!BlecomSocket.mBluetoothAdapter.isEnabled()) {
			final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(enableBtIntent);
		}

		// 取出之前保存的mac地址(AA:BB:CC:DD:EE:FF) 有则重连上次断开的设备
		if (BlecomSocket.mBluetoothAdapter.isEnabled()) {
			getMACforBLEfromFile();
		}

		// 打开蓝牙，进行后续操作
		if (BlecomSocket.mBluetoothAdapter.isEnabled()) {
			// Scanner, filters and settings are kept in static BlecomSocket fields for
			// startBluetoothLeScan. stopScan first drops any earlier registration of
			// mScanCallback. LOW_LATENCY with a report delay of 0 delivers each match to
			// onScanResult at once instead of in batches.
			BlecomSocket.mBluetoothLeScanner = BlecomSocket.mBluetoothAdapter.getBluetoothLeScanner();
			BlecomSocket.mBluetoothLeScanner.stopScan(mScanCallback);
			BlecomSocket.bleScanFilters = ScaleSocket.getScanFilter();
			BlecomSocket.bleScanSettings = new ScanSettings.Builder();
			BlecomSocket.bleScanSettings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
			BlecomSocket.bleScanSettings.setReportDelay(0L);
			// Only the next state is chosen here, and checkBlecomDevice starts the work. Example:
			// a valid saved address set mBluetoothDevice above, so the state is isConnecting and
			// onResume connects without scanning.
			if (BlecomSocket.mBluetoothDevice == null) {
				mbs.ble_Statue = SBLE.isScanning;
				Log.e(TAG, "BlecomSocket is inited");
			} else {
				mbs.ble_Statue = SBLE.isConnecting;
				Log.e(TAG, "mBluetoothDevice is inited");
			}
		} else {
			// 禁用设备
			mbs.ble_Statue = SBLE.isNothing;
			Log.e(TAG, "mBluetoothAdapter is disable");
		}
	}

	/**
	 * Continues from the current state. isInited, isDiscovering and isWorking do nothing here, so
	 * a link left at isInited only restarts through the ON/OFF button.
	 */
	private void checkBlecomDevice() {

		switch (mbs.ble_Statue) {
			case isNothing:
				initBlecomSocket();
				break;
			case isScanning:
				startBluetoothLeScan();
				break;
			case isConnecting:
				startBluetoothLeConnect();
				break;
			case isPaused:
				//从暂停状态回复到工作状态
				mbs.ble_Statue = SBLE.isWorking;
				// mbs_PowerOn touches views and re-enables notifications, so it is posted to the
				// main thread.
				handler_nor.post(mbs_PowerOn);
				break;
			default:
				break;
		}
	}

	/**
	 * Called from onStop and from the GATT callbacks. Scanning and connecting drop to isInited, so
	 * a resume will not restart them. isDiscovering keeps its state after the disconnect.
	 * isWorking becomes isPaused with notifications off, so checkBlecomDevice can resume it
	 * without reconnecting. The heartbeat keeps ticking but sends nothing outside isWorking.
	 */
	private void pauseBlecomDevice() {

		switch (mbs.ble_Statue) {
			case isScanning:
				mbs.ble_Statue = SBLE.isInited;
				if (BlecomSocket.mBluetoothLeScanner != null) {
					BlecomSocket.mBluetoothLeScanner.stopScan(mScanCallback);
				}
				break;
			case isConnecting:
				mbs.ble_Statue = SBLE.isInited;
				if (BlecomSocket.mBluetoothGatt != null) {
					BlecomSocket.mBluetoothGatt.disconnect();
				}
				break;
			case isDiscovering:
				if (BlecomSocket.mBluetoothAdapter != null && BlecomSocket.mBluetoothAdapter.isDiscovering()) {
					BlecomSocket.mBluetoothAdapter.cancelDiscovery();
				}
				if (BlecomSocket.mBluetoothGatt != null) {
					BlecomSocket.mBluetoothGatt.disconnect();
				}
				break;
			case isWorking: // 工作状态，则暂停服务
				mbs.ble_Statue = SBLE.isPaused;
				BlecomSocket.mBluetoothGatt.setCharacteristicNotification(BlecomSocket.mRxCharacteristic, false);
				BlecomSocket.mBluetoothGatt.abortReliableWrite();
				break;
			default:
				break;
		}
	}

	/**
	 * Full teardown for onDestroy. It stops any scan or discovery, disconnects and closes the GATT
	 * client, then clears every static BlecomSocket handle so a later initBlecomSocket starts from
	 * scratch. The toast appears only when a GATT client existed.
	 */
	private void deleteBlecomDevice() {

		// 如果处于连接状态，则停止服务
		if (mbs.ble_Statue == SBLE.isWorking) {
			BlecomSocket.mBluetoothGatt.setCharacteristicNotification(BlecomSocket.mRxCharacteristic, false);
			BlecomSocket.mBluetoothGatt.abortReliableWrite();
		}

		//释放资源
		if (BlecomSocket.mBluetoothLeScanner != null) {
			BlecomSocket.mBluetoothLeScanner.stopScan(mScanCallback);
		}
		if (BlecomSocket.mBluetoothAdapter != null) {
			if (BlecomSocket.mBluetoothAdapter.isDiscovering()) {
				BlecomSocket.mBluetoothAdapter.cancelDiscovery();
			}
		}
		if (BlecomSocket.mBluetoothGatt != null) {
			BlecomSocket.mBluetoothGatt.disconnect();
			BlecomSocket.mBluetoothGatt.close();

			Toast.makeText(this, R.string.text_warning_ble_stop, Toast.LENGTH_SHORT).show();
		}
		BlecomSocket.mBluetoothManager = null;
		BlecomSocket.mBluetoothAdapter = null;
		BlecomSocket.mBluetoothLeScanner = null;
		BlecomSocket.mBluetoothDevice = null;
		BlecomSocket.mScanRecord = null;
		BlecomSocket.mBluetoothGatt = null;
		BlecomSocket.mGattService = null;
		BlecomSocket.mTxCharacteristic = null;
		BlecomSocket.mRxCharacteristic = null;

		BlecomSocket.bleScanFilters = null;
		BlecomSocket.bleScanSettings = null;

		mbs.ble_Statue = SBLE.isNothing;
	}

	/**
	 * handler_heart is assigned in doBusiness, so this expects onResume to have run at least once.
	 * Quitting the thread stops all further heartbeat ticks.
	 */
	private void clearHandlerCallbacks() {
		handler_heart.removeCallbacks(mbs_StartHeartBeat);

		handler_nor.removeCallbacks(mbs_UpdateActivity);
		handler_nor.removeCallbacks(mbs_WriteFailure);
		handler_nor.removeCallbacks(mbs_PowerOn);

		mHandlerThread.quit();
	}

	/**
	 * 初始化控制指令
	 */
	private void run_initPara_this() {

		// COM_ASK is the default command. to_new_write sends whatever this slot holds once
		// mbs.new_Write is set.
		this_toTXcom = ScaleSocket.COM_ASK;
		this_toTXparai = 0;
		this_toTXparaf = 0;
	}

	/**
	 * 开始扫描
	 */
	private void startBluetoothLeScan() {
		// The flag is cleared in onConnectionStateChange on STATE_CONNECTED. While it is set,
		// neither a scan nor a connect starts.
		if (mss.disconnectedByUser) {
			Log.e(TAG, "cancel do connecting,cause by disconnectedByUser");
			return;
		}

		// Clearing mBluetoothDevice and mScanRecord lets the device found by this scan replace the
		// remembered one. Without a scanner the state becomes isNothing, which routes the next
		// checkBlecomDevice to initBlecomSocket.
		if (BlecomSocket.mBluetoothLeScanner != null) {
			// 清除上次缓存
			BlecomSocket.mBluetoothLeScanner.stopScan(mScanCallback);
			BlecomSocket.mBluetoothDevice = null;
			BlecomSocket.mScanRecord = null;
			BlecomSocket.mBluetoothLeScanner.startScan(
					BlecomSocket.bleScanFilters,
					BlecomSocket.bleScanSettings.build(),
					mScanCallback);

			mbs.ble_Statue = SBLE.isScanning;
			Log.e(TAG, "Start BLE Scanning");
		} else {
			mbs.ble_Statue = SBLE.isNothing;
			Log.e(TAG, "mBluetoothLeScanner is null");
		}
	}

	/**
	 * 开始连接
	 */
	private void startBluetoothLeConnect() {
		if (mss.disconnectedByUser) {
			Log.e(TAG, "cancel do connecting,cause by disconnectedByUser");
			return;
		}
		// 取出之前保存的mac地址(AA:BB:CC:DD:EE:FF) 有则重连上次断开的设备
		if (BlecomSocket.mBluetoothDevice == null) {
			getMACforBLEfromFile();
		}
		if (BlecomSocket.mBluetoothDevice != null) {
			Log.e(TAG, "检查到上次连接过的ble设备");
			// 连接设备
			if (BlecomSocket.mBluetoothGatt != null) {
				BlecomSocket.mBluetoothGatt.disconnect();
				BlecomSocket.mBluetoothGatt.close();
			}
			BlecomSocket.mBluetoothGatt = BlecomSocket.mBluetoothDevice.connectGatt(this, false, mGattCallback);

			mbs.ble_Statue = SBLE.isConnecting;
			Log.e(TAG, "Start BLE Connecting");
			BlecomSocket.mBluetoothGatt.connect();
		} else {
			// With no known device this only marks isScanning. The scan itself starts at the next
			// checkBlecomDevice call or ON/OFF press.
			mbs.ble_Statue = SBLE.isScanning;
			Log.e(TAG, "检查从没有连接过ble设备");
		}
	}

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);

			// A failed scan drops to isInited, so only the ON/OFF button restarts it.
			BlecomSocket.mBluetoothLeScanner.stopScan(mScanCallback);
			mbs.ble_Statue = SBLE.isInited;

			Log.e(TAG, "BLE scan failed and will stop scan");
		}

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			super.onScanResult(callbackType, result);

			// The first result wins. The scan stops at once so later matches cannot start
			// competing connections, and the device and scan record are kept on BlecomSocket.
			BlecomSocket.mBluetoothLeScanner.stopScan(mScanCallback);

			BlecomSocket.mBluetoothDevice = result.getDevice();
			BlecomSocket.mScanRecord = result.getScanRecord();

			mbs.ble_Statue = SBLE.isConnecting;

			Log.e(TAG, "onScanFound " + BlecomSocket.mBluetoothDevice.getName() + ": " + BlecomSocket.mBluetoothDevice.getAddress());

			startBluetoothLeConnect();
		}

	};

	/**
	 * 改变蓝牙连接状态的ui显示
	 *
	 * @param connect 是否连接
	 */
	private void changeBleConnectState(final boolean connect) {
		// Scan and GATT callbacks call this off the main thread, so the view changes go through
		// runOnUiThread. Connected hides the disconnect overlay, enables the comment and calibrate
		// buttons and shows the BLE logo.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int visibility = View.VISIBLE;
				if (connect) {
					btnOff.setSelected(false);
					visibility = View.INVISIBLE;
				} else {
					btnOff.setSelected(true);
				}
				btnComment.setClickable(connect);
				btnCalibrate.setClickable(connect);
				titleBar.showBleLogo(connect);
				layoutDisconnectBg.setVisibility(visibility);
			}
		});
	}

	// GATT获取蓝牙服务和设备通信的主要类
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			// Any error status: a working link reconnects directly to the known device and
			// refreshes the saved address, unless the last sent command was COM_OFF. An error at
			// any earlier stage falls back to a fresh scan. The return keeps newState from being
			// acted on.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				BlecomSocket.mBluetoothGatt.disconnect();
				if (mbs.ble_Statue == SBLE.isWorking) {
					changeBleConnectState(false);
					// pauseBlecomDevice turns isWorking into isPaused with notifications off. The
					// setBle_Statue calls below then replace that state.
					pauseBlecomDevice();

					// COM_OFF is the power-off request. After it, the phone stays at isInited
					// instead of reconnecting.
					if (mss.tx_com == ScaleSocket.COM_OFF) {
						//关机指令已发出，手机端恢复到连接前状态
						mbs.setBle_Statue(SBLE.isInited);
						Log.e(TAG, "BLE will be paused");
					} else {
						Log.e(TAG, "mss.disconnectedByUser is ->: " + mss.disconnectedByUser);
						mbs.setBle_Statue(SBLE.isConnecting);
						Log.e(TAG, "BLE disconnected and will do connect");
						//直接连接
						startBluetoothLeConnect();
						saveMACforBLEtoFile();
					}
				} else {
					Log.e(TAG, "mss.disconnectedByUser is ->: " + mss.disconnectedByUser);
					//如果是连接阶段出现异常，手机端恢复到扫描前状态，重新扫描
					mbs.setBle_Statue(SBLE.isScanning);
					Log.e(TAG, "BLE connect failed and will do scan");
					//直接再扫描
					startBluetoothLeScan();
				}
				return;
			}

			switch (newState) {
				case BluetoothProfile.STATE_CONNECTED: // 当GATT服务连接上后 要寻找设备
					mss.disconnectedByUser = false;
					changeBleConnectState(true);
					mbs.setBle_Statue(SBLE.isDiscovering);
					Log.e(TAG, "BLE connected and will do discovering");
					BlecomSocket.mBluetoothGatt.discoverServices(); // 发现服务

					// If the stored device reports no name and the connected device has the same
					// address, the device object from gatt is kept instead.
					if ((BlecomSocket.mBluetoothDevice != null)
							&& (BlecomSocket.mBluetoothDevice.getName() == null)
							&& (gatt.getDevice() != null)
							&& (gatt.getDevice().getAddress().equals(BlecomSocket.mBluetoothDevice.getAddress()))
					) {
						BlecomSocket.mBluetoothDevice = gatt.getDevice();
					}
					break;
				// A clean disconnect only marks isConnecting. The reconnect happens at the next
				// checkBlecomDevice call.
				case BluetoothProfile.STATE_DISCONNECTED: // 当GATT服务断开或未连接上
					changeBleConnectState(false);
					mbs.setBle_Statue(SBLE.isConnecting);
					Log.e(TAG, "BLE none serviced");
					break;
				default:
					break;
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			// Service and characteristics are matched by a substring of the UUID string, and the
			// first match wins: "fff0" for the service, "fff1" for receive, "fff2" for send.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				//获取自己服务信息
				for (BluetoothGattService gattService : BlecomSocket.mBluetoothGatt.getServices()) {
					if (gattService.getUuid().toString().contains("fff0")) {
						BlecomSocket.mGattService = BlecomSocket.mBluetoothGatt.getService(gattService.getUuid());
						break;
					}
				}
				//获取特征值
				for (BluetoothGattCharacteristic characteristic : BlecomSocket.mGattService.getCharacteristics()) {
					if (characteristic.getUuid().toString().contains("fff1")) { // 接收特征值
						BlecomSocket.mRxCharacteristic = BlecomSocket.mGattService.getCharacteristic(characteristic.getUuid());
						break;
					}
				}
				for (BluetoothGattCharacteristic characteristic : BlecomSocket.mGattService.getCharacteristics()) {
					if (characteristic.getUuid().toString().contains("fff2")) { // 发送特征值
						BlecomSocket.mTxCharacteristic = BlecomSocket.mGattService.getCharacteristic(characteristic.getUuid());
						break;
					}
				}
				// Each descriptor of the receive characteristic gets the notify value if the
				// characteristic supports notify, otherwise the indicate value, and is then
				// written. Notify wins when both are supported.
				for (BluetoothGattDescriptor descriptor : BlecomSocket.mRxCharacteristic.getDescriptors()) {
					if (descriptor != null) {
						if ((BlecomSocket.mRxCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						} else if ((BlecomSocket.mRxCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
						}
						BlecomSocket.mBluetoothGatt.writeDescriptor(descriptor);
					}
				}
				Log.e(TAG, "BLE discovered and will go working");
				// Counters and the pending command are reset before the state becomes isWorking.
				// This gives the heartbeat a clean start with the default command COM_ASK.
				saveMACforBLEtoFile();
				mbs.initPara_mbs();
				mss.initPara_mss();
				run_initPara_this();
				mbs.setBle_Statue(SBLE.isWorking);
				// Runs on the main thread to enable local notification delivery and switch the UI
				// to connected.
				handler_nor.post(mbs_PowerOn);
			} else {
				// A discovery failure goes back to connecting rather than scanning.
				mbs.ble_Statue = SBLE.isConnecting;
				Log.e(TAG, "BLE discovering failed and will do connect");
				startBluetoothLeConnect();
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);

			// A failed write is retried on the main thread with the same bytes, and ble_isWriting
			// stays true meanwhile. Only success clears the flag, which the heartbeat needs before
			// it sends again.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				// 写入失败
				handler_nor.post(mbs_WriteFailure);
			} else {
				// 写入成功
				mbs.ble_isWriting = false;
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);

			// This flag decides which limit, RX_ERROR or RX_FAIL, the heartbeat uses while a reply
			// is awaited.
			mbs.ble_isReceived = true;

			// 解析接收到的数据
			mss.disAssembleReceive(characteristic.getValue());

			// 放到主线程更新界面
			handler_nor.post(mbs_UpdateActivity);

			//通知订阅者更新界面
			EventBus.getDefault().post(new MessageEvent(mss.getRxString()));
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
			// The read is requested by the heartbeat after each COM_HOU.
			mbs.myRssi = rssi;
		}
	};

	private Runnable mbs_PowerOn = new Runnable() {
		@Override
		public void run() {
			changeBleConnectState(true);
			BlecomSocket.mBluetoothGatt.setCharacteristicNotification(BlecomSocket.mRxCharacteristic, true);
			BlecomSocket.mBluetoothGatt.executeReliableWrite();
		}
	};

	/**
	 * writeToBLE() resends the bytes returned by mss.getTxBytes() without assembling them again.
	 */
	private Runnable mbs_WriteFailure = new Runnable() {
		@Override
		public void run() {
			writeToBLE();
		}
	};

	/**
	 * 通信的发起线程
	 */
	private Runnable mbs_StartHeartBeat = new Runnable() {
		@Override
		public void run() {
			// The next tick is re-posted first, so the timer keeps running even when the body
			// returns early. removeCallbacks keeps at most one queued copy on handler_heart.
			handler_heart.removeCallbacks(mbs_StartHeartBeat);
			handler_heart.postDelayed(this, BlecomSocket.HEART);

			// At 5 ms per tick, 400 ticks raise beat_HOU about every 2000 ms. That flag triggers
			// the periodic COM_HOU write and an RSSI read.
			mbs.heartMask++;
			if (mbs.heartMask >= BlecomSocket.MAX_HEART) {
				mbs.heartMask = 0;
				mbs.beat_HOU = true;
			}

			// The send logic runs only on ticks where writeMask reaches MAX_WRITE (then reset to
			// 0) or equals HLF_WRITE. Every other tick returns here after the counters are
			// updated.
			mbs.writeMask++;
			if (mbs.writeMask >= BlecomSocket.MAX_WRITE) {
				mbs.writeMask = 0;
			} else if (mbs.writeMask != BlecomSocket.HLF_WRITE) {
				return;
			}

			// While a write is unconfirmed, blocked send ticks are counted. Once countTxFail
			// exceeds TX_FAIL the flag is forced off, so a lost write callback cannot stall the
			// link. If TX_FAIL were 3, counts 0 to 3 would each be incremented and the flag would
			// clear on the fifth blocked tick.
			if (mbs.ble_isWriting) {
				if (mbs.countTxFail > BlecomSocket.TX_FAIL) {
					mbs.countTxFail = 0;
					mbs.ble_isWriting = false;
					Log.e(TAG, "countTxFail isWriting " + mss.getTxString());
				} else {
					mbs.countTxFail++;
				}
			} else {
				// 写操作已完成
				if (mbs.ble_Statue == SBLE.isWorking) {

					// need_Check means the last new command expects a reply. When mss.isChecked is
					// true, the reply counts as confirmed and the next send happens now: a queued
					// command first, otherwise COM_HOU. Otherwise the same bytes are resent once
					// countRxFail exceeds RX_ERROR if any notification arrived since the send, or
					// RX_FAIL if none did.
					if (mbs.need_Check) {
						if (mss.isChecked) {
							mss.isChecked = false;
							if (mbs.new_Write) {
								to_new_write();
								Log.e(TAG, "isChecked to new: " + mss.getTxString());
							} else {
								to_hou_write();
								Log.e(TAG, "isChecked to hou: " + mss.getTxString());
							}
						} else {
							if (mbs.ble_isReceived) {
								if (mbs.countRxFail > BlecomSocket.RX_ERROR) {
									mbs.countRxFail = 0;
									writeToBLE();
									Log.e(TAG, "countTxFail RX_ERROR " + mss.getTxString());
								} else {
									mbs.countRxFail++;
								}
							} else {
								if (mbs.countRxFail > BlecomSocket.RX_FAIL) {
									mbs.countRxFail = 0;
									writeToBLE();
									Log.e(TAG, "countTxFail RX_FAIL " + mss.getTxString());
								} else {
									mbs.countRxFail++;
								}
							}
						}
					} else {
						// Without a pending check, a queued command goes ahead of the periodic
						// COM_HOU. COM_HOU and the RSSI read happen only after heartMask has
						// raised beat_HOU.
						if (mbs.new_Write) {
							to_new_write();
							Log.e(TAG, "new TXD: " + mss.getTxString());
						} else {
							if (mbs.beat_HOU) {
								to_hou_write();
								BlecomSocket.mBluetoothGatt.readRemoteRssi();
							}
						}
					}
				}
			}
		}
	};

	/**
	 * 通信的处理线程
	 */
	private Runnable mbs_UpdateActivity = new Runnable() {
		@Override
		public void run() {
			// Dispatches on mss.rx_com, the command of the last parsed notification. This runs on
			// the main thread.
			switch (mss.rx_com) {
				case ScaleSocket.COM_weight:
					// While hold is on, the weight, stability and battery shown stay frozen.
					if (!mss.dvchold) {
						caculateWeightDisplay();
						if (mss.dvcstable) {
							iv_stable.setImageDrawable(getResources().getDrawable(R.drawable.stable));
							tv_stable.setText(R.string.status_stable);
						} else {
							iv_stable.setImageDrawable(getResources().getDrawable(R.drawable.unstable));
							tv_stable.setText(R.string.status_unstable);
						}

						String strBatty = Integer.toString(mss.battery) + "%";
						tv_battery.setText(strBatty);
						// Battery bands are 0, below 20, below 50, below 80, and the rest. For
						// example, 45 shows battery_50.
						if (mss.battery == 0) {
							iv_battery.setImageDrawable(getResources().getDrawable(R.drawable.battery_0));
						} else if (mss.battery < 20) {
							iv_battery.setImageDrawable(getResources().getDrawable(R.drawable.battery_20));
						} else if (mss.battery < 50) {
							iv_battery.setImageDrawable(getResources().getDrawable(R.drawable.battery_50));
						} else if (mss.battery < 80) {
							iv_battery.setImageDrawable(getResources().getDrawable(R.drawable.battery_80));
						} else {
							iv_battery.setImageDrawable(getResources().getDrawable(R.drawable.battery_100));
						}
					}
					break;
				case ScaleSocket.COM_ASK:
					// A high-resolution report is answered by queuing COM_RSL.
					// checkSendCmdReslHigh(false) only queues it while dvcrohigh is true.
					if (mss.dvcrohigh) {
						tv_RESOL.setText(R.string.status_resolution_high);

						checkSendCmdReslHigh(false);
					} else {
						tv_RESOL.setText(R.string.status_resolution_low);
					}
					break;
				// As in the COM_ASK branch, a high-resolution setting is answered by queuing a
				// switch back to low.
				case ScaleSocket.COM_RSH: // 更改分辨率为高的回复
					tv_RESOL.setText(R.string.status_resolution_high);

					checkSendCmdReslHigh(false);
					break;
				case ScaleSocket.COM_RSL: // 更改分辨率为低的回复
					tv_RESOL.setText(R.string.status_resolution_low);
					break;
				case ScaleSocket.COM_SLE:
					// The sleep reply is checked against 240 seconds, and COM_SLE with 240 is
					// queued when it differs.
					if (mss.sleep != ESLE.SLE240) {
						//如果当前不是240秒的自动关机则修改为240秒
						sendCmdESLE240();
					}
					break;
				// The state is set to isInited before pauseBlecomDevice, which has no case for
				// isInited. The pause call therefore changes nothing further, and
				// checkBlecomDevice will not reconnect later.
				case ScaleSocket.COM_OFF: // 电子秤接受到TXD=0x0e后
					changeBleConnectState(false);

					mbs.ble_Statue = SBLE.isInited;
					pauseBlecomDevice();
					break;
				case ScaleSocket.COM_FLW:
					setflow = 0f;
					break;
				default:
					break;
			}
		}
	};

	private void to_hou_write() {

		mbs.countTxFail = 0;
		mbs.countRxFail = 0;

		// Zeroing heartMask restarts the COM_HOU interval from this send.
		mbs.heartMask = 0;
		mbs.beat_HOU = false;

		mbs.ble_isReceived = false;

		// Periodic COM_HOU. It resets all retry counters and sets need_Check to false, so no
		// reply is awaited.
		writeToBLE(ScaleSocket.COM_HOU);
		mbs.need_Check = false;
	}

	/**
	 * Runs on the heartbeat thread. It copies the slot and clears new_Write inside the same lock,
	 * so a command the UI queues after the copy sets new_Write again and is sent on a later tick
	 * instead of being lost.
	 */
	private void to_new_write() {

		Log.e(TAG, "to_new_write this_toTXcom :" + this_toTXcom);

		mylock.lock();
		mbs.toTXcom = this_toTXcom;
		mbs.toTXparai = this_toTXparai;
		mbs.toTXparaf = this_toTXparaf;

		mbs.new_Write = false;
		mylock.unlock();

		mbs.countTxFail = 0;
		mbs.countRxFail = 0;

		// The receive buffer and received flag are reset before sending, so the reply check starts
		// with this command.
		mss.rx_str_buffer = "=";
		mbs.ble_isReceived = false;

		// Commands with a parameter go through their own assembler: COM_FLW takes the float
		// parameter and the others take the int. Any other command, for example COM_OFF or
		// COM_ZOT, becomes a plain frame through doAssembleCom.
		switch (mbs.toTXcom) {
			case ScaleSocket.COM_CAP://capacity
				writeToBLE(mss.doAssembleCapacity(mbs.toTXparai));
				break;
			case ScaleSocket.COM_CLF://calibration
				writeToBLE(mss.doAssembleCalweight(mbs.toTXparai));
				break;
			case ScaleSocket.COM_DCI://decimal
				writeToBLE(mss.doAssembleDecimal(mbs.toTXparai));
				break;
			case ScaleSocket.COM_DIV://division
				writeToBLE(mss.doAssembleDivision(mbs.toTXparai));
				break;
			case ScaleSocket.COM_FLW:
				writeToBLE(mss.doAssembleFlow(mbs.toTXparaf));
				break;
			case ScaleSocket.COM_SLE:
				writeToBLE(mss.doAssembleSleep(mbs.toTXparai));
				break;
			default:
				writeToBLE(mss.doAssembleCom(mbs.toTXcom));
				break;
		}
		// Read after assembly. It decides whether the heartbeat waits for a reply before the next
		// command.
		mbs.need_Check = mss.doCheck;
	}

	/**
	 * Each writeToBLE variant sets ble_isWriting before writing, so the heartbeat holds off until
	 * onCharacteristicWrite reports. This form resends mss.getTxBytes() and is used by the
	 * retries.
	 */
	private void writeToBLE() {
		mbs.ble_isWriting = true;
		BlecomSocket.mTxCharacteristic.setValue(mss.getTxBytes());
		BlecomSocket.mBluetoothGatt.writeCharacteristic(BlecomSocket.mTxCharacteristic);
	}

	/**
	 * Builds a plain command frame with doAssembleCom and writes it.
	 */
	private void writeToBLE(int toTXcom) {
		mbs.ble_isWriting = true;
		BlecomSocket.mTxCharacteristic.setValue(mss.doAssembleCom(toTXcom));
		BlecomSocket.mBluetoothGatt.writeCharacteristic(BlecomSocket.mTxCharacteristic);
	}

	/**
	 * Writes a frame already built by one of the mss assemblers.
	 */
	private void writeToBLE(byte[] tx_buffer) {
		mbs.ble_isWriting = true;
		BlecomSocket.mTxCharacteristic.setValue(tx_buffer);
		BlecomSocket.mBluetoothGatt.writeCharacteristic(BlecomSocket.mTxCharacteristic);
	}

	/**
	 * Fills the kilogram, pound and ounce fields from mss.wtdisplay. The sign is added once as a
	 * prefix, and the conversion uses the absolute value. The method also keeps the scale's unit
	 * in step with the user's choice, which is shown by layoutLBOZ.
	 */
	private void caculateWeightDisplay() {
		String strKg = "";
		String strLb = "";
		String strOz = "";

		// When pctweight equals 100, all three fields show "--OL--" instead of a number.
		if (mss.pctweight == 100) {
			strKg = "--OL--";
			strLb = "--OL--";
			strOz = "--OL--";
		} else {
			String str = mss.wtdisplay.trim();
			// Spaces are removed before parsing. Text that is not a number makes parseFloat throw
			// NumberFormatException.
			float num = Float.parseFloat(str.replace(" ", ""));

			if (num < 0) {
				strKg = strKg + "-";
				strLb = strLb + "-";
				strOz = strOz + "-";
			}

			if (mss.unit == EUNIT.Kg) {
				num = Math.abs(num);
				// Kilogram mode gives whole pounds by floor and the ounces left over. Example:
				// 1.000 kg gives 2 lb and 35.274 − 32 = 3.274 oz, shown as "1.000", "2", "3.3".
				double lb = Math.floor(num * 2.20462262);
				double Kg = num;
				double Oz = 35.27396195 * num - 16.0 * lb;

				DecimalFormat df = new DecimalFormat("0.000");
				strKg = strKg + df.format(Kg);

				df = new DecimalFormat("0");
				strLb = strLb + df.format(lb);

				df = new DecimalFormat("0.0");
				strOz = strOz + df.format(Oz);

				// The scale reports kilograms while the LB/OZ view is chosen, so it is asked to
				// switch to pounds.
				if (layoutLBOZ.getVisibility() == View.VISIBLE) {
					sendCmdUnits(EUNIT.lb);
				}
			} else if (mss.unit == EUNIT.lb) {
				num = Math.abs(num);
				// Pound mode truncates to whole pounds and takes the fraction × 16 as ounces.
				// Kilograms are rounded to the nearest 0.005. Example: 2.5 lb gives 1133.98 g,
				// rounded to 1134; +2.5 gives 1136.5, cast to 1136; /5 gives 227; ×5 gives 1135,
				// so "1.135" kg and 0.5 × 16 = "8.0" oz.
				int lb = (int) num;
				// 千克值按0.005取整
				double Kg = (int) (Math.round(num / 2.20462262 * 1000.0) + 2.5F) / 5 * 5 / 1000.0F;
				float Oz = (num - lb) * 16.0F;

				DecimalFormat df = new DecimalFormat("0.000");
				strKg = strKg + df.format(Kg);

				df = new DecimalFormat("0");
				strLb = strLb + df.format(lb);

				df = new DecimalFormat("0.0");
				strOz = strOz + df.format(Oz);

				// The scale reports pounds while the kilogram view is chosen, so it is asked to
				// switch to kilograms.
				if (layoutLBOZ.getVisibility() == View.INVISIBLE) {
					sendCmdUnits(EUNIT.Kg);
				}
			}
		}

		tv_weightKg.setText(strKg);
		tv_weightLb.setText(strLb);
		tv_weightOz.setText(strOz);
	}

	/**
	 * 打开设置页面
	 */
	public void openSettingsPage() {
		// On "yes", a working link is marked isPaused so the heartbeat stops sending while
		// settings is open. checkBlecomDevice in onResume turns isPaused back into isWorking. The
		// LB/OZ visibility is passed as the chosen unit.
		new AlertDialog.Builder(this)
				.setTitle(null)
				.setMessage("Are you sure you want to calibrate? You will need a known weight to complete calibration")
				.setPositiveButton("yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mbs.ble_Statue == SBLE.isWorking) {
							mbs.ble_Statue = SBLE.isPaused;
						}
						Intent intent = new Intent(MainActivity.this, SettingActivity.class);
						intent.putExtra("layoutLBVisibility", layoutLBOZ.getVisibility());
						startActivity(intent);
					}
				})
				.setNegativeButton("no", null)
				.create()
				.show();
	}

	/**
	 * 打开搜索页
	 */
	public void openSearchPage() {
		Intent intent = new Intent(this, SearchActivity.class);
		startActivity(intent);
	}

	/**
	 * 打开关于页面
	 */
	public void openAboutPage() {
		Intent intent = new Intent(this, AboutActivity.class);
		// The about page receives ScaleSocket.CUSTOMIZE under the key "name".
		intent.putExtra("name", ScaleSocket.CUSTOMIZE);
		startActivity(intent);
	}

	/**
	 * 打开备注记录界面
	 */
	public void openCommentsView() {
		// Toggles the input panel. On closing, the text is copied with a "COMMENTS:\n" prefix only
		// when it is not empty, so empty input keeps the previous comment.
		if (layoutCommentsInput.getVisibility() == View.INVISIBLE) {
			layoutCommentsInput.setVisibility(View.VISIBLE);
			showSoftInput(tvCommentsInput);
		} else {
			hiddenSoftInput(tvCommentsInput);
			layoutCommentsInput.setVisibility(View.INVISIBLE);
			if (tvCommentsInput.getText().length() > 0) {
				String strComments = "COMMENTS:\n" + tvCommentsInput.getText();
				tvComments.setText(strComments);
			}
		}
	}

	private void delayShowSoftInput() {
		// The Handler is bound to the calling thread's looper, and the focus request runs 1800 ms
		// later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				showSoftInput(tvCommentsInput);
			}
		}, 1800);
	}

	/**
	 * Only makes the field focusable and requests focus. The keyboard is not requested through
	 * InputMethodManager here.
	 */
	public void showSoftInput(EditText view) {
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.findFocus();
	}

	// 隐藏软键盘
	private void hiddenSoftInput(EditText editText) {
		if (editText != null) {
			editText.clearFocus();
		}
		closeKeyboard();// 关闭软键盘
	}

	// 关闭输入法键盘
	private void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The decor view's window token hides the keyboard for the whole window, whichever view
		// has focus.
		imm.hideSoftInputFromWindow(
				getWindow().getDecorView()
						.getWindowToken(), 0);
	}

	/**
	 * Like the other queue methods, this locks, overwrites the slot and sets new_Write. It does
	 * nothing when the scale already reports 240 seconds.
	 */
	public void sendCmdESLE240() {
		if (mss.sleep != ESLE.SLE240) { // 还未切换回240
			mylock.lock();
			this_toTXcom = ScaleSocket.COM_SLE;
			this_toTXparai = 240;
			mbs.new_Write = true;
			mylock.unlock();
		}
	}

	/**
	 * Kg queues COM_UKG and lb queues COM_ULB. Nothing is queued when the scale already reports
	 * the requested unit.
	 */
	public void sendCmdUnits(EUNIT ne) {
		if (mss.unit != ne) { // 还未修改
			mylock.lock();

			if (ne == EUNIT.Kg) {
				this_toTXcom = ScaleSocket.COM_UKG;
			} else if (ne == EUNIT.lb) {
				this_toTXcom = ScaleSocket.COM_ULB;
			}
			this_toTXparai = 0;
			mbs.new_Write = true;
			mylock.unlock();
		}
	}

	public void handleBtnUnitClicked() {

		if (checkBleStatusDisconnected()) {
			return;
		}

		// The LB/OZ layout's visibility is the user's unit choice, and visible means pounds.
		// caculateWeightDisplay keeps re-queuing the unit command until the scale matches.
		if (layoutLBOZ.getVisibility() == View.INVISIBLE) {
			layoutLBOZ.setVisibility(View.VISIBLE);
			sendCmdUnits(EUNIT.lb);
		} else {
			layoutLBOZ.setVisibility(View.INVISIBLE);
			sendCmdUnits(EUNIT.Kg);
		}
	}

	private boolean checkBleStatusDisconnected() {
		// Only isWorking and isPaused count as connected. Every other state refreshes the UI as
		// disconnected and blocks the buttons that need a connection.
		if ((mbs.ble_Statue == SBLE.isWorking) || (mbs.ble_Statue == SBLE.isPaused)) {
			return false;
		} else {
			changeBleConnectState(false);
			return true;
		}
	}

	/**
	 * ON/OFF Button
	 */
	public void handleBtnOffClicked() {

		// The return value is ignored here: the call only refreshes the disconnected look. The
		// switch below acts on the state.
		checkBleStatusDisconnected();

		switch (mbs.ble_Statue) {
			case isNothing:
				// There is no break, so isNothing falls into isInited. After initialisation the
				// press connects if a device is remembered and scans otherwise.
				initBlecomSocket();
			case isInited:
				if (BlecomSocket.mBluetoothDevice != null) {
					startBluetoothLeConnect();
				} else {
					startBluetoothLeScan();
				}
				break;
			case isScanning:
				if (BlecomSocket.mBluetoothLeScanner != null) {
					BlecomSocket.mBluetoothLeScanner.stopScan(mScanCallback);
					// isInited keeps onResume from restarting the stopped scan.
					mbs.ble_Statue = SBLE.isInited;
					btnOff.setSelected(true);
				}
				break;
			case isConnecting:
			case isDiscovering:
				if (BlecomSocket.mBluetoothGatt != null) {
					BlecomSocket.mBluetoothGatt.disconnect();
					mbs.ble_Statue = SBLE.isInited;
					btnOff.setTextColor(getResources().getColor(R.color.slategrey));
				}
				break;
			// While isPaused, the queued power-off waits, because the heartbeat sends only in
			// isWorking.
			case isPaused:
			case isWorking:
				mylock.lock();
				// Power-off goes out through the heartbeat like any command. The disconnect that
				// follows is recognised through mss.tx_com == COM_OFF.
				this_toTXcom = ScaleSocket.COM_OFF;
				this_toTXparai = 0;
				mbs.new_Write = true;
				mylock.unlock();
				break;
			default:
				break;
		}
	}

	// 更改分辨率
	public void checkSendCmdReslHigh(boolean reslHigh) {
		// Queues COM_RSH or COM_RSL only when mss.dvcrohigh differs from the requested setting.
		if (mss.dvcrohigh != reslHigh) { // 还未修改
			mylock.lock();
			if (reslHigh) {
				this_toTXcom = ScaleSocket.COM_RSH;
			} else {
				this_toTXcom = ScaleSocket.COM_RSL;
			}
			this_toTXparai = 0;
			mbs.new_Write = true;
			mylock.unlock();
		}
	}

	// 去皮
	public void handleBtnTareClicked() {

		if (checkBleStatusDisconnected()) {
			return;
		}

		// Tare (COM_ZOT) is queued only while the reading is stable and not at zero.
		if (mss.dvcstable && !mss.dvczero && !(mbs.new_Write & this_toTXcom == ScaleSocket.COM_CLZ)) { // 非动态、非零点
			mylock.lock();
			this_toTXcom = ScaleSocket.COM_ZOT;
			this_toTXparai = 0;
			mbs.new_Write = true;
			mylock.unlock();
		}
	}

	public void handleBtnHoldClicked() {
		if (checkBleStatusDisconnected()) {
			return;
		}

		// Hold is local only and sends no command. mbs_UpdateActivity skips weight updates while
		// dvchold is true, and the button text names the mode a press switches to.
		if (mss.dvchold) {
			mss.dvchold = false;
			iv_hold.setImageDrawable(getResources().getDrawable(R.drawable.unlock));
			tv_hold.setText(R.string.key_RUN);
			btnHold.setText(R.string.key_HOLD);
		} else {
			mss.dvchold = true;
			iv_hold.setImageDrawable(getResources().getDrawable(R.drawable.lock));
			tv_hold.setText(R.string.key_HOLD);
			btnHold.setText(R.string.key_RUN);
		}
	}

	private void handleSaveScreenToPhotos() {

		// The capture copies the window's drawing cache into a new Bitmap, and FileUtils.savePhoto
		// reports back through the callback. The toasts go through showToast because the callback
		// thread is not fixed here.
		if (FileUtils.checkToRequestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// 截取当前屏幕
			View view = getWindow().getDecorView();
			view.setDrawingCacheEnabled(true);
			view.buildDrawingCache();
			Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());

			if (bitmap == null) {
				Toast.makeText(this, "Failed Screen Capture", Toast.LENGTH_SHORT).show();
				return;
			}
			FileUtils.savePhoto(this, bitmap, new FileUtils.SaveResultCallback() {
				@Override
				public void onSavedSuccess() {
					showToast("Screen Capture Saved to Images");
				}

				@Override
				public void onSavedFailed() {
					showToast("Failed Saved to Images");
				}
			});
		} else {
			showToast("No permission of write external storage");
		}
	}

	/**
	 * Posts to the UI thread, so it can be called from any thread.
	 */
	public void showToast(final String message) {
		runOnUiThread(new
			Runnable() {
				@Override
				public void run() {
					Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
				}
			}

		);
	}

	/**
	 * A second BACK within 2000 ms finishes the activity. The sleeping thread clears the flag in
	 * finally, so the flag also resets if the thread is interrupted.
	 */
	private boolean isQuit = false;

	@Override
	public void onBackPressed() {
		if (!isQuit) {
			Toast.makeText(MainActivity.this, "quit if BACK again", Toast.LENGTH_SHORT).show();
			isQuit = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						isQuit = false;
					}
				}
			}).start();
		} else {
			finish();
		}
	}

	/**
	 * EventBus payload carrying mss.getRxString() after each parsed notification.
	 */
	public static class MessageEvent {
		public String message;

		public MessageEvent(String message) {
			this.message = message;
		}
	}
}
