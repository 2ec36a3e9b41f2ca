/*
 * Builds each command frame from a command code and hex data, computes its CRC with CRCUtil and
 * passes the hex text to BluetoothLeManager's writeData. Every send method goes through
 * generalPkg. sendUpgradeData only splits a firmware file's text into packet data, which the
 * caller must send itself, in order.
 */
package com.lordatia.blemodel.data;

import com.lordatia.blemodel.CRCUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Commands to the device. Each frame is "7E", a length byte, the body and "E7". The body is the
 * head byte, the command byte, the data and the CRC16 of head, command and data as four hex
 * digits; the length byte counts the body's bytes.
 */
public class MediaOp {

    private static final String RESET_DEFAULT_CMD = "15";
    /**
     * A body may hold 255 bytes: head, command and the two CRC bytes leave 251 for data.
     */
    private static final int MAX_PKG_DATA_LEN = 255 - 4;

    /**
     * Works on hex text throughout: the content becomes byte values only to compute the CRC, and
     * the length byte is body.length()/2, the body's byte count. Example: with empty data the body
     * is head, command and CRC, 4 bytes, so the length byte is 04. intToHexStr keeps only the low
     * byte, so a body must stay within 255 bytes.
     */
    public static void generalPkg(String cmd, String data) {
        String content = JNIMediaManager.SEND_HEAD + cmd + data;
        // cmd and data must be whole bytes of hex digits; a non-hex pair makes parseInt throw
        // NumberFormatException.
        int[] ints = Utils.string2IntArr(content);
        String body = content + Utils.intToHexStr4Bit(CRCUtil.calculateCRC16(ints, ints.length));
        BluetoothLeManager.getInstance().writeData(BluetoothLeManager.PACKET_HEAD_HEX
                + Utils.intToHexStr(body.length() / 2) + body + BluetoothLeManager.PACKET_END_HEX);
    }

    public static void sendVerifyReq() {
        generalPkg(JNIMediaManager.VERIFY_CMD, "");
    }

    public static void reqParaCategory(int index) {
        // index goes out as one byte, so only its low eight bits are sent.
        generalPkg(JNIMediaManager.RET_PARAM_CATEGORY_CMD, Utils.intToHexStr(index));
    }

    public static void senReqParaStart(int index) {
        generalPkg(JNIMediaManager.RET_PARAM_CMD, Utils.intToHexStr(index));
    }

    /**
     * gears holds one byte per parameter, in parameter order.
     */
    public static void modifyParam(String gears) {
        generalPkg(JNIMediaManager.MODIFY_PARAM_SUC_CMD, gears);
    }

    public static void resetDef() {
        generalPkg(RESET_DEFAULT_CMD, "");
    }

    public static void getRealDataCount(int index) {
        generalPkg(JNIMediaManager.REQ_REAL_DATA_COUNT_CMD, Utils.intToHexStr(index));
    }

    public static void getReadData() {
        generalPkg(JNIMediaManager.GET_REAL_DATA_CMD, "");
    }

    public static void modifyPsw(String password) {
        // The password goes straight into the hex body, so the caller must already have it as hex
        // digits.
        generalPkg(JNIMediaManager.MODIFY_PASSWORD, password);
    }

    public static void enterBootloader() {
        generalPkg(JNIMediaManager.BOOTLOADER_CMD, "");
    }

    public static void updateStart() {
        generalPkg(JNIMediaManager.BOOTLOADER_START_CMD, "");
    }

    public static void upgradeComplete() {
        generalPkg(JNIMediaManager.UPDATE_COMPLETE_CMD, "");
    }

    /**
     * Sends nothing: returns the data of the upgrade packets, the file's Intel HEX records (without
     * their ':') in order, as many whole records in each as one frame's body holds.
     */
    public static List<String> sendUpgradeData(StringBuilder fileData) {
        List<String> pkgList = new ArrayList<>();
        StringBuilder pkg = new StringBuilder();
        // Lines that do not start with ':' are skipped, blank ones included.
        for (String line : fileData.toString().split("\n")) {
            line = line.trim();
            if (!line.startsWith(":")) {
                continue;
            }
            // The ':' is dropped and hex letters are upper-cased to match the upper-case hex of
            // the rest of the frame.
            String record = line.substring(1).toUpperCase();
            // A record that would push the packet past 251 bytes starts a new packet, and a record
            // is never split. The pkg.length() > 0 test keeps an oversized first record from
            // leaving an empty packet in front of it. Example: with 21-byte records (42 digits),
            // eleven make 231 bytes and a twelfth would make 252, so each packet holds eleven.
            if (pkg.length() > 0 && (pkg.length() + record.length()) / 2 > MAX_PKG_DATA_LEN) {
                pkgList.add(pkg.toString());
                pkg.setLength(0);
            }
            pkg.append(record);
        }
        // The last, partly filled packet is kept; a file with no records gives an empty list.
        if (pkg.length() > 0) {
            pkgList.add(pkg.toString());
        }
        return pkgList;
    }
}
