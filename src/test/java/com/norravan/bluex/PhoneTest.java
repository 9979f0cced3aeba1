/*
 * Base for the screen tests. Before each test it resets the app singletons, creates a phone that
 * writes its messages into said, and puts one scale in range; after each test all screens are
 * closed. The helpers read views by their id names and count the frames the scale received.
 */
package com.norravan.bluex;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norravan.stubs.Phone;
import com.norravan.stubs.ScaleStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone with one scale in range; the app's screens are driven as its user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
    /**
     * Collects everything the phone prints, such as system intents, so tests can search it as
     * text.
     */
    protected final ByteArrayOutputStream said = new ByteArrayOutputStream();
    protected Phone phone;
    protected ScaleStandIn scale;

    @Before
    public void setUpPhone() throws Exception {
        AppState.reset();
        phone = new Phone(new PrintStream(said, true));
        scale = phone.inRange("C0:FF:EE:00:00:01", -67);
    }

    @After
    public void closeApp() {
        phone.closeAll();
    }

    protected void connect() {
        phone.start();
        // 300 ms is the wait these tests allow for the connection to finish before they assert.
        phone.waitMs(300);
    }

    protected String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    protected String image(String id) {
        return phone.drawableName(((ImageView) phone.find(id)).getDrawable());
    }

    protected int visibility(String id) {
        return phone.find(id).getVisibility();
    }

    protected boolean shown(String id) {
        return visibility(id) == View.VISIBLE;
    }

    /**
     * Counts exact matches only, so a frame must include its line ending, e.g. "ZOT\r\n".
     */
    protected int count(String frame) {
        int count = 0;
        for (String received : scale.received) {
            count += received.equals(frame) ? 1 : 0;
        }
        return count;
    }
}
