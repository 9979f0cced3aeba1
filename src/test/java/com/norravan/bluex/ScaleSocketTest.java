/*
 * Tests ScaleSocket without any screens: building command frames, parsing weight frames and
 * replies, matching a reply to the command waiting for it, and the int lookups of the menu enums.
 * Each test resets the singleton first, because its fields persist between tests.
 */
package com.norravan.bluex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ScaleSocketTest {
    private final ScaleSocket mss = ScaleSocket.getInstance();

    @Before
    public void reset() throws Exception {
        AppState.reset();
    }

    private static String text(byte[] frame) {
        return frame == null ? null : new String(frame);
    }

    /**
     * A refused command returns no frame, clears the pending command and turns checking off.
     */
    private void expectRefused(byte[] frame) {
        assertNull(frame);
        assertEquals(ScaleSocket.COM_null, mss.tx_com);
        assertFalse(mss.doCheck);
    }

    @Test
    public void assemblesFramesAndRefusesOutOfRangeValues() {
        // ASK turns checking of the reply on, and HOU turns it off. Numeric commands put the value
        // right-aligned in seven characters after the three-letter code, e.g. "CLF" + "     50".
        assertEquals("bc?\r\n", text(mss.doAssembleCom(ScaleSocket.COM_ASK)));
        assertTrue(mss.doCheck);
        assertEquals("bc!\r\n", text(mss.doAssembleCom(ScaleSocket.COM_HOU)));
        assertFalse(mss.doCheck);
        assertEquals("CLZ      0\r\n", text(mss.doAssembleCom(ScaleSocket.COM_CLZ)));
        assertEquals("SLE    240\r\n", text(mss.doAssembleSleep(240)));
        assertEquals("DIV      5\r\n", text(mss.doAssembleDivision(5)));
        assertEquals("DCI      2\r\n", text(mss.doAssembleDecimal(2)));
        assertEquals("CLF     50\r\n", text(mss.doAssembleCalweight(50)));
        assertEquals(ScaleSocket.COM_CLF, mss.tx_com);
        assertEquals(50, mss.tx_para);
        assertEquals("CAP    999\r\n", text(mss.doAssembleCapacity(999)));
        // Flow is sent with three decimals and kept as thousandths, so 12.5 gives " 12.500" and
        // tx_para 12500.
        assertEquals("FLW 12.500\r\n", text(mss.doAssembleFlow(12.5f)));
        assertEquals(12500, mss.tx_para);
        assertEquals(12500, mss.getFlowWeight(12.5f));

        expectRefused(mss.doAssembleCom(99));
        // Values outside the accepted range are refused: calweight 0 and 101, capacity 0 and 1000,
        // flow 100.5, and the command code 99.
        expectRefused(mss.doAssembleCalweight(0));
        expectRefused(mss.doAssembleCalweight(101));
        expectRefused(mss.doAssembleCapacity(0));
        expectRefused(mss.doAssembleCapacity(1000));
        expectRefused(mss.doAssembleFlow(100.5f));
    }

    @Test
    public void parsesWeightFrames() {
        final List<Object> units = new ArrayList<>();
        mss.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                if (event.getPropertyName().equals("unit")) {
                    units.add(event.getNewValue());
                }
            }
        });
        mss.doAssembleCom(ScaleSocket.COM_HOU);
        // As parsed here, a frame holds a device letter, the weight with its decimal point, the
        // unit, s or u for stability, then a letter and the battery percent. The number of digits
        // after the point sets decimal, so 12.345 gives DCI3 and weight 12345.
        mss.disAssembleReceive("b  12.345Kgsc85\r\n");
        assertEquals(ScaleSocket.COM_weight, mss.rx_com);
        assertEquals(EDVC.BlueScalen, mss.dvctype);
        assertEquals(12345, mss.weight);
        assertEquals(EDCI.DCI3, mss.decimal);
        assertEquals(12, mss.pctweight);
        assertEquals(85, mss.battery);
        assertTrue(mss.dvcstable);
        assertFalse(mss.dvczero);

        // An overload frame sets pctweight to 100 and marks the reading unstable, but keeps the
        // last weight of 12345.
        mss.disAssembleReceive("b    -OL-Kguc85\r\n");
        assertEquals(100, mss.pctweight);
        assertEquals(12345, mss.weight);
        assertFalse(mss.dvcstable);
        mss.disAssembleReceive("b 100.000Kgsc85\r\n");
        assertEquals(100, mss.pctweight);
        mss.disAssembleReceive("b   0.000Kgsc85\r\n");
        assertTrue(mss.dvczero);
        assertEquals(0, mss.pctweight);
        // A leading 2 selects AITCOOLn. 1.50 has two decimals, which gives DCI2 and weight 150.
        mss.disAssembleReceive("2    1.50lbsc20\r\n");
        assertEquals(EDVC.AITCOOLn, mss.dvctype);
        assertEquals(EDCI.DCI2, mss.decimal);
        assertEquals(150, mss.weight);
        mss.disAssembleReceive("b   1.500ozsc20\r\n");
        assertEquals(EUNIT.oz, mss.unit);
        mss.disAssembleReceive("b   1.500Kgsc20\r\n");
        assertEquals(EUNIT.Kg, mss.unit);
        assertEquals(2, units.size());
        assertEquals(EUNIT.lb, units.get(0));

        // A frame shorter than the full layout is dropped and leaves rx_com at COM_null.
        mss.disAssembleReceive("b 1.5Kg\r\n");
        assertEquals(ScaleSocket.COM_null, mss.rx_com);
    }

    @Test
    public void takesAReplyThatArrivesInFragments() {
        mss.initPara_mss();
        // Reply parts are joined across calls, and only the final "\r\n" completes the reply, so
        // isChecked stays false until then. DCI2 with capacity 150 gives capacity_decimal 150 ×
        // 10² = 15000, and RSH sets dvcrohigh.
        mss.disAssembleReceive("CWT40\r");
        assertFalse(mss.isChecked);
        mss.disAssembleReceive("DIV5\rDCI2\rCAP");
        assertFalse(mss.isChecked);
        assertEquals(ScaleSocket.COM_null, mss.rx_com);
        mss.disAssembleReceive("150\rSLE120\rRSH\r\n");
        assertTrue(mss.isChecked);
        assertEquals(ScaleSocket.COM_ASK, mss.rx_com);
        assertEquals(40, mss.calweight);
        assertEquals(EDIV.DIV5, mss.division);
        assertEquals(EDCI.DCI2, mss.decimal);
        assertEquals(150, mss.capacity);
        assertEquals(15000, mss.capacity_decimal);
        assertEquals(ESLE.SLE120, mss.sleep);
        assertTrue(mss.dvcrohigh);
    }

    /**
     * The sent argument only makes the assemble call run first, which sets the command the reply
     * is matched against.
     */
    private boolean checks(byte[] sent, String reply) {
        mss.rx_str_buffer = "=";
        mss.disAssembleReceive(reply);
        return mss.isChecked;
    }

    @Test
    public void matchesEachReplyAgainstTheCommandSent() {
        // A CLF reply counts only when CWT repeats the weight that was sent: 50 against CWT40
        // fails, while 40 passes. OK and NG both complete the check, and the result lands in
        // rx_para.
        assertFalse(checks(mss.doAssembleCalweight(50), "CLFOK\rCWT40\r\n"));
        assertTrue(checks(mss.doAssembleCalweight(40), "CLFOK\rCWT40\r\n"));
        assertEquals(ScaleSocket.PAR_OK, mss.rx_para);
        assertTrue(checks(mss.doAssembleCalweight(40), "CLFNG\rCWT40\r\n"));
        assertEquals(ScaleSocket.PAR_NG, mss.rx_para);
        assertFalse(checks(mss.doAssembleCapacity(200), "CAP150\r\n"));
        assertTrue(checks(mss.doAssembleCapacity(150), "CAP150\r\n"));
        assertTrue(checks(mss.doAssembleCom(ScaleSocket.COM_CLZ), "CLZNG\r\n"));
        assertEquals(ScaleSocket.PAR_NG, mss.rx_para);
        // RSH answered by RSL does not match, nor does SLE 240 answered by SLE120. A ULB reply
        // that carries the full parameter list matches and updates both unit and capacity.
        assertFalse(checks(mss.doAssembleCom(ScaleSocket.COM_RSH), "RSL\r\n"));
        assertFalse(checks(mss.doAssembleSleep(240), "SLE120\r\n"));
        assertTrue(checks(mss.doAssembleCom(ScaleSocket.COM_ULB), "CWT50\rDIV2\rDCI3\rCAP220\rlb\r\n"));
        assertEquals(EUNIT.lb, mss.unit);
        assertEquals(220, mss.capacity);

        // With no check pending, CWT confirms only a CLF
        mss.doAssembleCom(ScaleSocket.COM_HOU);
        mss.disAssembleReceive("CWT60\r\n");
        assertEquals(60, mss.calweight);
        assertFalse(mss.isChecked);
    }

    @Test
    public void intLookupsFallBackToTheDefaults() {
        assertEquals(EDCI.DCI5, EDCI.valueOf(5));
        assertEquals(EDCI.DCI3, EDCI.valueOf(8));
        assertEquals(EDIV.DIV20, EDIV.valueOf(20));
        assertEquals(EDIV.DIV2, EDIV.valueOf(7));
        assertEquals(EDIV.DIV50, EDIV.positionOf(5));
        assertEquals(EDIV.DIV2, EDIV.positionOf(6));
        assertEquals(4, EDIV.DIV20.getPosition());
        assertEquals(ESLE.SLE120, ESLE.valueOf(120));
        assertEquals(ESLE.SLE240, ESLE.valueOf(45));
        assertEquals(ESLE.SLE60, ESLE.positionOf(1));
        assertEquals(ESLE.SLE240, ESLE.positionOf(-1));
        assertEquals(2, ESLE.SLE120.getPosition());
    }
}
