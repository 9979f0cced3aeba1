/*
 * Checks the about screen: which logo each brand name in the launch intent selects, and how taps
 * on the logo step through product pictures. Each case relaunches the screen through the shared
 * phone.
 */
package com.norravan.bluex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class AboutActivityTest extends PhoneTest {

    private void open(String name) {
        phone.start(AboutActivity.class, new Intent().putExtra("name", name));
    }

    @Test
    public void eachNameShowsItsLayout() {
        // OTHER is a name outside the brand list; it gets the same logo as the AITCOOL names.
        String[] names = {"AITCOOLn", "AITCOOLv", "BLUETEKn", "BLUETEKv", "BLUELINKn", "BLUELINKv", "BLUESCALEn",
                "BLUESCALEv", "OTHER"};
        String[] logos = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            open(names[i]);
            logos[i] = image("imageViewLogo");
        }
        assertArrayEquals(new String[]{"logo_norravan", "logo_norravan", "left_logo", "left_logo", "left_logo",
                "left_logo", "left_logo", "left_logo", "logo_norravan"}, logos);
    }

    @Test
    public void aitcoolTapsShowFiveProductsThenTheLogo() {
        open("AITCOOLn");
        String[] shown = new String[6];
        // Six taps show the five product images in order, and the sixth brings back the logo.
        // BLUESCALEn keeps its logo when tapped.
        for (int i = 0; i < shown.length; i++) {
            phone.tap("imageViewLogo");
            shown[i] = image("imageViewLogo");
        }
        assertArrayEquals(new String[]{"norravan_charging_scale", "norravan_recovery_unit", "norravan_tool_kits",
                "norravan_vacuum_pump", "norravan_vacuum_pump_i", "logo_norravan"}, shown);

        open("BLUESCALEn");
        phone.tap("imageViewLogo");
        assertEquals("left_logo", image("imageViewLogo"));
    }
}
