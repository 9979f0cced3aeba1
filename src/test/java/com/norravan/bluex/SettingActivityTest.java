/*
 * Checks the calibration settings screen, reached from the main screen through the calibrate
 * dialog's confirming button. It covers the unit labels, the request for high resolution, zero and
 * span calibration from typed weights, and bringing a scale in pounds back to kilograms.
 */
package com.norravan.bluex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SettingActivityTest extends PhoneTest {

    /**
     * button1 confirms the dialog, and the 100 ms wait lets the settings screen start.
     */
    private void openSettings() {
        phone.tap("btnCalibrate");
        phone.tap("button1");
        phone.waitMs(100);
    }

    private void load(String weight) {
        phone.type("editTextSpan", weight);
        phone.tap("buttonLOAD");
        phone.waitMs(100);
    }

    private int loadColor() {
        return ((Button) phone.find("buttonLOAD")).getCurrentTextColor();
    }

    private int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    @Test
    public void opensWithTheUnitAndAsksForHighResolution() {
        connect();
        openSettings();
        assertEquals("WEIGHING UNIT:Kg", text("textViewUNIT"));
        assertEquals("Kg", text("textViewCWT_unit"));
        assertEquals(1, count("RSH\r\n"));
        assertTrue(scale.high);
        // A tap on the screen resends RSH only while dvcrohigh is false.
        phone.tap("layoutSettingScreen");
        assertEquals(1, count("RSH\r\n"));
        ScaleSocket.getInstance().dvcrohigh = false;
        phone.tap("layoutSettingScreen");
        assertEquals(2, count("RSH\r\n"));

        phone.tap("buttonBack");
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals(SBLE.isWorking, BlecomSocket.getInstance().ble_Statue);
    }

    @Test
    public void loadCalibratesZeroOrSpanWithinTheCapacity() {
        connect();
        openSettings();
        load("");
        // 150 and an 11-digit number both bring the warning toast, and neither one sends a CLF
        // frame. Resetting the toasts in between makes the second warning its own.
        load("150");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text_warning_iv_cwt),
                ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        load("12345678901");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text_warning_iv_cwt),
                ShadowToast.getTextOfLatestToast());
        // 0 calibrates zero with CLZ and turns the button green. 50 with nothing on the scale
        // sends CLF and turns it red. With 40 kg loaded, 50 succeeds: the span becomes 50 / 40 =
        // 1.25 and calweight becomes 50.
        load("0");
        assertEquals(1, count("CLZ      0\r\n"));
        assertEquals(color(R.color.darkgreen), loadColor());
        load("50");
        assertEquals(1, count("CLF     50\r\n"));
        assertEquals(color(R.color.darkred), loadColor());
        scale.setLoad(40);
        load("50");
        assertEquals(color(R.color.darkgreen), loadColor());
        assertEquals(1.25, scale.span, 1e-9);
        assertEquals(50, ScaleSocket.getInstance().calweight);
        assertEquals(2, count("CLF     50\r\n"));
        assertEquals(0, count("CLF    150\r\n"));
    }

    @Test
    public void aUnitChangeUpdatesBothLabelsAndTheParameters() {
        scale.capacityKg = 120;
        connect();
        // The scale reports pounds, so opening the settings must send UKG, show Kg on both labels
        // and keep the capacity of 120.
        scale.lb = true;
        scale.send("b   2.204lbsc85");
        openSettings();
        assertEquals(1, count("UKG\r\n"));
        assertEquals("WEIGHING UNIT:Kg", text("textViewUNIT"));
        assertEquals("Kg", text("textViewCWT_unit"));
        assertEquals(120, ScaleSocket.getInstance().capacity);
    }
}
