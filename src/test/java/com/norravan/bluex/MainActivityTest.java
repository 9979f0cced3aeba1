/*
 * Drives the main weighing screen with one scale in range. It covers connecting and reconnecting,
 * the handshake, weight display in kg and lb/oz, battery and stability, tare, hold, power off,
 * comments, screen capture and the links to the other screens. Most tests call connect first and
 * then wait on the phone's clock for frames to arrive.
 */
package com.norravan.bluex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;

import com.norravan.stubs.ScaleStandIn;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends PhoneTest {

    @Test
    public void connectsToTheFirstScaleFoundThenToTheSavedAddress() throws Exception {
        connect();
        assertTrue(scale.isConnected());
        // After the first link, five scan filters are set and the first frame sent is the ASK
        // "bc?\r\n". The scale's address is also stored in the app file my_ble_mac.
        assertEquals(5, BlecomSocket.bleScanFilters.size());
        assertEquals(View.VISIBLE, visibility("ble_logo"));
        assertEquals(View.INVISIBLE, visibility("layout_disconnect_bg"));
        assertEquals("bc?\r\n", scale.received.get(0));
        FileInputStream saved = RuntimeEnvironment.getApplication().openFileInput("my_ble_mac");
        byte[] address = new byte[saved.available()];
        saved.read(address);
        saved.close();
        assertEquals(scale.address, new String(address));

        // A lost link must close the old GATT and reconnect within 300 ms.
        BluetoothGatt lost = BlecomSocket.mBluetoothGatt;
        scale.loseLink();
        phone.waitMs(300);
        assertTrue(shadowOf(lost).isClosed());
        assertTrue(scale.isConnected());

        // Two backs quit the app and drop the link. A fresh start then connects to the saved
        // address with no scan record.
        phone.back();
        phone.back();
        assertFalse(scale.isConnected());
        phone.start();
        assertTrue(scale.isConnected());
        assertNull(BlecomSocket.mScanRecord);
    }

    @Test
    public void asksToEnableBluetoothWhenItIsOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        connect();
        // With the adapter off, the phone logs the enable-request intent into said and the screen
        // stays disconnected.
        assertTrue(said.toString().contains("system: " + BluetoothAdapter.ACTION_REQUEST_ENABLE));
        assertFalse(scale.isConnected());
        assertEquals(View.VISIBLE, visibility("layout_disconnect_bg"));
    }

    @Test
    public void quitsWithAWarningWhenThePhoneHasNoBluetooth() {
        ShadowContextImpl context = Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
        // Without a Bluetooth service, the app shows a toast and closes, so no screen is left on
        // top.
        context.removeSystemService(Context.BLUETOOTH_SERVICE);
        phone.start();
        assertEquals("This phone has no Bluetooth LE", ShadowToast.getTextOfLatestToast());
        assertNull(phone.top());
    }

    @Test
    public void handshakeReadsTheParametersAndAnswersHighResolutionWithLow() {
        // The scale answers that it is in high resolution, and the app must switch it back with a
        // single RSL. A capacity of 150 at three decimals gives capacity_decimal 150000.
        scale.high = true;
        scale.capacityKg = 150;
        scale.calweight = 40;
        connect();
        ScaleSocket mss = ScaleSocket.getInstance();
        assertEquals(150, mss.capacity);
        assertEquals(150000, mss.capacity_decimal);
        assertEquals(40, mss.calweight);
        assertEquals(1, count("RSL\r\n"));
        assertFalse(scale.high);
        assertEquals("LOW RESOLUTION", text("textViewRESOL2"));
    }

    @Test
    public void weighsInKgAndLbOzWithStableBatteryAndOverload() {
        connect();
        // 12.5 kg is about 27.56 lb, shown as 27 whole pounds and 0.56 × 16 ≈ 8.9 oz. The first
        // reading after a load change is unstable and turns stable 2 s later. The -67 is the
        // signal strength passed to inRange.
        scale.setLoad(12.5);
        phone.waitMs(2100);
        assertEquals("12.500", text("tvWeightKG"));
        assertEquals("27", text("tvWeightLB"));
        assertEquals("8.9", text("tvWeightOZ"));
        assertEquals("unstable", image("imageViewStable2"));
        assertEquals("UNSTABLE", text("textViewStable2"));
        assertEquals("85%", text("textViewBattery"));
        assertEquals(-67, (int) BlecomSocket.getInstance().myRssi);
        phone.waitMs(2000);
        assertEquals("stable", image("imageViewStable2"));
        assertEquals("STABLE", text("textViewStable2"));

        // A 150 kg load shows --OL-- in all three weight fields.
        scale.setLoad(150);
        phone.waitMs(2000);
        assertEquals("--OL--", text("tvWeightKG"));
        assertEquals("--OL--", text("tvWeightLB"));
        assertEquals("--OL--", text("tvWeightOZ"));
    }

    @Test
    public void batteryIconFollowsItsThresholds() {
        connect();
        // The levels sit on either side of each threshold. Only 0 shows battery_0; 1–19 shows
        // battery_20, 20–49 battery_50, 50–79 battery_80, and 80 or more battery_100.
        int[] levels = {0, 1, 19, 20, 49, 50, 79, 80, 99};
        String[] icons = {"battery_0", "battery_20", "battery_20", "battery_50", "battery_50", "battery_80",
                "battery_80", "battery_100", "battery_100"};
        String[] shown = new String[levels.length];
        for (int i = 0; i < levels.length; i++) {
            scale.battery = levels[i];
            phone.waitMs(2000);
            shown[i] = image("imageViewBattery");
        }
        assertArrayEquals(icons, shown);
    }

    @Test
    public void setsTheSleepTimeBackTo240() {
        connect();
        // When the scale reports a 120 s sleep time, the app sends SLE 240 once and the scale
        // takes it.
        scale.sleep = 120;
        scale.send("SLE120");
        phone.waitMs(300);
        assertEquals(1, count("SLE    240\r\n"));
        assertEquals(240, scale.sleep);
    }

    @Test
    public void unitsShowLbOzAndKeepTheScaleInTheUnitShown() {
        connect();
        scale.setLoad(1);
        // The tap sends ULB, which puts the scale in pounds. If the scale's panel is switched back
        // to kg, the app turns it to lb again within 2.1 s. A second tap returns both the screen
        // and the scale to kg.
        tapAndWait("btnUnits", 300);
        assertTrue(shown("layoutLBOZ"));
        assertEquals(1, count("ULB\r\n"));
        assertTrue(scale.lb);
        phone.waitMs(2000);
        // 2.204 lb: whole pounds, ounces of the rest, and kg rounded to 0.005
        assertEquals("2", text("tvWeightLB"));
        // 0.204 lb × 16 ≈ 3.3 oz.
        assertEquals("3.3", text("tvWeightOZ"));
        assertEquals("1.000", text("tvWeightKG"));

        scale.lb = false; // switched on the scale's panel
        phone.waitMs(2100);
        assertTrue(scale.lb);

        tapAndWait("btnUnits", 300);
        assertEquals(View.INVISIBLE, visibility("layoutLBOZ"));
        assertFalse(scale.lb);
    }

    @Test
    public void poundsConvertToKgInStepsOf5g() {
        connect();
        tapAndWait("btnUnits", 300);
        // 2.5 lb shows as 2 lb 8.0 oz. It is about 1.134 kg, which rounds to 1.135 in 5 g steps.
        scale.setLoad(2.5 / ScaleStandIn.LB_PER_KG);
        phone.waitMs(2000);
        assertEquals("2", text("tvWeightLB"));
        assertEquals("8.0", text("tvWeightOZ"));
        assertEquals("1.135", text("tvWeightKG"));
    }

    @Test
    public void taresOnlyAStableNonZeroReading() {
        connect();
        // Tare with nothing loaded sends no ZOT, and neither does tare with an unstable 5 kg. Once
        // the reading is stable, one ZOT is sent and the display reads 0.000.
        tapAndWait("btnTare", 300);
        scale.setLoad(5);
        phone.waitMs(2000);
        assertEquals("UNSTABLE", text("textViewStable2"));
        tapAndWait("btnTare", 300);
        assertEquals(0, count("ZOT\r\n"));

        phone.waitMs(2000);
        tapAndWait("btnTare", 300);
        assertEquals(1, count("ZOT\r\n"));
        phone.waitMs(2000);
        assertEquals("0.000", text("tvWeightKG"));
    }

    @Test
    public void holdFreezesTheDisplay() {
        connect();
        scale.setLoad(2);
        phone.waitMs(2000);
        // While held, the display keeps 2.000 even though the load changed to 3 kg. A second tap
        // releases it, and the new weight appears.
        phone.tap("btnHold");
        assertEquals("lock", image("imageViewRun"));
        assertEquals("HOLD", text("textViewRun"));
        assertEquals("RUN", text("btnHold"));
        scale.setLoad(3);
        phone.waitMs(2100);
        assertEquals("2.000", text("tvWeightKG"));

        phone.tap("btnHold");
        assertEquals("unlock", image("imageViewRun"));
        assertEquals("RUN", text("textViewRun"));
        assertEquals("HOLD", text("btnHold"));
        phone.waitMs(2100);
        assertEquals("3.000", text("tvWeightKG"));
    }

    @Test
    public void offPowersTheScaleDownWithoutReconnecting() {
        // A second scale in range proves that after OFF the app connects to no scale, even 1 s
        // later. While off, the units and hold buttons change nothing.
        phone.inRange("C0:FF:EE:00:00:02", -80);
        connect();
        tapAndWait("btnOff", 300);
        assertEquals(1, count("OFF\r\n"));
        assertFalse(scale.on);
        assertEquals(View.VISIBLE, visibility("layout_disconnect_bg"));
        assertEquals(View.INVISIBLE, visibility("ble_logo"));
        phone.waitMs(1000);
        assertNull(phone.connected());

        phone.tap("btnUnits");
        phone.tap("btnHold");
        assertEquals(View.INVISIBLE, visibility("layoutLBOZ"));
        assertEquals("RUN", text("textViewRun"));
    }

    @Test
    public void offStopsTheSearchForAScaleAndStartsItAgain() {
        // With the scale off no link forms, so OFF stops the search and leaves the state at
        // isInited. Once the scale is on, tapping OFF again searches and connects.
        scale.on = false;
        connect();
        phone.tap("btnOff");
        assertEquals(SBLE.isInited, BlecomSocket.getInstance().ble_Statue);
        scale.on = true;
        tapAndWait("btnOff", 300);
        assertTrue(scale.isConnected());
    }

    @Test
    public void commentsCopyANonEmptyInputAndRiseAboveTheKeyboard() {
        connect();
        phone.tap("btnComments");
        assertTrue(shown("layoutCommentsInput"));
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // Shrinking the display by 300 px acts as a keyboard, since that drop is above the 200 px
        // threshold. The input's bottom margin becomes 20 + 300 = 320, then 20 again when the
        // height returns.
        int height = ShadowDisplay.getDefaultDisplay().getHeight();
        View decor = phone.top().getWindow().getDecorView();
        display.setHeight(height - 300);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        LinearLayout.LayoutParams input = (LinearLayout.LayoutParams) phone.find("tvCommentsInput").getLayoutParams();
        assertEquals(320, input.bottomMargin);
        display.setHeight(height);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(20, input.bottomMargin);

        phone.type("tvCommentsInput", "sample 7");
        phone.tap("btnComments");
        assertEquals(View.INVISIBLE, visibility("layoutCommentsInput"));
        assertEquals("COMMENTS:\nsample 7", text("tvComments"));
        // An empty input leaves the earlier comment in place.
        phone.tap("tvComments");
        phone.type("tvCommentsInput", "");
        phone.tap("btnComments");
        assertEquals("COMMENTS:\nsample 7", text("tvComments"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenCaptureSavesAPngOrAsksForPermission() {
        connect();
        phone.tap("navigationbar_rightImage");
        assertEquals("Screen Capture Saved to Images", ShadowToast.getTextOfLatestToast());
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png") && saved[0].length() > 0);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        phone.tap("navigationbar_rightImage");
        assertEquals("No permission of write external storage", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(phone.top()).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void calibrateAsksFirstThenOpensTheSettings() {
        connect();
        // button2 declines the dialog and stays on the main screen. button1 confirms, opens the
        // settings and pauses the link.
        phone.tap("btnCalibrate");
        phone.tap("button2");
        assertTrue(phone.top() instanceof MainActivity);
        phone.tap("btnCalibrate");
        phone.tap("button1");
        assertTrue(phone.top() instanceof SettingActivity);
        assertEquals(SBLE.isPaused, BlecomSocket.getInstance().ble_Statue);
    }

    @Test
    public void scanOpensTheSearch() {
        connect();
        phone.tap("btnScan");
        assertTrue(phone.top() instanceof SearchActivity);
    }

    @Test
    public void leftIconOpensTheAboutPageOfTheBrand() {
        connect();
        phone.tap("navigationbar_leftImage");
        Activity about = phone.top();
        assertTrue(about instanceof AboutActivity);
        // The About page receives ScaleSocket.CUSTOMIZE as its name extra.
        assertEquals(ScaleSocket.CUSTOMIZE, about.getIntent().getStringExtra("name"));
    }

    @Test
    public void leavingPausesTheLinkAndBackTwiceQuits() {
        connect();
        // Opening another screen pauses the link, and coming back resumes it so that readings show
        // again.
        phone.tap("btnScan");
        assertEquals(SBLE.isPaused, BlecomSocket.getInstance().ble_Statue);
        phone.back();
        assertEquals(SBLE.isWorking, BlecomSocket.getInstance().ble_Statue);
        scale.setLoad(4);
        phone.waitMs(2100);
        assertEquals("4.000", text("tvWeightKG"));

        // The first back only warns. The second closes the app, stops Bluetooth, clears the GATT
        // and disconnects the scale.
        phone.back();
        assertEquals("quit if BACK again", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof MainActivity);
        phone.back();
        assertNull(phone.top());
        assertEquals("Bluetooth stopped", ShadowToast.getTextOfLatestToast());
        assertNull(BlecomSocket.mBluetoothGatt);
        assertFalse(scale.isConnected());
    }

    /**
     * Waits after the tap so that any frame it sends reaches the scale before the assertions run.
     */
    private void tapAndWait(String id, int ms) {
        phone.tap(id);
        phone.waitMs(ms);
    }
}
