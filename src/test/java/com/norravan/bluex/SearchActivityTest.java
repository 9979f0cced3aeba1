/*
 * Drives the search screen from a connected main screen. The list starts with the connected scale,
 * a scan adds other scales and refreshes their signal strength in place, and tapping a row
 * switches the connection to that scale.
 */
package com.norravan.bluex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norravan.stubs.ScaleStandIn;

import org.junit.Test;

public class SearchActivityTest extends PhoneTest {

    @Test
    public void scanListsTheScalesAndTheTappedOneIsConnected() {
        ScaleStandIn second = phone.inRange("C0:FF:EE:00:00:02", -80);
        connect();
        phone.waitMs(2000);
        phone.tap("btnScan");
        assertEquals(1, rows());
        // Moving the link to working and back to paused must not add a second row for the same
        // scale.
        BlecomSocket.getInstance().setBle_Statue(SBLE.isWorking);
        BlecomSocket.getInstance().setBle_Statue(SBLE.isPaused);
        assertEquals(1, rows());
        assertEquals("BlueScalen C0:FF:EE:00:00:01 -67dBm", row(0));

        phone.tap("buttonSCAN");
        assertEquals("SCANNING…", text("buttonSCAN"));
        phone.waitMs(300);
        assertEquals("BlueScalen C0:FF:EE:00:00:02 -80dBm", row(1));
        // A new signal strength for a listed scale updates its row, so the count stays at two.
        second.rssi = -71;
        phone.waitMs(300);
        assertEquals(2, rows());
        assertEquals("BlueScalen C0:FF:EE:00:00:02 -71dBm", row(1));
        phone.tap("buttonStop");
        assertEquals("SCAN", text("buttonSCAN"));

        // Row 1 is the second scale. Choosing it returns to the main screen, connects it and drops
        // the first link.
        phone.tapRow("listViewBLE", 1);
        assertTrue(phone.top() instanceof MainActivity);
        phone.waitMs(300);
        assertTrue(second.isConnected());
        assertFalse(scale.isConnected());
    }

    @Test
    public void backCloses() {
        connect();
        phone.tap("btnScan");
        phone.tap("buttonBack");
        assertTrue(phone.top() instanceof MainActivity);
    }

    private int rows() {
        return ((ListView) phone.find("listViewBLE")).getAdapter().getCount();
    }

    /**
     * Builds "name address rssi" from the row's three text views, in the form the assertions
     * compare against.
     */
    private String row(int position) {
        ListView list = (ListView) phone.find("listViewBLE");
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.textViewName)).getText() + " "
                + ((TextView) row.findViewById(R.id.textViewAddress)).getText() + " "
                + ((TextView) row.findViewById(R.id.textViewRssi)).getText();
    }
}
