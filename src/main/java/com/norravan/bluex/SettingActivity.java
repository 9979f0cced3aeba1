/*
 * Settings screen for a connected scale: it shows the weighing unit, sends calibration commands
 * and tracks values the scale reports. Commands are assembled by the ScaleSocket singleton and
 * written to the shared TX characteristic only while BlecomSocket's state is paused. Replies
 * arrive as EventBus MessageEvents on the main thread; onMessageEvent parses tagged fields into
 * ScaleSocket and recolors the LOAD button on OK or NG replies. Unit changes reach the screen
 * separately, as ScaleSocket property changes. onCreate registers both listeners and onDestroy
 * removes them, also turning off RX notifications when paused.
 */
package com.norravan.bluex;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.norravan.bluex.BlecomSocket.mBluetoothGatt;
import static com.norravan.bluex.BlecomSocket.mRxCharacteristic;
import static com.norravan.bluex.BlecomSocket.mTxCharacteristic;

public class SettingActivity extends AppCompatActivity implements PropertyChangeListener {

    private static final String TAG = "SettingActivity";

    private ScaleSocket mss = ScaleSocket.getInstance();
    private BlecomSocket mbs = BlecomSocket.getInstance();

    private TextView tv_unit;
    private TextView tv_CWT_unit;
    private EditText et_calweight;
    private Button bt_LOAD;

    /**
     * Intent extra from the caller. A missing extra leaves -1, which equals neither VISIBLE nor
     * INVISIBLE, so checkUnitDisplay then sends nothing.
     */
    private int layoutLBVisibility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");
        setContentView(R.layout.activity_setting_new);

        setTitle(R.string.setting_title);

        tv_unit = findViewById(R.id.textViewUNIT);
        tv_CWT_unit = findViewById(R.id.textViewCWT_unit);

        et_calweight = findViewById(R.id.editTextSpan);
        bt_LOAD = findViewById(R.id.buttonLOAD);

        layoutLBVisibility = getIntent().getIntExtra("layoutLBVisibility", -1);

        // Registered before init_SettingActivity, which registers with EventBus; onDestroy undoes
        // both registrations.
        mss.addPropertyChangeListener(this);

        init_SettingActivity();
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
        mss.removePropertyChangeListener(this);
        // Paired with the registration in init_SettingActivity so that no further replies reach a
        // destroyed screen.
        EventBus.getDefault().unregister(this);
        // RX notifications are turned off and any pending reliable write is aborted only in the
        // paused state, the one state in which this screen writes commands.
        if (mbs.ble_Statue == SBLE.isPaused) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.setCharacteristicNotification(mRxCharacteristic, false);
                mBluetoothGatt.abortReliableWrite();
            }
        }
        Log.e(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Property names are matched by substring, and the new value is read as an EUNIT.
        if(event.getSource() == mss && event.getPropertyName().contains("unit")) {
            final String strUnit = ((EUNIT) event.getNewValue()).getUnit();
            final String strUnitTips = "WEIGHING UNIT:" + ((EUNIT) event.getNewValue()).getUnit();
            // The listener runs on whichever thread fires the change, so view updates are posted
            // to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_unit.setText(strUnitTips);
                    tv_CWT_unit.setText(strUnit);
                }
            });
        }
    }

    private void init_SettingActivity () {
        EventBus.getDefault().register(this);
        // Only a warning: the screen still opens, but each command write here and in the handlers
        // is skipped unless the state is paused.
        if (!(mbs.ble_Statue == SBLE.isPaused)) {
            Toast.makeText(this, R.string.text_warning_no_dvc, Toast.LENGTH_SHORT).show();
        }
        // setting_Screen_onClickHandler repeats this guarded COM_RSH write whenever the screen is
        // tapped.
        if (!mss.dvcrohigh && mbs.ble_Statue == SBLE.isPaused) {
            mTxCharacteristic.setValue(mss.doAssembleCom(ScaleSocket.COM_RSH));
            mBluetoothGatt.writeCharacteristic(mTxCharacteristic);
        }
        // The initial label comes from a string resource, while later updates from propertyChange
        // use a fixed label.
        tv_unit.setText(getResources().getString(R.string.setting_unit) + mss.unit.getUnit());
        tv_CWT_unit.setText(mss.unit.getUnit());
        // Starts at 0 with the cursor at the end. Pressing LOAD without editing the field sends
        // COM_CLZ, not a weight.
        et_calweight.setText("0");
        et_calweight.setSelection(et_calweight.getText().length());
    }

    /**
     * Writes only when the scale's unit disagrees with the layout state the caller passed in. Kg
     * with the lb layout visible sends COM_ULB; lb with it invisible sends COM_UKG.
     */
    public void checkUnitDisplay(String msg_unit) {
        if (mss.unit == EUNIT.Kg) {
            if (layoutLBVisibility == View.VISIBLE) {
                if (mbs.ble_Statue == SBLE.isPaused) {
                    mTxCharacteristic.setValue(mss.doAssembleCom(ScaleSocket.COM_ULB));
                    mBluetoothGatt.writeCharacteristic(mTxCharacteristic);
                }
            }
        }
        if (mss.unit == EUNIT.lb) {
            if (layoutLBVisibility == View.INVISIBLE) {
                if (mbs.ble_Statue == SBLE.isPaused) {
                    mTxCharacteristic.setValue(mss.doAssembleCom(ScaleSocket.COM_UKG));
                    mBluetoothGatt.writeCharacteristic(mTxCharacteristic);
                }
            }
        }

    }

    /**
     * Bound to taps on the screen: it hides the keyboard, then resends COM_RSH under the same
     * dvcrohigh and paused conditions as at start.
     */
    public void setting_Screen_onClickHandler(View view) {
        closeKeyboard();
        if (!mss.dvcrohigh && mbs.ble_Statue == SBLE.isPaused) {
            mTxCharacteristic.setValue(mss.doAssembleCom(ScaleSocket.COM_RSH));
            mBluetoothGatt.writeCharacteristic(mTxCharacteristic);
        }
    }

    public void handleBtnBackClicked(View view){
        hiddenSoftInput(et_calweight);
        finish();
    }

    /**
     * Focus is cleared first so the field does not keep its cursor once the keyboard is hidden.
     */
    private void hiddenSoftInput(EditText editText) {
        if (editText != null) {
            editText.clearFocus();
        }
        closeKeyboard();
    }

    private void closeKeyboard(){

        // Uses the decor view's window token so the keyboard hides whichever view holds focus.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    public void bt_LOAD_onClickHandler(View view) {
        closeKeyboard();
        // An empty field does nothing. Text that is not an int, such as too many digits, counts
        // as -1 and only shows the warning.
        if (et_calweight.length() > 0) {
            int i;
            try {
                i = Integer.parseInt(et_calweight.getText().toString());
            } catch (NumberFormatException e) {
                i = -1;
            }
            // 0 sends COM_CLZ, and 1..capacity sends the weight itself. Anything else, including
            // negatives or values above capacity, only shows the warning. A gray button marks a
            // sent request until an OK/NG reply recolors it.
            if (i == 0) {
                if (mbs.ble_Statue == SBLE.isPaused) {
                    mTxCharacteristic.setValue(mss.doAssembleCom(ScaleSocket.COM_CLZ));
                    mBluetoothGatt.writeCharacteristic(mTxCharacteristic);
                    bt_LOAD.setTextColor(getResources().getColor(R.color.darkgray));
                }
            } else if ((i > 0) & (i <= mss.capacity)){
                if (mbs.ble_Statue == SBLE.isPaused) {
                    mTxCharacteristic.setValue(mss.doAssembleCalweight(i));
                    mBluetoothGatt.writeCharacteristic(mTxCharacteristic);
                    bt_LOAD.setTextColor(getResources().getColor(R.color.darkgray));
                }
            } else {
                Toast.makeText(this, R.string.text_warning_iv_cwt, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs on the main thread, so it can change button colors directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MainActivity.MessageEvent messageEvent) {
        Log.e(TAG, "recieve msg ->: " + messageEvent.message);
        // Every message is checked against the unit layout state, whatever tags it carries.
        checkUnitDisplay(messageEvent.message);
        // Each tagged field ends at the next carriage return (char 13). For CAP3000 followed by a
        // carriage return, the substring from start_index + 3 to stop_index is 3000, and capacity
        // becomes 3000. With no carriage return after the tag, nothing is stored. Only the first
        // occurrence of each tag is read, and the checks are independent, so one message can
        // update several fields.
        if (messageEvent.message.contains("CAP")){
            int start_index = messageEvent.message.indexOf("CAP");
            int stop_index = messageEvent.message.indexOf(13, start_index);
            if (start_index != -1 & stop_index != -1) {
                mss.capacity = Integer.parseInt(messageEvent.message.substring(start_index + 3, stop_index));
            }
        }
        if (messageEvent.message.contains("CWT")) {
            int start_index = messageEvent.message.indexOf("CWT");
            int stop_index = messageEvent.message.indexOf(13, start_index);
            if (start_index != -1 & stop_index != -1) {
                mss.calweight = Integer.parseInt(messageEvent.message.substring(start_index + 3, stop_index));
            }
        }
        if (messageEvent.message.contains("DCI")) {
            int start_index = messageEvent.message.indexOf("DCI");
            int stop_index = messageEvent.message.indexOf(13, start_index);
            if (start_index != -1 & stop_index != -1) {
                // DCI and DIV numbers are mapped through the valueOf(int) lookups of EDCI and
                // EDIV.
                mss.decimal = EDCI.valueOf(Integer.parseInt(messageEvent.message.substring(start_index + 3, stop_index)));
            }
        }
        if (messageEvent.message.contains("DIV")) {
            int start_index = messageEvent.message.indexOf("DIV");
            int stop_index = messageEvent.message.indexOf(13, start_index);
            if (start_index != -1 & stop_index != -1) {
                mss.division = EDIV.valueOf(Integer.parseInt(messageEvent.message.substring(start_index + 3, stop_index)));
            }
        }
        // CLZ and CLF replies recolor LOAD, replacing the gray set when a request was sent: OK
        // turns it dark green and NG dark red.
        if (messageEvent.message.contains("CLZOK")) {
            bt_LOAD.setTextColor(getResources().getColor(R.color.darkgreen));
        }
        if (messageEvent.message.contains("CLZNG")) {
            bt_LOAD.setTextColor(getResources().getColor(R.color.darkred));
        }
        if (messageEvent.message.contains("CLFOK")) {
            bt_LOAD.setTextColor(getResources().getColor(R.color.darkgreen));
        }
        if (messageEvent.message.contains("CLFNG")) {
            bt_LOAD.setTextColor(getResources().getColor(R.color.darkred));
        }
    }

}
