/*
 * Converts between byte arrays, int arrays and the hex text in which frames are built and parsed,
 * and splits reply hex at separator bytes. Also wraps file, activity and screen queries. The hex
 * helpers assume two digits per byte: getHexBytes underlies string2IntArr and hexStr2Str, and the
 * intToHexStr forms mask their input to one or two bytes. The log and screen helpers read the
 * context that BaseApplication stores, so the application must be created first.
 */
package com.lordatia.blemodel.data;

import android.app.ActivityManager;
import android.content.Context;
import android.util.DisplayMetrics;

import com.lordatia.blemodel.BaseApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Hex text helpers for the device protocol (two upper-case hex digits a byte), and file and screen
 * helpers.
 */
public class Utils {

    private static final String LOG_FILE_NAME = "ble_log.txt";

    public static String bytesToHexString(byte[] bytes) {
        // Null in gives null out.
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte prints as exactly two digits, so -1 gives "FF".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] getHexBytes(String hex) {
        // The length is halved with integer division, so an odd-length string loses its last
        // digit.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt gives 0..255, and the cast stores values above 127 as negative bytes, e.g.
            // "FF" becomes -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static int[] string2IntArr(String hex) {
        byte[] bytes = getHexBytes(hex);
        int[] ints = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The mask undoes the sign, so "FF" ends as 255, the range CRCUtil works on.
            ints[i] = bytes[i] & 0xFF;
        }
        return ints;
    }

    /**
     * One byte as two hex digits, e.g. 10 gives "0A".
     */
    public static String intToHexStr(int value) {
        // Values outside 0..255 keep only their low byte, e.g. 256 gives "00" and -1 gives "FF".
        return String.format("%02X", value & 0xFF);
    }

    /**
     * Two bytes as four hex digits, e.g. 1234 gives "04D2".
     */
    public static String intToHexStr4Bit(int value) {
        // Only the low 16 bits are kept, so a CRC always fills exactly four digits; e.g. 65536
        // gives "0000".
        return String.format("%04X", value & 0xFFFF);
    }

    public static String hexStr2Str(String hex) {
        // The bytes are decoded as UTF-8, and malformed sequences become replacement characters
        // rather than an exception.
        return new String(getHexBytes(hex), StandardCharsets.UTF_8);
    }

    public static int parseHex4(String hex) {
        // Takes any number of hex digits whose value fits in an int. Empty or non-hex text, or a
        // value past Integer.MAX_VALUE, throws NumberFormatException.
        return Integer.parseInt(hex, 16);
    }

    public static String[] splitByFF(String hex) {
        return splitByByte(hex, "FF");
    }

    public static String[] splitByFE(String hex) {
        return splitByByte(hex, "FE");
    }

    /**
     * Splits at each separator byte that starts on a byte boundary, so "1FF0" (bytes 1F F0) stays
     * whole. Empty fields are kept.
     */
    private static String[] splitByByte(String hex, String separator) {
        List<String> fields = new ArrayList<>();
        int start = 0;
        // Steps two digits at a time, so only aligned bytes are compared; regionMatches ignores
        // case, so "ff" splits too.
        for (int i = 0; i + 2 <= hex.length(); i += 2) {
            if (hex.regionMatches(true, i, separator, 0, 2)) {
                // Example: "01FF02FF" gives "01", "02" and a trailing "". Unlike String.split,
                // trailing empty fields are kept, and a leading separator gives a leading "".
                fields.add(hex.substring(start, i));
                start = i + 2;
            }
        }
        // The remainder after the last separator is always added, so n separators give n+1 fields
        // and empty input gives one empty field.
        fields.add(hex.substring(start));
        return fields.toArray(new String[0]);
    }

    /**
     * The file's text, a line each; null when it can't be read.
     */
    public static StringBuilder readLocalFile(String path) {
        StringBuilder sb = new StringBuilder();
        // readLine strips each line's own terminator and "\n" is appended instead, so a CRLF file
        // comes back with LF only, which sendUpgradeData splits on.
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A partly read file is discarded, not returned, so callers must check for null.
            return null;
        }
        return sb;
    }

    /**
     * Appends the line to the app's log file.
     */
    public static synchronized void writeContent(String content) {
        File file = new File(BaseApplication.getContext().getExternalFilesDir(null), LOG_FILE_NAME);
        // Append mode, with the writer closed after each line, so nothing stays open between
        // calls.
        try (FileWriter writer = new FileWriter(file, true)) {
            // Each line is prefixed with the epoch time in milliseconds.
            writer.write(System.currentTimeMillis() + " " + content + "\n");
        } catch (IOException e) {
            // An IOException is only printed and is not passed to the caller.
            e.printStackTrace();
        }
    }

    public static String getAppTopActivityName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks may return only the caller's own tasks, which is enough to find this
        // app's top activity.
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            // Returns "" rather than null when there is no task or top activity.
            return "";
        }
        return tasks.get(0).topActivity.getClassName();
    }

    /**
     * Width and height in pixels.
     */
    public static int[] getScreenSize() {
        DisplayMetrics metrics = BaseApplication.getContext().getResources().getDisplayMetrics();
        // Index 0 is the width, index 1 the height.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static int dip2Px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 1.5 gives 15.0,
        // so 15, and 1 dp at 1.5 gives 2.0, so 2.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
