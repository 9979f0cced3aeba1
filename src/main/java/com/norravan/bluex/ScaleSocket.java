/*
 * Keeps the state of a Bluetooth scale in one shared object and turns its text protocol into
 * fields and back into commands. Each doAssembleXXX method builds the next command, stores it as
 * tx_com and tx_para and sets doCheck. Incoming data enters through disAssembleReceive. When
 * doCheck is set, the reply is appended to rx_str_buffer and matched against tx_com until
 * isChecked turns true. Otherwise the first character picks a 17-character weight frame or a
 * three-letter parameter echo. Unit and rohigh changes reach listeners through
 * PropertyChangeSupport, and getScanFilter builds the scan filters for the service UUIDs.
 */
package com.norravan.bluex;

import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The constructor is private and getInstance hands out one eagerly built instance, so every caller
 * works on the same tx/rx state. That state is not synchronized, so callers must not interleave
 * commands and replies from different threads.
 */
public final class ScaleSocket {

	/**
	 * The constructor switches on this value to pick the starting dvctype; receiving a weight
	 * frame later overwrites that choice.
	 */
	public static final String CUSTOMIZE = "BLUESCALEn";

	/**
	 * First character of a weight frame. disAssembleReceive maps each of these characters to an
	 * EDVC value and treats any other first character as a parameter reply.
	 */
	private static final char AITCOOLn = '2';
	private static final char AITCOOLv = '3';
	private static final char BLUETEKn = '4';
	private static final char BLUETEKv = '5';
	private static final char BLUESCALEn = 'b';
	private static final char BLUESCALEv = 'c';
	private static final char BLUELINKn = 'd';
	private static final char BLUELINKv = 'e';

	/**
	 * uuidFromShortCode16 and uuidFromShortCode32 append this tail after a dash to build a full
	 * 128-bit UUID.
	 */
	public static final String baseBluetoothUuidPostfix = "0000-1000-8000-00805F9B34FB";

	// 0000FFE1-0000-1000-8000-00805F9B34FB
	public static final String BLE_SERIVICE_PORT_FFE1 = "FFE1";
	/**
	 * These 32-bit codes become the whole first UUID group, with no "0000" prefix, through
	 * uuidFromShortCode32.
	 */
	public static final String BLE_SERIVICE_PORT_FFAB2710 = "FFAB2710";
	public static final String BLE_SERIVICE_PORT_FFAB2711 = "FFAB2711";
	public static final String BLE_SERIVICE_PORT_FFAB2712 = "FFAB2712";
	public static final String BLE_SERIVICE_PORT_FFABFFF0 = "FFABFFF0";

	/**
	 * Set when an OFF reply confirms a COM_OFF command, or when an unmatched parameter line
	 * contains "TTM:".
	 */
	protected boolean disconnectedByUser = false;

	/**
	 * Built during class initialisation, before any getInstance call, so the constructor's
	 * defaults are in place from the first access.
	 */
	private static final ScaleSocket mScaleSocket = new ScaleSocket();

	/**
	 * Sets defaults that agree with each other: capacity 100 at three decimals gives
	 * capacity_decimal 100000.
	 */
	private ScaleSocket() {
		switch (CUSTOMIZE) {
		case "BLUESCALEn":
			this.dvctype = EDVC.BlueScalen;
			break;
		default:
			this.dvctype = EDVC.AITCOOLn;
		}
		unit = EUNIT.Kg;
		decimal = EDCI.DCI3;
		division = EDIV.DIV2;
		sleep = ESLE.SLE240;
		capacity_decimal = 100000;
		flwweight_decimal = 0;
		// Seeds rx_string and rx_bytes so their getters return a value before the first receive.
		setRxString("OFF\r\n");
		isChecked = false;
		rx_str_buffer = "=";
		// Starts in check mode with COM_ASK pending, so the first data received is treated as the
		// ASK reply.
		doAssembleCom(COM_ASK);
		err_code_test = "NA";
	}

	/**
	 * Returns the single shared instance; there is no other way to obtain one.
	 */
	protected static ScaleSocket getInstance() {
		return mScaleSocket;
	}

	/**
	 * PropertyChangeSupport sends no event when the old and new values are equal and non-null, so
	 * repeated identical values stay silent.
	 */
	private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * Fires a "unit" event only on a real change. Kg and lb frames go through here, while oz and g
	 * are assigned directly in disAssembleReceive_weight without an event.
	 */
	public void setUnit(EUNIT newValue) {
		EUNIT oldValue = this.unit;
		this.unit = newValue;
		if (oldValue != newValue) {
			changeSupport.firePropertyChange("unit", oldValue, newValue);
		}
	}

	/**
	 * Always calls firePropertyChange; PropertyChangeSupport itself drops the event when the flag
	 * did not change, so repeated RSH or RSL replies don't notify twice.
	 */
	public void setDvcrohigh(boolean dvcrohigh) {
		boolean oldDvcrohigh = this.dvcrohigh;
		this.dvcrohigh = dvcrohigh;
		changeSupport.firePropertyChange("dvcrohigh", oldDvcrohigh, dvcrohigh);
	}

	/**
	 * Device status flags, refreshed from weight frames and from replies; dvcoff starts true.
	 */
	protected boolean dvchold = false;
	protected boolean dvcrohigh = false;
	protected boolean dvcvalve = false;
	protected boolean dvcstable = false;
	protected boolean dvczero = false;
	protected boolean dvcoff = true;

	/**
	 * Whole-unit values, with no decimals applied. Weight_flw and Weight_clf are checked against
	 * capacity before a command is built.
	 */
	protected int calweight = 100;
	protected int capacity = 100;
	protected int battery = 0;

	/**
	 * weight is the displayed reading with the point removed (" 12.345" gives 12345). pctweight
	 * and pctvalve are percentages from 0 to 100 of capacity_decimal.
	 */
	protected int pctweight = 0;
	protected int weight = 0;
	protected int pctvalve = 0;
	protected float flwweight = 0.00f;

	/**
	 * Holds the raw 8-character display field of the last weight frame.
	 */
	protected String wtdisplay = "-0.00Kg";

	protected EDVC dvctype;
	protected EUNIT unit;
	protected EDCI decimal;
	protected EDIV division;
	protected ESLE sleep;

	/**
	 * Values scaled by 10 to the power of the decimal count, so they compare directly with weight.
	 * capacity 100 at DCI3 gives 100000.
	 */
	protected int capacity_decimal;
	protected int flwweight_decimal;

	/**
	 * isChecked becomes true once the accumulated reply in rx_str_buffer confirms the pending
	 * tx_com.
	 */
	protected boolean isChecked;
	protected String rx_str_buffer;
	protected String err_code_test;

	/**
	 * Restarts the handshake: clears the match flag, resets the reply buffer and queues an ASK in
	 * check mode. Call it before sending the bytes that doAssembleCom returns.
	 */
	protected void initPara_mss() {
		isChecked = false;
		rx_str_buffer = "=";
		doAssembleCom(COM_ASK);
	}

	/**
	 * The argument is ignored; the method scales the capacity field by the current decimal
	 * setting. It must run again after either capacity or decimal changes, as the DCI and CAP
	 * handlers do.
	 */
	private void setCapacityDecimal(int value) {
		switch (decimal) {
		case DCI0:
			capacity_decimal = capacity;
			break;
		case DCI1:
			capacity_decimal = capacity * 10;
			break;
		case DCI2:
			capacity_decimal = capacity * 100;
			break;
		case DCI3:
			capacity_decimal = capacity * 1000;
			break;
		case DCI4:
			capacity_decimal = capacity * 10000;
			break;
		case DCI5:
			capacity_decimal = capacity * 100000;
			break;
		}
	}

	/**
	 * Also ignores its argument and rounds the flwweight field half up to an integer at the
	 * current precision, e.g. 1.2345 at DCI3 gives 1234.5 + 0.5, truncated to 1235.
	 */
	private void setFlwweightDecimal(float value) {
		switch (decimal) {
		case DCI0:
			flwweight_decimal = (int) (flwweight + 0.5);
			break;
		case DCI1:
			flwweight_decimal = (int) (flwweight * 10 + 0.5);
			break;
		case DCI2:
			flwweight_decimal = (int) (flwweight * 100 + 0.5);
			break;
		case DCI3:
			flwweight_decimal = (int) (flwweight * 1000 + 0.5);
			break;
		case DCI4:
			flwweight_decimal = (int) (flwweight * 10000 + 0.5);
			break;
		case DCI5:
			flwweight_decimal = (int) (flwweight * 100000 + 0.5);
			break;
		}
	}

	/**
	 * 接收的和发送的字符串
	 */

	private String rx_string;
	/**
	 * Each string is kept together with its bytes; the setters below update both using the
	 * platform default charset.
	 */
	private byte[] rx_bytes;
	private String tx_string;
	private byte[] tx_bytes;

	protected String getRxString() {
		return rx_string;
	}

	protected byte[] getRxBytes() {
		return rx_bytes;
	}

	protected String getTxString() {
		return tx_string;
	}

	protected byte[] getTxBytes() {
		return tx_bytes;
	}

	/**
	 * Fills both members of a pair from one source, so getRxString and getRxBytes always describe
	 * the same data.
	 */
	private void setRxString(String _rx_string) {
		rx_bytes = _rx_string.getBytes();
		rx_string = _rx_string;
	}

	private void setRxBytes(byte[] _rx_bytes) {
		rx_string = new String(_rx_bytes);
		rx_bytes = _rx_bytes;
	}

	private void setTxString(String _tx_string) {
		tx_bytes = _tx_string.getBytes();
		tx_string = _tx_string;
	}

	private void setTxBytes(byte[] _tx_bytes) {
		tx_string = new String(_tx_bytes);
		tx_bytes = _tx_bytes;
	}

	/**
	 * For each decimal setting this is one more than the largest capacity that doAssembleCapacity
	 * accepts, e.g. 1000 against 999 at DCI3; settings it does not list fall back to 1000.
	 */
	protected int getCapRange() {
		switch (decimal) {
		case DCI0:
			return 10000000;
		case DCI1:
			return 1000000;
		case DCI2:
			return 100000;
		case DCI3:
			return 1000;
		case DCI4:
			return 100;
		case DCI5:
			return 10;
		default:
			return 1000;
		}
	}

	/**
	 * Converts a float weight to the integer that doAssembleFlow will store as tx_para. It formats
	 * with as many decimals as the current setting (DecimalFormat rounds half-even), fits the text
	 * into 7 characters and removes spaces and the point. At DCI3, 1.5 becomes "1.500", then "
	 * 1.500", then 1500.
	 */
	protected int getFlowWeight(float Weight_flw) {
		String Para_FLW;
		switch (decimal) {
		case DCI0:
			Para_FLW = new DecimalFormat("##0").format(Weight_flw);
			break;
		case DCI1:
			Para_FLW = new DecimalFormat("##0.0").format(Weight_flw);
			break;
		case DCI2:
			Para_FLW = new DecimalFormat("##0.00").format(Weight_flw);
			break;
		case DCI3:
			Para_FLW = new DecimalFormat("##0.000").format(Weight_flw);
			break;
		case DCI4:
			Para_FLW = new DecimalFormat("##0.0000").format(Weight_flw);
			break;
		case DCI5:
			Para_FLW = new DecimalFormat("##0.00000").format(Weight_flw);
			break;
		default:
			Para_FLW = new DecimalFormat("##0.000").format(Weight_flw);
			break;
		}
		// Longer text is cut at 7 characters, so digits are lost. At DCI3, 12345.678 becomes
		// "12345.6" and then 123456.
		if (Para_FLW.length() > 7) {
			Para_FLW = Para_FLW.substring(0, 7);
		} else {
			while (Para_FLW.length() < 7) {
				Para_FLW = " " + Para_FLW;
			}
		}
		return Integer.parseInt(Para_FLW.replace(" ", "").replace(".", ""));
	}

	/* Disassemble Receive Data */

	protected int rx_com;
	/**
	 * rx_com and rx_para describe the last parsed reply, in COM_ and PAR_ codes. doCheck picks the
	 * parsing path and is set only by the doAssembleXXX methods.
	 */
	protected int rx_para;
	protected boolean doCheck;

	/**
	 * Command codes shared by tx_com and rx_com; COM_null means no pending command or no match.
	 */
	protected static final int COM_null = 0;
	protected static final int COM_weight = 1;
	protected static final int COM_ASK = 2;
	protected static final int COM_CAP = 3;
	protected static final int COM_CLF = 4;
	protected static final int COM_CLZ = 5;
	protected static final int COM_CWT = 6;
	protected static final int COM_DCI = 7;
	protected static final int COM_DIV = 8;
	protected static final int COM_FLC = 9;
	protected static final int COM_FLO = 10;
	protected static final int COM_FLW = 11;
	protected static final int COM_HOD = 12;
	protected static final int COM_HOU = 13;
	protected static final int COM_OFF = 14;
	protected static final int COM_RSH = 15;
	protected static final int COM_RSL = 16;
	protected static final int COM_SLE = 17;
	protected static final int COM_UKG = 18;
	protected static final int COM_ULB = 19;
	protected static final int COM_UOZ = 20;
	protected static final int COM_UGG = 21;
	protected static final int COM_ZOT = 22;

	/**
	 * Outcome of calibration replies; commands without an OK or NG result report PAR_NG.
	 */
	protected static final int PAR_NG = 0;
	protected static final int PAR_OK = 1;

	/**
	 * Width of the numeric display field, and also the width that outgoing parameters are padded
	 * to.
	 */
	private static final int SegNum = 7;

	/**
	 * Parses a 17-character weight frame. Character 0 is the type, 1 to 8 the display, 9 and 10
	 * the unit, 11 the stable flag, 12 the valve flag and 13 and 14 the battery level; 15 and 16
	 * are not read.
	 */
	private void disAssembleReceive_weight() {
		wtdisplay = rx_string.substring(1, 1 + SegNum + 1);
		if (wtdisplay.contains("-OL-")) { // overload case
			dvczero = false;
			pctweight = 100;
		} else {
			weight = Integer.parseInt(wtdisplay.replace(" ", "").replace(".", ""));
			// The decimal count comes from the position of the point: "  12.345" has it at index
			// 4, so 7 - 4 = 3 is passed to EDCI.valueOf.
			decimal = EDCI.valueOf(SegNum - wtdisplay.indexOf('.'));
			if (weight == 0) {
				dvczero = true;
				pctweight = 0;
			} else {
				// A reading at or above capacity_decimal is clamped to 100 percent, and an
				// overload display also reports 100 percent.
				if (weight >= capacity_decimal) {
					dvczero = false;
					pctweight = 100;
				} else {
					dvczero = false;
					// Adding 50 before dividing rounds to the nearest percent: 12345 of 100000
					// gives (1234500 + 50) / 100000 = 12.
					pctweight = (weight * 100 + 50) / capacity_decimal;
				}
			}
		}
		// Unit
		EUNIT oldunit = unit;
		// Only these four codes change the unit; any other code keeps the previous one.
		switch (rx_string.substring(SegNum + 2, SegNum + 4)) {
		case "Kg":
			if (oldunit != EUNIT.Kg) {
				setUnit(EUNIT.Kg);
			}
			break;
		case "lb":
			if (oldunit != EUNIT.lb) {
				setUnit(EUNIT.lb);
			}
			break;
		case "oz":
			unit = EUNIT.oz;
			break;
		case "gg":
			unit = EUNIT.g;
			break;
		}
		// Stable?
		if (rx_string.substring(SegNum + 4, SegNum + 5).equals("s")) {
			// Both "s" and "S" mean a stable reading.
			dvcstable = true;
		} else if (rx_string.substring(SegNum + 4, SegNum + 5).equals("S")) {
			dvcstable = true;
		} else {
			dvcstable = false;
		}
		// Valve on/off?
		if (rx_string.substring(SegNum + 5, SegNum + 6).equals("o")) {
			dvcvalve = true;
		} else {
			dvcvalve = false;
			// A closed valve also clears the valve fill percentage that was computed from the last
			// FLW reply.
			pctvalve = 0;
		}
		// battery
		battery = Integer.parseInt(rx_string.substring(SegNum + 6, SegNum + 8));
		// rx_com tells the caller a weight frame was parsed; weight frames never change isChecked.
		rx_com = COM_weight;
	}

	/**
	 * Handles lines that start with a three-letter tag outside check mode. Each tag updates its
	 * field, and the reply counts as a confirmation only when it matches the pending tx_com (and,
	 * for FLW, CAP and SLE, also tx_para).
	 */
	private void disAssembleReceive_parameter() {
		// Needs at least the tag plus one character; shorter lines leave every field unchanged.
		if (rx_string.length() < 4)
			return;
		switch (rx_string.substring(0, 3)) {
		case "FLC":
			rx_com = COM_FLC;
			rx_para = PAR_NG;
			dvcvalve = false;
			if (rx_com == tx_com) {
				isChecked = true;
			} else {
				isChecked = false;
			}
			break;
		case "FLO":
			rx_com = COM_FLO;
			rx_para = PAR_NG;
			dvcvalve = true;
			if (rx_com == tx_com) {
				isChecked = true;
			} else {
				isChecked = false;
			}
			break;
		case "RSH":
			rx_com = COM_RSH;
			rx_para = PAR_NG;
			setDvcrohigh(true);
			if (rx_com == tx_com) {
				isChecked = true;
			} else {
				isChecked = false;
			}
			break;
		case "RSL":
			rx_com = COM_RSL;
			rx_para = PAR_NG;
			setDvcrohigh(false);
			if (rx_com == tx_com) {
				isChecked = true;
			} else {
				isChecked = false;
			}
			break;
		case "OFF":
			rx_com = COM_OFF;
			rx_para = PAR_NG;
			if (rx_com == tx_com) {
				isChecked = true;
			} else {
				isChecked = false;
			}
			break;
		case "CLF":
			rx_com = COM_CLF;
			// "OK" must directly follow the three-letter tag; anything else, including a missing
			// "OK", counts as NG.
			if (rx_string.indexOf("OK") == 3) {
				rx_para = PAR_OK;
			} else {
				rx_para = PAR_NG;
			}
			if (rx_com == tx_com) {
				isChecked = true;
			} else {
				isChecked = false;
			}
			break;
		case "CLZ":
			rx_com = COM_CLZ;
			if (rx_string.indexOf("OK") == 3) {
				rx_para = PAR_OK;
			} else {
				rx_para = PAR_NG;
			}
			if (rx_com == tx_com) {
				isChecked = true;
			} else {
				isChecked = false;
			}
			break;
		case "FLW":
			rx_com = COM_FLW;
			// rx_para keeps the digits without the point, so it only equals tx_para when the reply
			// has the same number of decimals as the sent command.
			rx_para = Integer.parseInt(rx_string.substring(3).replace("\r\n", "").replace(".", ""));
			flwweight = Float.parseFloat(rx_string.substring(3).replace("\r\n", ""));
			setFlwweightDecimal(flwweight);
			if (flwweight_decimal == 0) {
				pctvalve = 0;
			} else if ((flwweight_decimal >= capacity_decimal) | (weight + flwweight_decimal >= capacity_decimal)) {
				pctvalve = 100;
			} else {
				pctvalve = ((weight + flwweight_decimal) * 100 + 50) / capacity_decimal;
			}
			if ((rx_com == tx_com) & (rx_para == tx_para)) {
				isChecked = true;
			} else {
				isChecked = false;
			}
			break;
		case "CWT":
			rx_com = COM_CWT;
			rx_para = Integer.parseInt(rx_string.substring(3).replace("\r\n", ""));
			calweight = rx_para;
			// A CWT line only confirms a pending calibration (COM_CLF), not a CWT command.
			if (tx_com == COM_CLF) {
				isChecked = true;
			} else {
				isChecked = false;
			}
			break;
		case "DIV":
			rx_com = COM_DIV;
			rx_para = Integer.parseInt(rx_string.substring(3).replace("\r\n", ""));
			division = EDIV.valueOf(rx_para);
			if (tx_com == COM_DIV) {
				isChecked = true;
			} else {
				isChecked = false;
			}
			break;
		case "DCI":
			rx_com = COM_DCI;
			rx_para = Integer.parseInt(rx_string.substring(3).replace("\r\n", ""));
			decimal = EDCI.valueOf(rx_para);
			// A new decimal count rescales both derived values, so later percentage calculations
			// compare like with like.
			setCapacityDecimal(capacity);
			setFlwweightDecimal(flwweight);
			if (tx_com == COM_DCI) {
				isChecked = true;
			} else {
				isChecked = false;
			}
			break;
		case "CAP":
			rx_com = COM_CAP;
			rx_para = Integer.parseInt(rx_string.substring(3).replace("\r\n", ""));
			capacity = rx_para;
			setCapacityDecimal(capacity);
			if ((rx_com == tx_com) & (rx_para == tx_para)) {
				isChecked = true;
			} else {
				isChecked = false;
			}
			break;
		case "SLE":
			rx_com = COM_SLE;
			rx_para = Integer.parseInt(rx_string.substring(3).replace("\r\n", ""));
			sleep = ESLE.valueOf(rx_para);
			if ((rx_com == tx_com) & (rx_para == tx_para)) {
				isChecked = true;
			} else {
				isChecked = false;
			}
			break;
		default:
			// An unknown line clears the reply state; a "TTM:" line also marks the link as ended
			// by the user.
			if (rx_string.contains("TTM:")) {
				disconnectedByUser = true;
			}
			rx_com = COM_null;
			rx_para = 0;
			isChecked = false;
			break;
		}
	}

	/**
	 * Answers to ASK may arrive in pieces, so this reads CWT, DIV, DCI, CAP and SLE values, each
	 * ending in '\r', plus RSH or RSL, from the accumulated buffer. Values found before a missing
	 * one are already stored, and a later call retries with more data.
	 */
	private void disAssembleReceive_check_ASK() {
		// When the tag is absent, indexOf('\r', -1) searches from 0 and can still find a '\r',
		// which is why both indexes are tested.
		int index_CWT = rx_str_buffer.indexOf("CWT"), index_CWT_rn = rx_str_buffer.indexOf('\r', index_CWT);
		if ((index_CWT == -1) | (index_CWT_rn == -1)) {
			rx_com = COM_null;
			rx_para = 0;
			isChecked = false;
			return;
		} else {
			// The value is the text between the tag and the '\r', read from the first occurrence
			// of the tag in the buffer.
			calweight = Integer.parseInt(rx_str_buffer.substring(index_CWT + 3, index_CWT_rn));
		}
		int index_DIV = rx_str_buffer.indexOf("DIV"), index_DIV_rn = rx_str_buffer.indexOf('\r', index_DIV);
		if ((index_DIV == -1) | (index_DIV_rn == -1)) {
			rx_com = COM_null;
			rx_para = 0;
			isChecked = false;
			return;
		} else {
			division = EDIV.valueOf(Integer.parseInt(rx_str_buffer.substring(index_DIV + 3, index_DIV_rn)));
		}
		int index_DCI = rx_str_buffer.indexOf("DCI"), index_DCI_rn = rx_str_buffer.indexOf('\r', index_DCI);
		if ((index_DCI == -1) | (index_DCI_rn == -1)) {
			rx_com = COM_null;
			rx_para = 0;
			isChecked = false;
			return;
		} else {
			decimal = EDCI.valueOf(Integer.parseInt(rx_str_buffer.substring(index_DCI + 3, index_DCI_rn)));
			// Capacity is rescaled here with the old capacity and again once CAP has been read.
			setCapacityDecimal(capacity);
			setFlwweightDecimal(flwweight);
		}
		int index_CAP = rx_str_buffer.indexOf("CAP"), index_CAP_rn = rx_str_buffer.indexOf('\r', index_CAP);
		if ((index_CAP == -1) | (index_CAP_rn == -1)) {
			rx_com = COM_null;
			rx_para = 0;
			isChecked = false;
			return;
		} else {
			capacity = Integer.parseInt(rx_str_buffer.substring(index_CAP + 3, index_CAP_rn));
			setCapacityDecimal(capacity);
		}
		int index_SLE = rx_str_buffer.indexOf("SLE"), index_SLE_rn = rx_str_buffer.indexOf('\r', index_SLE);
		if ((index_SLE == -1) | (index_SLE_rn == -1)) {
			rx_com = COM_null;
			rx_para = 0;
			isChecked = false;
			return;
		} else {
			sleep = ESLE.valueOf(Integer.parseInt(rx_str_buffer.substring(index_SLE + 3, index_SLE_rn)));
		}
		// The RSH or RSL state is required for success; RSH is checked first when both appear.
		if (rx_str_buffer.contains("RSH")) {
			setDvcrohigh(true);
		} else if (rx_str_buffer.contains("RSL")) {
			setDvcrohigh(false);
		} else {
			rx_com = COM_null;
			rx_para = 0;
			isChecked = false;
			return;
		}
		// Only a complete reply marks the ASK as confirmed.
		rx_com = COM_ASK;
		rx_para = 0;
		isChecked = true;
	}

	/**
	 * For unit commands the scale answers with its parameter block. When all of CWT, DIV, DCI and
	 * CAP are found, the pending command counts as confirmed; checkSetUnit then applies Kg or lb
	 * if the buffer contains them.
	 */
	private void disAssembleReceive_check_Unit() {
		int index_CWT = rx_str_buffer.indexOf("CWT"), index_CWT_rn = rx_str_buffer.indexOf('\r', index_CWT);
		if ((index_CWT == -1) | (index_CWT_rn == -1)) {
			rx_com = COM_null;
			rx_para = 0;
			// Unlike the later failures this branch does not return, so checkSetUnit can still
			// confirm a Kg or lb change from the unit text alone.
			isChecked = false;
		} else {
			calweight = Integer.parseInt(rx_str_buffer.substring(index_CWT + 3, index_CWT_rn));
			int index_DIV = rx_str_buffer.indexOf("DIV"), index_DIV_rn = rx_str_buffer.indexOf('\r', index_DIV);
			if ((index_DIV == -1) | (index_DIV_rn == -1)) {
				rx_com = COM_null;
				rx_para = 0;
				isChecked = false;
				return;
			} else {
				division = EDIV.valueOf(Integer.parseInt(rx_str_buffer.substring(index_DIV + 3, index_DIV_rn)));
				int index_DCI = rx_str_buffer.indexOf("DCI"), index_DCI_rn = rx_str_buffer.indexOf('\r', index_DCI);
				if ((index_DCI == -1) | (index_DCI_rn == -1)) {
					rx_com = COM_null;
					rx_para = 0;
					isChecked = false;
					return;
				} else {
					decimal = EDCI.valueOf(Integer.parseInt(rx_str_buffer.substring(index_DCI + 3, index_DCI_rn)));
					setCapacityDecimal(capacity);
					setFlwweightDecimal(flwweight);
					int index_CAP = rx_str_buffer.indexOf("CAP"), index_CAP_rn = rx_str_buffer.indexOf('\r', index_CAP);
					if ((index_CAP == -1) | (index_CAP_rn == -1)) {
						rx_com = COM_null;
						rx_para = 0;
						isChecked = false;
						return;
					} else {
						capacity = Integer.parseInt(rx_str_buffer.substring(index_CAP + 3, index_CAP_rn));
						setCapacityDecimal(capacity);
						// The reply echoes no unit code, so the pending tx_com is copied across.
						rx_com = tx_com;
						rx_para = 0;
						isChecked = true;
					}
				}
			}

		}
		// Runs on success and after a missing CWT; in either case the unit text can confirm a UKG
		// or ULB command.
		checkSetUnit();
	}

	/**
	 * Only UKG and ULB are handled here; for UOZ and UGG this does nothing, and any success comes
	 * from the parameter block above.
	 */
	private void checkSetUnit() {
		switch(tx_com) {
		case COM_UKG:
			if (rx_str_buffer.contains("Kg")) {
				if (unit != EUNIT.Kg) {
					setUnit(EUNIT.Kg);
				}
				rx_com = tx_com;
				rx_para = 0;
				isChecked =true;
			}
			break;
		case COM_ULB:
			if (rx_str_buffer.contains("lb")) {
				if (unit != EUNIT.lb) {
					setUnit(EUNIT.lb);
				}
				rx_com = tx_com;
				rx_para = 0;
				isChecked =true;
			}
			break;
		}

	}

	/**
	 * Confirms a flow command by reading the first FLW value in the buffer and recomputing the
	 * valve fill percentage as the direct FLW handler does.
	 */
	private void disAssembleReceive_check_FLW() {
		int index_FLW = rx_str_buffer.indexOf("FLW"), index_FLW_rn = rx_str_buffer.indexOf('\r', index_FLW);
		if ((index_FLW_rn == -1) | (index_FLW == -1)) {
			rx_com = COM_null;
			rx_para = 0;
			isChecked = false;
		} else {
			rx_com = COM_FLW;
			// The point is removed before comparing, so "1.500" gives 1500 and matches the tx_para
			// set by doAssembleFlow at DCI3.
			rx_para = Integer.parseInt(rx_str_buffer.substring(index_FLW + 3, index_FLW_rn).replace(".", ""));
			flwweight = Float.parseFloat(rx_str_buffer.substring(index_FLW + 3, index_FLW_rn));
			setFlwweightDecimal(flwweight);
			if (flwweight_decimal == 0) {
				pctvalve = 0;
			} else if ((flwweight_decimal >= capacity_decimal) | (weight + flwweight_decimal >= capacity_decimal)) {
				pctvalve = 100;
			} else {
				pctvalve = ((weight + flwweight_decimal) * 100 + 50) / capacity_decimal;
			}
			// A well-formed reply with a different amount still stores the new flow, but leaves
			// isChecked false.
			if (rx_para == tx_para) {
				isChecked = true;
			} else {
				isChecked = false;
			}
		}
	}

	/**
	 * Stores the echoed capacity, rescales it, and confirms only if it equals the capacity that
	 * was sent.
	 */
	private void disAssembleReceive_check_CAP() {
		int index_CAP = rx_str_buffer.indexOf("CAP"), index_CAP_rn = rx_str_buffer.indexOf('\r', index_CAP);
		if ((index_CAP_rn == -1) | (index_CAP == -1)) {
			rx_com = COM_null;
			rx_para = 0;
			isChecked = false;
		} else {
			rx_com = COM_CAP;
			rx_para = Integer.parseInt(rx_str_buffer.substring(index_CAP + 3, index_CAP_rn));
			capacity = rx_para;
			setCapacityDecimal(capacity);
			if (rx_para == tx_para) {
				isChecked = true;
			} else {
				isChecked = false;
			}
		}
	}

	/**
	 * The DCI reply must also carry DIV; division is stored before the decimal count is read and
	 * compared with tx_para.
	 */
	private void disAssembleReceive_check_DCI() {
		int index_DIV = rx_str_buffer.indexOf("DIV"), index_DIV_rn = rx_str_buffer.indexOf('\r', index_DIV);
		if ((index_DIV_rn == -1) | (index_DIV == -1)) {
			rx_com = COM_null;
			rx_para = 0;
			isChecked = false;
		} else {
			division = EDIV.valueOf(Integer.parseInt(rx_str_buffer.substring(index_DIV + 3, index_DIV_rn)));
			int index_DCI = rx_str_buffer.indexOf("DCI"), index_DCI_rn = rx_str_buffer.indexOf('\r', index_DCI);
			if ((index_DCI == -1) | (index_DCI_rn == -1)) {
				rx_com = COM_null;
				rx_para = 0;
				isChecked = false;
			} else {
				rx_com = COM_DCI;
				rx_para = Integer.parseInt(rx_str_buffer.substring(index_DCI + 3, index_DCI_rn));
				decimal = EDCI.valueOf(rx_para);
				setCapacityDecimal(capacity);
				setFlwweightDecimal(flwweight);
				if (rx_para == tx_para) {
					isChecked = true;
				} else {
					isChecked = false;
				}
			}
		}
	}

	/**
	 * The mirror of the DCI check: DCI is applied and both scaled values recomputed before DIV is
	 * read and compared.
	 */
	private void disAssembleReceive_check_DIV() {
		int index_DCI = rx_str_buffer.indexOf("DCI"), index_DCI_rn = rx_str_buffer.indexOf('\r', index_DCI);
		if ((index_DCI_rn == -1) | (index_DCI == -1)) {
			rx_com = COM_null;
			rx_para = 0;
			isChecked = false;
		} else {
			decimal = EDCI.valueOf(Integer.parseInt(rx_str_buffer.substring(index_DCI + 3, index_DCI_rn)));
			setCapacityDecimal(capacity);
			setFlwweightDecimal(flwweight);
			int index_DIV = rx_str_buffer.indexOf("DIV"), index_DIV_rn = rx_str_buffer.indexOf('\r', index_DIV);
			if ((index_DIV == -1) | (index_DIV_rn == -1)) {
				rx_com = COM_null;
				rx_para = 0;
				isChecked = false;
			} else {
				rx_com = COM_DIV;
				rx_para = Integer.parseInt(rx_str_buffer.substring(index_DIV + 3, index_DIV_rn));
				division = EDIV.valueOf(rx_para);
				if (rx_para == tx_para) {
					isChecked = true;
				} else {
					isChecked = false;
				}
			}
		}
	}

	/**
	 * Both CLZOK and CLZNG confirm that the command was answered; rx_para carries the result.
	 */
	private void disAssembleReceive_check_CLZ() {
		if (rx_str_buffer.contains("CLZ")) {
			if (rx_str_buffer.contains("CLZOK")) {
				rx_com = COM_CLZ;
				rx_para = PAR_OK;
				isChecked = true;
			} else if (rx_str_buffer.contains("CLZNG")) {
				rx_com = COM_CLZ;
				rx_para = PAR_NG;
				isChecked = true;
			} else {
				rx_com = COM_null;
				rx_para = 0;
				isChecked = false;
			}
		} else {
			rx_com = COM_null;
			rx_para = 0;
			isChecked = false;
		}
	}

	/**
	 * The calibration reply needs an OK or NG result and a CWT value; it counts as confirmed only
	 * when that weight equals the one sent.
	 */
	private void disAssembleReceive_check_CLF() {
		if (rx_str_buffer.contains("CLF")) {
			if (rx_str_buffer.contains("CLFOK")) {
				rx_com = COM_CLF;
				rx_para = PAR_OK;
			} else if (rx_str_buffer.contains("CLFNG")) {
				rx_com = COM_CLF;
				rx_para = PAR_NG;
			} else {
				rx_com = COM_null;
				rx_para = 0;
				isChecked = false;
				return;
			}
			int index_CWT = rx_str_buffer.indexOf("CWT"), index_CWT_rn = rx_str_buffer.indexOf('\r', index_CWT);
			if ((index_CWT == -1) | (index_CWT_rn == -1)) {
				rx_com = COM_null;
				rx_para = 0;
				isChecked = false;
			} else {
				calweight = Integer.parseInt(rx_str_buffer.substring(index_CWT + 3, index_CWT_rn));
				// tx_para holds the calibration weight from doAssembleCalweight, so this checks
				// that the scale used the requested weight.
				if (calweight == tx_para) {
					isChecked = true;
				} else {
					isChecked = false;
				}
			}
		} else {
			rx_com = COM_null;
			rx_para = 0;
			isChecked = false;
		}
	}

	/**
	 * Confirms a sleep change when the echoed SLE value equals the one sent; the enum is updated
	 * either way.
	 */
	private void disAssembleReceive_check_SLE() {
		int index_SLE = rx_str_buffer.indexOf("SLE"), index_SLE_rn = rx_str_buffer.indexOf('\r', index_SLE);
		if ((index_SLE_rn == -1) | (index_SLE == -1)) {
			rx_com = COM_null;
			rx_para = 0;
			isChecked = false;
		} else {
			rx_com = COM_SLE;
			rx_para = Integer.parseInt(rx_str_buffer.substring(index_SLE + 3, index_SLE_rn));
			sleep = ESLE.valueOf(rx_para);
			if (rx_para == tx_para) {
				isChecked = true;
			} else {
				isChecked = false;
			}
		}
	}

	/**
	 * Check-mode dispatcher: the pending command decides what the accumulated buffer must contain.
	 * COM_HOU, COM_HOD and COM_ZOT clear doCheck and so never reach here, and any other value
	 * lands in the default branch.
	 */
	private void disAssembleReceive_check() {
		// Each chunk is appended, so a reply split over several notifications can still be matched
		// by a later call.
		rx_str_buffer += rx_string;
		switch (tx_com) {
		case COM_ASK:
			disAssembleReceive_check_ASK();
			break;
		case COM_OFF:
			// A confirmed OFF marks the device off and the disconnect as user-initiated.
			if (rx_str_buffer.contains("OFF")) {
				dvcoff = true;
				disconnectedByUser = true;
				rx_com = COM_OFF;
				rx_para = 0;
				isChecked = true;
			} else {
				rx_com = COM_null;
				rx_para = 0;
				isChecked = false;
			}
			break;
		case COM_UKG:
		case COM_ULB:
		case COM_UOZ:
		case COM_UGG:
			disAssembleReceive_check_Unit();
			break;
		case COM_FLW:
			disAssembleReceive_check_FLW();
			break;
		case COM_CAP:
			disAssembleReceive_check_CAP();
			break;
		case COM_DCI:
			disAssembleReceive_check_DCI();
			break;
		case COM_DIV:
			disAssembleReceive_check_DIV();
			break;
		case COM_CLZ:
			disAssembleReceive_check_CLZ();
			break;
		case COM_CLF:
			disAssembleReceive_check_CLF();
			break;
		case COM_SLE:
			disAssembleReceive_check_SLE();
			break;
		case COM_RSH:
			if (rx_str_buffer.contains("RSH")) {
				setDvcrohigh(true);
				rx_com = COM_RSH;
				rx_para = 0;
				isChecked = true;
			} else {
				rx_com = COM_null;
				rx_para = 0;
				isChecked = false;
			}
			break;
		case COM_RSL:
			if (rx_str_buffer.contains("RSL")) {
				setDvcrohigh(false);
				rx_com = COM_RSL;
				rx_para = 0;
				isChecked = true;
			} else {
				rx_com = COM_null;
				rx_para = 0;
				isChecked = false;
			}
			break;
		case COM_FLO:
			if (rx_str_buffer.contains("FLO")) {
				dvcvalve = true;
				rx_com = COM_FLO;
				rx_para = PAR_NG;
				isChecked = true;
			} else {
				rx_com = COM_null;
				rx_para = 0;
				isChecked = false;
			}
			break;
		case COM_FLC:
			if (rx_str_buffer.contains("FLC")) {
				dvcvalve = false;
				rx_com = COM_FLC;
				rx_para = PAR_NG;
				isChecked = true;
			} else {
				rx_com = COM_null;
				rx_para = 0;
				isChecked = false;
			}
			break;
		default:
			rx_com = COM_null;
			rx_para = 0;
			isChecked = false;
			break;
		}
	}

	/**
	 * doCheck selects the path: the reply to the pending command, or self-describing frames.
	 */
	private void disAssembleReceive() {
		if (doCheck) {
			disAssembleReceive_check();
		} else {
			// Empty input is ignored so that charAt(0) is not reached.
			if (rx_string.length() == 0) {
				return;
			}
			switch (rx_string.charAt(0)) {
			case AITCOOLn:
				// Frames of any other length with a known type character are rejected; only
				// exactly 17 characters are parsed as weight data.
				if (rx_string.length() == 17) {
					dvctype = EDVC.AITCOOLn;
					disAssembleReceive_weight();
				} else {
					rx_com = COM_null;
					rx_para = 0;
					isChecked = false;
				}
				break;
			case AITCOOLv:
				if (rx_string.length() == 17) {
					dvctype = EDVC.AITCOOLv;
					disAssembleReceive_weight();
				} else {
					rx_com = COM_null;
					rx_para = 0;
					isChecked = false;
				}
				break;
			case BLUETEKn:
				if (rx_string.length() == 17) {
					dvctype = EDVC.BlueTekn;
					disAssembleReceive_weight();
				} else {
					rx_com = COM_null;
					rx_para = 0;
					isChecked = false;
				}
				break;
			case BLUETEKv:
				if (rx_string.length() == 17) {
					dvctype = EDVC.BlueTekv;
					disAssembleReceive_weight();
				} else {
					rx_com = COM_null;
					rx_para = 0;
					isChecked = false;
				}
				break;
			case BLUESCALEn:
				if (rx_string.length() == 17) {
					dvctype = EDVC.BlueScalen;
					disAssembleReceive_weight();
				} else {
					rx_com = COM_null;
					rx_para = 0;
					isChecked = false;
				}
				break;
			case BLUESCALEv:
				if (rx_string.length() == 17) {
					dvctype = EDVC.BlueScalev;
					disAssembleReceive_weight();
				} else {
					rx_com = COM_null;
					rx_para = 0;
					isChecked = false;
				}
				break;
			case BLUELINKn:
				if (rx_string.length() == 17) {
					dvctype = EDVC.BlueLinkn;
					disAssembleReceive_weight();
				} else {
					rx_com = COM_null;
					rx_para = 0;
					isChecked = false;
				}
				break;
			case BLUELINKv:
				if (rx_string.length() == 17) {
					dvctype = EDVC.BlueLinkv;
					disAssembleReceive_weight();
				} else {
					rx_com = COM_null;
					rx_para = 0;
					isChecked = false;
				}
				break;
			default:
				// Any other first character, such as the first letter of a parameter tag, goes to
				// the parameter parser.
				disAssembleReceive_parameter();
				break;
			}
		}
	}

	/**
	 * Entry point for text data; it stores the input and its bytes before parsing.
	 */
	protected void disAssembleReceive(String _rx_string) {
		setRxString(_rx_string);
		disAssembleReceive();
	}

	/**
	 * Entry point for raw bytes, which are decoded with the default charset and then parsed the
	 * same way as text.
	 */
	protected void disAssembleReceive(byte[] _rx_bytes) {
		setRxBytes(_rx_bytes);
		disAssembleReceive();
	}

	/* Assemble Tranmit Data */

	protected int tx_com;
	/**
	 * tx_com and tx_para describe the last built command, and the check routines compare replies
	 * with them. Building a new command replaces them even if the last one was never confirmed.
	 */
	protected int tx_para;

	/**
	 * Fixed command texts, each ending in CR LF. The parameter commands are built at run time with
	 * a 7-character right-aligned value.
	 */
	private static final String tx_ASK = "ASK\r\n";
	private static final String tx_ASK_link = "de?\r\n";
	private static final String tx_ASK_scale = "bc?\r\n";
	private static final String tx_CLZ = "CLZ      0\r\n";
	private static final String tx_FLO = "FLO\r\n";
	private static final String tx_FLC = "FLC\r\n";
	private static final String tx_OFF = "OFF\r\n";
	private static final String tx_HOU = "HOU\r\n";
	private static final String tx_HOU_link = "de!\r\n";
	private static final String tx_HOU_scale = "bc!\r\n";
	private static final String tx_RSL = "RSL\r\n";
	private static final String tx_RSH = "RSH\r\n";
	private static final String tx_HOD = "HOD\r\n";
	private static final String tx_UKG = "UKG\r\n";
	private static final String tx_ULB = "ULB\r\n";
	private static final String tx_UOZ = "UOZ\r\n";
	private static final String tx_UGG = "Ugg\r\n";
	private static final String tx_ZOT = "ZOT\r\n";

	/**
	 * Builds a command without a parameter and returns its bytes for sending. tx_para is always
	 * reset to 0 here, so replies to these commands are matched on the command alone.
	 */
	protected byte[] doAssembleCom(int TX_CON) {
		tx_com = TX_CON;
		tx_para = 0;
		switch (tx_com) {
		case COM_ASK:
			doCheck = true;
			setTxString(tx_ASK_scale);
			break;
		case COM_CLZ:
			doCheck = true;
			setTxString(tx_CLZ);
			break;
		case COM_FLO:
			doCheck = true;
			setTxString(tx_FLO);
			break;
		case COM_FLC:
			doCheck = true;
			setTxString(tx_FLC);
			break;
		case COM_OFF:
			doCheck = true;
			setTxString(tx_OFF);
			break;
		case COM_RSH:
			doCheck = true;
			setTxString(tx_RSH);
			break;
		case COM_RSL:
			doCheck = true;
			setTxString(tx_RSL);
			break;
		// HOU, HOD and ZOT expect no confirmation, so incoming data keeps being read as frames.
		case COM_HOU:
			doCheck = false;
			setTxString(tx_HOU_scale);
			break;
		case COM_HOD:
			doCheck = false;
			setTxString(tx_HOD);
			break;
		case COM_UKG:
			doCheck = true;
			setTxString(tx_UKG);
			break;
		case COM_ULB:
			doCheck = true;
			setTxString(tx_ULB);
			break;
		case COM_UOZ:
			doCheck = true;
			setTxString(tx_UOZ);
			break;
		case COM_UGG:
			doCheck = true;
			setTxString(tx_UGG);
			break;
		case COM_ZOT:
			doCheck = false;
			setTxString(tx_ZOT);
			break;
		// An unsupported code clears the pending command and returns null; the previous tx bytes
		// are kept but no longer match tx_com.
		default:
			tx_com = COM_null;
			tx_para = 0;
			doCheck = false;
			return null;
		}
		return tx_bytes;
	}

	/**
	 * Builds "FLW" plus a 7-character amount, e.g. 1.5 at DCI3 gives "FLW  1.500\r\n" with tx_para
	 * 1500.
	 */
	protected byte[] doAssembleFlow(float Weight_flw) {

		// Amounts above the whole-unit capacity are rejected and clear the pending command; there
		// is no lower bound.
		if (Weight_flw > capacity) {
			tx_com = COM_null;
			tx_para = 0;
			doCheck = false;
			return null;
		} else {
			String Para_FLW;
			switch (decimal) {
			case DCI0:
				Para_FLW = new DecimalFormat("##0").format(Weight_flw);
				break;
			case DCI1:
				Para_FLW = new DecimalFormat("##0.0").format(Weight_flw);
				break;
			case DCI2:
				Para_FLW = new DecimalFormat("##0.00").format(Weight_flw);
				break;
			case DCI3:
				Para_FLW = new DecimalFormat("##0.000").format(Weight_flw);
				break;
			case DCI4:
				Para_FLW = new DecimalFormat("##0.0000").format(Weight_flw);
				break;
			case DCI5:
				Para_FLW = new DecimalFormat("##0.00000").format(Weight_flw);
				break;
			default:
				Para_FLW = new DecimalFormat("##0.000").format(Weight_flw);
				break;
			}
			// Same fitting as getFlowWeight, so both give the same integer for the same input.
			if (Para_FLW.length() > 7) {
				Para_FLW = Para_FLW.substring(0, 7);
			} else {
				while (Para_FLW.length() < 7) {
					Para_FLW = " " + Para_FLW;
				}
			}
			tx_string = "FLW" + Para_FLW + "\r\n";
			tx_bytes = tx_string.getBytes();
			doCheck = true;
			tx_com = COM_FLW;
			// tx_para is taken from the fitted text, so any truncation also affects the value the
			// reply must match.
			tx_para = Integer.parseInt(Para_FLW.replace(" ", "").replace(".", ""));
			return tx_bytes;
		}

	}

	/**
	 * ESLE.valueOf gives null for values it does not support, which rejects the request. 240
	 * becomes "SLE    240\r\n".
	 */
	protected byte[] doAssembleSleep(int Time_sle) {
		ESLE sleep_enum = ESLE.valueOf(Time_sle);
		if (sleep_enum == null) {
			tx_com = COM_null;
			tx_para = 0;
			doCheck = false;
			return null;
		} else {
			// The 7-character field is filled with leading spaces; longer numbers are cut to their
			// first 7 characters.
			String Par_SLE = Integer.toString(Time_sle);
			if (Par_SLE.length() > 7) {
				Par_SLE = Par_SLE.substring(0, 7);
			} else {
				while (Par_SLE.length() < 7) {
					Par_SLE = " " + Par_SLE;
				}
			}
			tx_string = "SLE" + Par_SLE + "\r\n";
			tx_bytes = tx_string.getBytes();
			doCheck = true;
			tx_com = COM_SLE;
			tx_para = Time_sle;
			return tx_bytes;
		}
	}

	/**
	 * Accepts a capacity from 1 up to an upper limit that shrinks as the decimal count grows, so
	 * the scaled value keeps to the 7-digit display.
	 */
	protected byte[] doAssembleCapacity(int Weight_cap) {
		// 999 is the limit for DCI3 and for any setting the switch does not list.
		int max = 999;
		switch (decimal) {
		case DCI0:
			max = 9999999;
			break;
		case DCI1:
			max = 999999;
			break;
		case DCI2:
			max = 99999;
			break;
		case DCI4:
			max = 99;
			break;
		case DCI5:
			max = 9;
			break;
		}
		// Zero, negative values and values over the limit clear the pending command and return
		// null.
		if ((Weight_cap <= 0) | (Weight_cap > max)) {
			tx_com = COM_null;
			tx_para = 0;
			doCheck = false;
			return null;
		} else {
			String Par_CAP = Integer.toString(Weight_cap);
			if (Par_CAP.length() > 7) {
				Par_CAP = Par_CAP.substring(0, 7);
			} else {
				while (Par_CAP.length() < 7) {
					Par_CAP = " " + Par_CAP;
				}
			}
			tx_string = "CAP" + Par_CAP + "\r\n";
			tx_bytes = tx_string.getBytes();
			doCheck = true;
			tx_com = COM_CAP;
			tx_para = Weight_cap;
			return tx_bytes;
		}
	}

	/**
	 * Only decimal counts that EDCI.valueOf recognises are sent; tx_para is the count itself,
	 * compared later with the DCI echo.
	 */
	protected byte[] doAssembleDecimal(int DCI) {
		EDCI DCI_enum = EDCI.valueOf(DCI);

		if (DCI_enum == null) {
			tx_com = COM_null;
			tx_para = 0;
			doCheck = false;
			return null;
		} else {
			String Par_DCI = Integer.toString(DCI);
			if (Par_DCI.length() > 7) {
				Par_DCI = Par_DCI.substring(0, 7);
			} else {
				while (Par_DCI.length() < 7) {
					Par_DCI = " " + Par_DCI;
				}
			}
			tx_string = "DCI" + Par_DCI + "\r\n";
			tx_bytes = tx_string.getBytes();
			doCheck = true;
			tx_com = COM_DCI;
			tx_para = DCI;
			return tx_bytes;
		}
	}

	/**
	 * Same scheme for the division, with a null from EDIV.valueOf rejecting the request.
	 */
	protected byte[] doAssembleDivision(int DIV) {
		EDIV DIV_enum = EDIV.valueOf(DIV);

		if (DIV_enum == null) {
			tx_com = COM_null;
			tx_para = 0;
			doCheck = false;
			return null;
		} else {
			String Par_DIV = Integer.toString(DIV);
			if (Par_DIV.length() > 7) {
				Par_DIV = Par_DIV.substring(0, 7);
			} else {
				while (Par_DIV.length() < 7) {
					Par_DIV = " " + Par_DIV;
				}
			}
			tx_string = "DIV" + Par_DIV + "\r\n";
			tx_bytes = tx_string.getBytes();
			doCheck = true;
			tx_com = COM_DIV;
			tx_para = DIV;
			return tx_bytes;
		}
	}

	/**
	 * The calibration weight must lie between 1 and the whole-unit capacity; the CLF reply's CWT
	 * value is later compared with it.
	 */
	protected byte[] doAssembleCalweight(int Weight_clf) {

		if ((Weight_clf <= 0) | (Weight_clf > capacity)) {
			tx_com = COM_null;
			tx_para = 0;
			doCheck = false;
			return null;
		} else {
			String Par_CLF = Integer.toString(Weight_clf);
			if (Par_CLF.length() > 7) {
				Par_CLF = Par_CLF.substring(0, 7);
			} else {
				while (Par_CLF.length() < 7) {
					Par_CLF = " " + Par_CLF;
				}
			}
			tx_string = "CLF" + Par_CLF + "\r\n";
			tx_bytes = tx_string.getBytes();
			doCheck = true;
			tx_com = COM_CLF;
			tx_para = Weight_clf;
			return tx_bytes;
		}
	}

	/**
	 * Prefixes "0000" to a 4-hex-digit code to form the first UUID group.
	 */
	public static UUID uuidFromShortCode16(String shortCode16) {
		return UUID.fromString("0000" + shortCode16 + "-" + baseBluetoothUuidPostfix);
	}

	/**
	 * Expects 8 hex digits, used as the whole first group.
	 */
	public static UUID uuidFromShortCode32(String shortCode32) {
		return UUID.fromString(shortCode32 + "-" + baseBluetoothUuidPostfix);
	}

	/**
	 * Bluetooth low energy scan filters that only match the scale service UUIDs.
	 */
	public static List<ScanFilter> getScanFilter() {

		// One filter per service UUID, each setting only that UUID, so a device advertising any
		// one of them is reported.
		List<ScanFilter> scanFilters = new ArrayList<>();


		ScanFilter filter1ble;
		ParcelUuid uuid = new ParcelUuid(ScaleSocket.uuidFromShortCode16(ScaleSocket.BLE_SERIVICE_PORT_FFE1));
		ScanFilter.Builder builder1ble = new ScanFilter.Builder();
		builder1ble.setServiceUuid(uuid);
		filter1ble = builder1ble.build();

		ScanFilter filter2;
		ParcelUuid uuid2 = new ParcelUuid(ScaleSocket.uuidFromShortCode32(ScaleSocket.BLE_SERIVICE_PORT_FFAB2710));
		ScanFilter.Builder builder2 = new ScanFilter.Builder();
		builder2.setServiceUuid(uuid2);
		filter2 = builder2.build();

		ScanFilter filter3;
		ParcelUuid uuid3 = new ParcelUuid(ScaleSocket.uuidFromShortCode32(ScaleSocket.BLE_SERIVICE_PORT_FFAB2711));
		ScanFilter.Builder builder3 = new ScanFilter.Builder();
		builder3.setServiceUuid(uuid3);
		filter3 = builder3.build();

		ScanFilter filter4;
		ParcelUuid uuid4 = new ParcelUuid(ScaleSocket.uuidFromShortCode32(ScaleSocket.BLE_SERIVICE_PORT_FFAB2712));
		ScanFilter.Builder builder4 = new ScanFilter.Builder();
		builder4.setServiceUuid(uuid4);
		filter4 = builder4.build();

		ScanFilter filter5;
		ParcelUuid uuid5 = new ParcelUuid(ScaleSocket.uuidFromShortCode32(ScaleSocket.BLE_SERIVICE_PORT_FFABFFF0));
		ScanFilter.Builder builder5 = new ScanFilter.Builder();
		builder5.setServiceUuid(uuid5);
		filter5 = builder5.build();

		// The list order follows the constants: the 16-bit FFE1 service first, then the four
		// 32-bit services.
		scanFilters.add(filter1ble);
		scanFilters.add(filter2);
		scanFilters.add(filter3);
		scanFilters.add(filter4);
		scanFilters.add(filter5);

		return scanFilters;
	}

}
