/*
 * Feeds device frames as hex strings straight into JNIMediaManager.seriaToUI2, with no Bluetooth,
 * and inspects every ResultBean its listener receives. The cases are a parameter frame sent whole
 * and split into 20-byte parts, a wrong CRC, an E7 data byte at a part boundary, and a category
 * frame.
 */
package com.lordatia.blemodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lordatia.blemodel.data.JNIMediaManager;
import com.lordatia.blemodel.data.ParamBean;
import com.lordatia.blemodel.data.ParamCategoryBean;
import com.lordatia.blemodel.data.ResultBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Device frames fed to JNIMediaManager as BluetoothLeManager feeds its notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * Parameter 0 of category 0, "Timing", gear 2 set: gear 0 named "Auto", the others raw 10, 20,
     * 30 scaled by 1/2, unit "deg"; its CRC16/MODBUS is DA74.
     */
    private static final String PARAM_FRAME = "7E27F012000000000000000002FF00010102646567FF54696D696E67"
            + "FF004175746FFF000A141EDA74E7";

    /** Every result the listener gets, interim ones included. */
    private static List<ResultBean> feed(String... parts) {
        // Registers a fresh listener, feeds the parts in order, then unbinds it so later feeds do
        // not add to this list.
        List<ResultBean> results = new ArrayList<>();
        JNIMediaManager.IBleResultListener listener = results::add;
        JNIMediaManager.getInstance().setIBleResultListener(listener);
        for (String part : parts) {
            JNIMediaManager.getInstance().seriaToUI2(part);
        }
        JNIMediaManager.getInstance().unBindBleListener(listener);
        return results;
    }

    private static void assertTimingParam(ResultBean result) {
        assertEquals("12", result.cmd);
        assertTrue(result.isComplete);
        ParamBean param = (ParamBean) result.obj;
        assertFalse(param.error);
        assertEquals(0, param.category);
        assertEquals(0, param.paramIndex);
        assertEquals(2, param.curIndex);
        assertEquals(2, param.multiplier);
        assertEquals("Timing", param.title);
        // Gear 0 is the label Auto followed by the unit. The others are raw 10, 20 and 30 halved:
        // 5.0, 10.0 and 15.0 deg.
        assertEquals(Arrays.asList("Autodeg", "5.0deg", "10.0deg", "15.0deg"), param.gearList);
    }

    @Test
    public void frameInOnePieceAndIn20BytePartsGivesTheSameParameter() {
        List<ResultBean> whole = feed(PARAM_FRAME);
        assertEquals(1, whole.size());
        assertTimingParam(whole.get(0));

        // The parts before the last are reported under the frame's command as not yet complete.
        List<ResultBean> parts = feed(PARAM_FRAME.substring(0, 40), PARAM_FRAME.substring(40, 80), PARAM_FRAME.substring(80));
        assertEquals(3, parts.size());
        for (ResultBean interim : parts.subList(0, 2)) {
            assertEquals("12", interim.cmd);
            assertFalse(interim.isComplete);
        }
        // Only the last result carries the parsed parameter.
        assertTimingParam(parts.get(2));
    }

    @Test
    public void frameWithBadCrcGivesTheErrorResult() {
        // One hex digit of the CRC changes. A complete result still arrives, with the error flag
        // set on its ParamBean.
        List<ResultBean> results = feed(PARAM_FRAME.replace("DA74E7", "DA75E7"));
        assertEquals(1, results.size());
        assertTrue(results.get(0).isComplete);
        assertEquals("12", results.get(0).cmd);
        assertTrue(((ParamBean) results.get(0).obj).error);
    }

    @Test
    public void aFirstPartEndingInAnE7DataByteWaitsForTheRestOfTheFrame() {
        // Live values 16.8, 23.1 (00E7) and 36.5; the first part ends after 00E7.
        String frame = "7E0CF032000000A800E7016D3729E7";
        // A reader that ended the frame at the first E7 would stop after the 10-byte first part.
        // All 15 bytes are needed for the three values.
        List<ResultBean> results = feed(frame.substring(0, 20), frame.substring(20));
        ResultBean last = results.get(results.size() - 1);
        assertEquals("32", last.cmd);
        assertTrue(last.isComplete);
        assertEquals(Arrays.asList(16.8f, 23.1f, 36.5f), last.obj);
    }

    @Test
    public void aCategoryIdIsReadAsAByte() {
        // Category 0x0A, "Motor".
        List<ResultBean> results = feed("7E10F0100000000000000A4D6F746F721EB9E7");
        ParamCategoryBean category = (ParamCategoryBean) results.get(0).obj;
        assertFalse(category.error);
        assertEquals(10, category.category);
        assertEquals("Motor", category.name);
    }
}
