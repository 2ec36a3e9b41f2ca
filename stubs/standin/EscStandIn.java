/*
 * A plain stand-in for the ESC, the Bluetooth LE motor speed controller that the app drives: no
 * such device exists here. It is built on Robolectric's own Bluetooth shadows (adapter, LE scanner,
 * device, GATT). While the app scans it is reported as a named ESC, beside one device with no name.
 * A connect reaches the connected state and offers service ffe0 with characteristics ffe1 (the app
 * writes frames to it) and ffe4 (notify, with its descriptor). Each frame written to ffe1 is decoded
 * and answered with notifications on ffe4 of at most 20 bytes each. Its password, parameters, live
 * data and firmware are state that the app's commands change.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

public class EscStandIn implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    public static final String NAME = "ESC60A";
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String NAMELESS_ADDRESS = "00:11:22:33:44:66";
    /** The firmware's model name; the two characters after it are its hardware revision. */
    public static final String MODEL = "ESC60A";
    public static final String VERSION = MODEL + "H1\nHW V1.0\nBL V1.1\nFW V2.3";

    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int NOTIFY_MAX = 20;

    private static final String[] CATEGORIES = {"Motor", "Battery"};
    private static final Param[] PARAMS = {
            new Param(0, "Timing", "deg", 1, 2, new String[]{"Auto"}, new int[]{0, 10, 20, 30}),
            new Param(0, "Brake", "", 0, 0, new String[]{"Off", "Low", "High"}, null),
            new Param(1, "Cutoff", "V", 1, 10, new String[]{"None"}, new int[]{0, 30, 32, 34}),
            new Param(1, "Cells", "", 0, 0, new String[]{"Auto", "2S", "3S", "4S", "6S"}, null),
    };
    private static final String[][] LIVE_ITEMS = {{"V", "Voltage"}, {"A", "Current"}, {"C", "Temperature"}};

    /** Its password, 0 to 9999; 0 is the factory "0000". */
    public int password = 0;
    /** Answers nothing while set. */
    public boolean silent;
    /** Refuses the next connects while set. */
    public boolean refuseConnect;
    /** Requests (command and data, in hex) that it answers with a damaged frame, a wrong CRC. */
    public Predicate<String> damaged = request -> false;
    /** Every request it has decoded, command and data in hex, in order. */
    public final List<String> requests = new ArrayList<>();
    /** The gear each parameter is set to; parameter i's default is gear i. */
    public final int[] gears = {2, 0, 1, 4};
    /** Live values in tenths. */
    public final int[] liveValues = {168, 52, 365};
    /** Its firmware's data bytes, and whether the bootloader has erased it. */
    public byte[] firmware = new byte[0];
    public boolean erased;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notifyCharacteristic;

    /**
     * Puts the ESC, and a device with no name, in the scan results of the app's adapter.
     */
    public static EscStandIn install() {
        EscStandIn esc = new EscStandIn();
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(esc);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter.getRemoteDevice(NAMELESS_ADDRESS), null, -70, 0));
        return esc;
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link(shadowGatt));

        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notifyCharacteristic);

        handler.post(() -> {
            if (refuseConnect) {
                appCallback.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            } else {
                shadowGatt.notifyConnection(ADDRESS);
            }
        });
    }

    /** The ESC drops the link, as when it loses power. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    /**
     * Sits between the GATT shadow and the app's callback: sees the app's writes, and delivers the
     * link's events later on the main looper, and none once the app has closed the GATT, as Android
     * does.
     */
    private class Link extends BluetoothGattCallback {
        private final ShadowBluetoothGatt shadowGatt;

        Link(ShadowBluetoothGatt shadowGatt) {
            this.shadowGatt = shadowGatt;
        }

        private void later(Runnable event) {
            handler.post(() -> {
                if (!shadowGatt.isClosed()) {
                    event.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            later(() -> appCallback.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> appCallback.onServicesDiscovered(g, status));
        }

        /**
         * These two callbacks go straight to the app's callback without later(). So they are
         * neither deferred to the main looper nor dropped after close, unlike Android, which
         * delivers GATT callbacks asynchronously.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            appCallback.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            appCallback.onCharacteristicWrite(g, characteristic, status);
            if (WRITE.equals(characteristic.getUuid())) {
                String reply = answer(hex(characteristic.getValue()));
                if (reply != null && !silent) {
                    notifyApp(reply, this);
                }
            }
        }
    }

    /** Sends the frame in notifications of at most 20 bytes. */
    private void notifyApp(String frame, Link link) {
        int start = 0;
        while (start < frame.length()) {
            int end = Math.min(start + NOTIFY_MAX * 2, frame.length());
            byte[] chunk = bytes(frame.substring(start, end));
            link.later(() -> {
                BluetoothGattDescriptor config = notifyCharacteristic.getDescriptor(CLIENT_CONFIG);
                if (Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    notifyCharacteristic.setValue(chunk);
                    appCallback.onCharacteristicChanged(gatt, notifyCharacteristic);
                }
            });
            start = end;
        }
    }

    /**
     * Decodes one frame, "7E", length, body, "E7", whose body is head, command, data and CRC16, and
     * returns the reply frame, or null for no reply.
     */
    String answer(String frame) {
        if (!frame.startsWith("7E") || !frame.endsWith("E7")) {
            return null;
        }
        String body = frame.substring(4, frame.length() - 2);
        if (Integer.parseInt(frame.substring(2, 4), 16) * 2 != body.length() || body.length() < 8) {
            return null;
        }
        String content = body.substring(0, body.length() - 4);
        if (!crc(content).equals(body.substring(body.length() - 4))) {
            return null;
        }
        String cmd = content.substring(2, 4);
        String data = content.substring(4);
        requests.add(cmd + data);
        String reply = respond(cmd, data);
        if (reply != null && damaged.test(cmd + data)) {
            reply = reply.substring(0, reply.length() - 6) + (reply.startsWith("0000", reply.length() - 6) ? "1111E7" : "0000E7");
        }
        return reply;
    }

    private String respond(String cmd, String data) {
        int arg = data.length() >= 2 ? Integer.parseInt(data.substring(0, 2), 16) : 0;
        switch (cmd) {
            case "00":
                return reply(erased ? "01" : "00", "00000000" + String.format("%04X", password) + "00000000000000"
                        + text(VERSION));
            case "10":
                return arg < CATEGORIES.length
                        ? reply("10", "000000000000" + String.format("%02X", arg) + text(CATEGORIES[arg])) : reply("11", "");
            case "12":
                return arg < PARAMS.length ? reply("12", "000000000000" + PARAMS[arg].fields(arg, gears[arg])) : reply("13", "");
            case "14":
                for (int i = 0; i < gears.length && i * 2 + 2 <= data.length(); i++) {
                    gears[i] = Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
                }
                return reply("14", "");
            case "15":
                for (int i = 0; i < gears.length; i++) {
                    gears[i] = i;
                }
                return reply("14", "");
            case "30":
                return arg < LIVE_ITEMS.length ? reply("30", "000000000000" + String.format("%02X", arg)
                        + text(LIVE_ITEMS[arg][0]) + "FF" + text(LIVE_ITEMS[arg][1])) : reply("31", "");
            case "32":
                StringBuilder values = new StringBuilder("0000");
                for (int value : liveValues) {
                    values.append(String.format("%04X", value));
                }
                return reply("32", values.toString());
            case "05":
                password = Integer.parseInt(data, 16);
                return reply("05", "");
            case "20":
                erased = true;
                received.reset();
                return reply("20", "");
            case "21":
                return reply("21", "");
            case "22":
                return keepRecords(data) ? reply("22", "") : null;
            case "23":
                firmware = received.toByteArray();
                erased = false;
                return reply("23", "");
            default:
                return null;
        }
    }

    /**
     * Checks each Intel HEX record of an upgrade packet and keeps the data bytes of its data
     * records; false, keeping nothing, when a record is cut short or its checksum is wrong.
     */
    private boolean keepRecords(String packet) {
        byte[] bytes = bytes(packet);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int at = 0;
        while (at < bytes.length) {
            int length = bytes[at] & 0xFF;
            if (at + length + 5 > bytes.length) {
                return false;
            }
            int sum = 0;
            for (int i = at; i < at + length + 5; i++) {
                sum += bytes[i] & 0xFF;
            }
            if ((sum & 0xFF) != 0) {
                return false;
            }
            if (bytes[at + 3] == 0) {
                data.write(bytes, at + 4, length);
            }
            at += length + 5;
        }
        received.write(data.toByteArray(), 0, data.size());
        return true;
    }

    private static String reply(String cmd, String data) {
        String content = "F0" + cmd + data;
        String body = content + crc(content);
        return "7E" + String.format("%02X", body.length() / 2) + body + "E7";
    }

    /** CRC-16/MODBUS as four hex digits. */
    private static String crc(String hex) {
        int crc = 0xFFFF;
        for (byte b : bytes(hex)) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return String.format("%04X", crc);
    }

    private static String text(String s) {
        return hex(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * A parameter: with a step (stepMax above 0) its gears are raw values scaled by stepMin /
     * stepMax, the first ones named by labels; otherwise its gears are the labels alone.
     */
    private static class Param {
        final int category;
        final String name;
        final String unit;
        final int stepMin;
        final int stepMax;
        final String[] labels;
        final int[] raw;

        Param(int category, String name, String unit, int stepMin, int stepMax, String[] labels, int[] raw) {
            this.category = category;
            this.name = name;
            this.unit = unit;
            this.stepMin = stepMin;
            this.stepMax = stepMax;
            this.labels = labels;
            this.raw = raw;
        }

        /** Its fields, separated by FF: ids and gear, scale and unit, name, labels, raw gears. */
        String fields(int index, int gear) {
            StringBuilder labelField = new StringBuilder();
            for (int i = 0; i < labels.length; i++) {
                labelField.append(i > 0 ? "FE" : "").append(String.format("%02X", i)).append(text(labels[i]));
            }
            String head = String.format("%02X%02X%02X", category, index, gear);
            if (raw == null) {
                return head + "FF0000FF" + text(name) + "FF" + labelField;
            }
            StringBuilder rawField = new StringBuilder();
            for (int value : raw) {
                rawField.append(String.format("%02X", value));
            }
            return head + "FF" + String.format("0001%02X%02X", stepMin, stepMax) + text(unit) + "FF" + text(name)
                    + "FF" + labelField + "FF" + rawField;
        }
    }
}
