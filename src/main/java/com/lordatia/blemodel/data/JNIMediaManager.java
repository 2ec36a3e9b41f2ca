/*
 * Reassembles frames that arrive from a BLE link in pieces, as hex strings. It checks each
 * completed frame's length and CRC16, decodes it by its command byte and reports the outcome to
 * registered listeners. seriaToUI2 is the entry point: it gathers pieces into mTotalContent until
 * the declared length and the end marker are reached, then parseCmd picks a deal method by the
 * frame's second byte. Each deal method calls callback, which wraps the command, the decoded
 * result and a success flag in a ResultBean for each listener, synchronously on the thread that
 * fed seriaToUI2. While a frame is still incomplete, cancelTimeout sends a failure-flagged notice
 * for its command, and all callers share the assembly state through the one instance from
 * getInstance.
 */
package com.lordatia.blemodel.data;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.lordatia.blemodel.CRCUtil;

import java.util.ArrayList;
import java.util.List;

public class JNIMediaManager {

    public static final String SEND_HEAD = "00";
    public static final String REC_HEAD = "F0";
    //校验设备指令
    public static final String VERIFY_CMD = "00";
    /**
     * Frames with this command byte go to dealVerifyResultBoot instead of dealVerifyResult.
     */
    public static final String VERIFY_FAIL_CMD = "01";

    //参数更改指令
    public static final String MODIFY_PARAM_SUC_CMD = "14";

    //获取参数类别指令
    public static final String RET_PARAM_CATEGORY_CMD = "10";
    public static final String RET_PARAM_CATEGORY_END_CMD = "11";

    //获取参数指令
    public static final String RET_PARAM_CMD = "12";

    public static final String RET_PARAM_END_CMD = "13";

    /**
     * Of these, only 30 and 32 are decoded; parseCmd reports 31 as a success with an empty string,
     * as it does for 14, 11, 13, 20 to 23 and 05.
     */
    public static final String REQ_REAL_DATA_COUNT_CMD = "30";
    public static final String START_GET_REAL_DATA_CMD = "31";
    public static final String GET_REAL_DATA_CMD = "32";

    public static final String MODIFY_PASSWORD = "05";


    //bootloader
    public static final String BOOTLOADER_CMD = "20";
    public static final String BOOTLOADER_START_CMD = "21";
    public static final String UPDATE_DATA_CMD = "22";
    public static final String UPDATE_COMPLETE_CMD = "23";
    public static final String UPDATE_ERROR_CMD = "24";


    /**
     * Expected length of the frame body in hex characters, which is the device's length byte
     * doubled, so a length byte of 0A means 20 characters; every deal method compares the whole
     * assembled body against it.
     */
    private int mDataTotalLen = 0;
    /**
     * Null while no frame is open. A piece starting with the head marker creates it, and it is
     * reset to null only after parseCmd has run, so pieces arriving with no open frame are
     * dropped.
     */
    private StringBuilder mTotalContent = null;


    public static final String VERIFY_PASSWORD = "61";

    private int mHasRecCount = 0;
    private int pkgCount = 0;
    private int mCurPkgIndex = 0;
    private List<IBleResultListener> mListenerList = new ArrayList<>();
    private IBleResultListener mListener;
    private static final String TAG = "JNIMediaManager";
    /**
     * Written by both handshake handlers; dealVerifyResultBoot leaves it unchanged when the CRC
     * check fails.
     */
    public static String sDeviceVersion = "";
    private static final String VERIFY_RESULT_HEAD = "f000";
    private String cmd = "99";
    private StringBuilder mBuilder;
    /**
     * Command byte of the frame being assembled, taken from its first piece; the starting value
     * "99" matches no branch in cancelTimeout, so nothing is sent for it.
     */
    private String mTemCmd = "99";
    private static volatile JNIMediaManager sInstance;
    /**
     * Background thread whose looper backs mHandler; each construction starts a new thread.
     */
    private HandlerThread mHandlerThread = new HandlerThread("AT_Thread", Process.THREAD_PRIORITY_BACKGROUND);
    private Looper mLooper;
    private EventHandler mHandler;


    /**
     * start must come before getLooper, because HandlerThread.getLooper returns null for a thread
     * that is not alive.
     */
    public JNIMediaManager() {
        mHandlerThread.start();
        mLooper = mHandlerThread.getLooper();
        mHandler = new EventHandler(mLooper);
    }

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to other
     * threads, and the lock stops two threads from each creating one, each with its own started
     * thread.
     */
    public static JNIMediaManager getInstance() {
        if (sInstance == null) {
            synchronized (JNIMediaManager.class) {
                if (sInstance == null) {
                    sInstance = new JNIMediaManager();
                }
            }
        }

        return sInstance;
    }

    /**
     * A listener already in the list (by equals) is not added again, so registering twice still
     * gives one notification per result.
     */
    public void setIBleResultListener(IBleResultListener listener) {
        if (!mListenerList.contains(listener)) {
            mListenerList.add(listener);
        }
    }

    /**
     * Removal is by equals; a listener that was never registered is ignored.
     */
    public void unBindBleListener(IBleResultListener listener) {
        if (mListenerList.contains(listener)) {
            mListenerList.remove(listener);
        }
    }

    /**
     * Takes one received piece as a hex string; a null or empty piece is ignored. Characters 2 to
     * 4 of a frame's first piece hold the body length in bytes, and everything after them is body.
     * Later pieces are appended until one ends with the end marker and the body has reached
     * mDataTotalLen, and only then is parseCmd called.
     */
    public void seriaToUI2(String msg) {
        Log.i(TAG, "收到ble设备的内容，开始解析，msg: " + msg);
        if (TextUtils.isEmpty(msg)) {
            Log.e(TAG, "ble设备返回的数据错误。");
            return;
        }
        //判断是否是新的数据
        if (BluetoothLeManager.PACKET_HEAD_HEX.equals(msg.substring(0, 2)) && mTotalContent == null) {
            Log.e(TAG, "开始接收一帧完整的数据。");
            mTotalContent = new StringBuilder();
            String strTotalLen = msg.substring(2, 4);
            int totalLen = Integer.valueOf(strTotalLen, 16);
            mDataTotalLen = totalLen * 2;
            String result = msg.substring(4);
            // If the whole frame arrives in one message, "7E", the length and the trailing "E7"
            // are stripped and the rest is parsed at once. A shorter message ending in "E7" ends
            // with a data byte and is kept whole, as in the branch below.
            if (msg.endsWith(BluetoothLeManager.PACKET_END_HEX) && msg.length() - 6 >= mDataTotalLen) {
                result = msg.substring(4, msg.length() - 2);
                Log.e(TAG, "一帧数据接收完成1，开始解析。result: " + result);
                mTotalContent.append(result);
                parseCmd(mTotalContent.toString());
                mTotalContent = null;
            } else {
                mTotalContent.append(result);
                // Characters 6 to 8 of the first piece are characters 2 to 4 of the body, the same
                // place parseCmd reads the command from.
                mTemCmd = msg.substring(6, 8);
                cancelTimeout(mTemCmd);
            }


        } else if (null == mTotalContent) {
            Log.e(TAG, "未收到开始包，认为数据错误，丢弃。");
            return;
        } else {
            // A piece ending with the end marker closes the frame only if the body without that
            // marker has reached mDataTotalLen.
            if (msg.endsWith(BluetoothLeManager.PACKET_END_HEX)) {
                String result = msg.substring(0, msg.length() - 2);
                int i = mTotalContent.length() + result.length();
                // Example: with mDataTotalLen 20 and 16 characters held, the piece "12E7" gives 16
                // + 2 = 18, so "12E7" is appended whole as data. A later piece "E7" then gives 20
                // + 0 = 20 and closes the frame. A body longer than expected is still parsed, and
                // the deal method's length check rejects it.
                if (i < mDataTotalLen) {
                    Log.e(TAG, "虽然收到了E7结束符，但数据长度不够。mTotalContent: " + mTotalContent.toString() + " curLen=" + i + " mDataTotalLen=" + mDataTotalLen);
                    Utils.writeContent("seriaToUI2 ===虽然收到了E7结束符，但数据长度不够。mTotalContent: "+mTotalContent.toString()+" curLen="+i+" mDataTotalLen="+mDataTotalLen);
                    mTotalContent.append(msg);
                    cancelTimeout(mTemCmd);
                    return;
                }
                mTotalContent.append(result);
                Log.e(TAG, "一帧数据接收完成2，开始解析。mTotalContent: " + mTotalContent.toString());

                Utils.writeContent("seriaToUI2 ===一帧数据接收完成2，开始解析。mTotalContent: " + mTotalContent.toString());
                parseCmd(mTotalContent.toString());
                mTotalContent = null;
            } else {
                mTotalContent.append(msg);
                cancelTimeout(mTemCmd);
            }
        }


    }

    /**
     * The command is the body's second byte (characters 2 to 4). Codes that carry a payload go to
     * their deal method, the listed payload-free codes are reported as a success with an empty
     * string, and any other code gets no callback.
     */
    private void parseCmd(String content) {
        cmd = content.substring(2, 4);
        if (cmd
                .equals(VERIFY_CMD)) {
            dealVerifyResult(content);
        } else if (cmd.equals(VERIFY_FAIL_CMD)) {
            dealVerifyResultBoot(content);
        } else if (cmd
                .equals(RET_PARAM_CATEGORY_CMD)) {
            dealRetParamCategory(content);
        } else if (cmd.equals(RET_PARAM_CMD)) {
            dealRetParam(content);
        }else if (cmd
                .equals(REQ_REAL_DATA_COUNT_CMD)) {
            dealRealDataCount(content);
        } else if (cmd.equals(GET_REAL_DATA_CMD)) {
            dealRealDataResult(content);
        }else if (
                cmd.equals(MODIFY_PARAM_SUC_CMD) || cmd.equals(RET_PARAM_END_CMD) || cmd.equals(RET_PARAM_CATEGORY_END_CMD)
                        || cmd.equals(VERIFY_FAIL_CMD)||
                        cmd.equals(BOOTLOADER_CMD)||
                        cmd.equals(BOOTLOADER_START_CMD)||
                        cmd.equals(UPDATE_COMPLETE_CMD)||
                        cmd.equals(UPDATE_DATA_CMD)||
                        cmd.equals(START_GET_REAL_DATA_CMD)||
                        cmd.equals(MODIFY_PASSWORD)
                ) {
            callback(cmd, "");
        }
    }

    /**
     * Called for each partial piece of a frame. For the six codes below it sends listeners a
     * result flagged false under the frame's command: an empty string for the handshake codes, an
     * empty bean for category, parameter and count, and null for real-data values. Any other code
     * sends nothing.
     */
    private void cancelTimeout(String cmd) {
        if (cmd.equals(VERIFY_CMD) || cmd.equals(VERIFY_FAIL_CMD)) callback(cmd, "", false);
        else if (cmd.equals(RET_PARAM_CATEGORY_CMD)) {
            callback(cmd, new ParamCategoryBean(), false);
        } else if (cmd.equals(RET_PARAM_CMD)) {
            callback(cmd, new ParamBean(), false);
        } else if (cmd
                .equals(REQ_REAL_DATA_COUNT_CMD)) {
            callback(cmd, new RealDataBean(), false);
        } else if (cmd.equals(GET_REAL_DATA_CMD)) {
            callback(cmd, null, false);
        }
    }

    public void callback(String cmd, Object result) {
        callback(cmd, result, true);
    }

    /**
     * Each non-null listener gets its own ResultBean, in registration order, on the calling
     * thread; a listener that throws keeps the later ones from being notified.
     */
    public void callback(String cmd, Object result, boolean isSuc) {
        for (IBleResultListener listener : mListenerList) {
            if (listener != null) {
                listener.onResultChange(new ResultBean(cmd, result, isSuc));
            }
        }

    }

    class EventHandler extends Handler {

        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            }

        }
    }


    /**
     * After the length and CRC checks, the two bytes at characters 12 to 16 give a number that
     * becomes a decimal string, so "0010" becomes "16". That string goes to
     * BluetoothLeManager.verifyPsw with true, and the text from character 30 up to the CRC is
     * decoded as the version.
     */
    private void dealVerifyResult(String result) {
        // Both checks report VERIFY_CMD with isSuc false and return before verifyPsw or
        // sDeviceVersion is touched.
        if (mDataTotalLen != result.length()) {
            Log.i(TAG, "数据长度错误.");

            callback(VERIFY_CMD, "", false);
            return;
        }

        Log.i(TAG, "握手帧数据：" + result);

        // The last four hex characters are the CRC16 sent by the device. It is recomputed over
        // everything before them and compared ignoring case, the same way in each deal method.
        String dataContent = result.substring(0, result.length() - 4);
        String realCRC = result.substring(result.length() - 4);

        int[] ints = Utils.string2IntArr(dataContent);
        String curCRC = Utils.intToHexStr4Bit(CRCUtil.calculateCRC16(ints, ints.length));
        if (!realCRC.equalsIgnoreCase(curCRC)) {

            Log.i(TAG, "CRC校验失败。realCrc: " + realCRC + " curCrc: " + curCRC);
            callback(VERIFY_CMD, "", false);
            return;
        }


        String strPwdContent = result.substring(12, 16);
        String password = Integer.valueOf(strPwdContent, 16) + "";
        BluetoothLeManager.getInstance().verifyPsw(password, true);
        String version = Utils.hexStr2Str(result.substring(30, result.length() - 4));
        Log.i(TAG, "dealVerifyResult 握手帧数据接收完成。version: " + version);
        sDeviceVersion = version;
        callback(VERIFY_CMD, version);
    }

    /**
     * Uses the same layout as dealVerifyResult, but passes an empty string and false to verifyPsw.
     * A length error returns after a VERIFY_CMD failure. A CRC error sends that failure and then
     * still reports VERIFY_FAIL_CMD as a success with an empty version.
     */
    private void dealVerifyResultBoot(String result) {
        String version = "";
        if (mDataTotalLen != result.length()) {
            Log.i(TAG, "数据长度错误.");
            callback(VERIFY_CMD, "", false);
            return;
        }

        Log.i(TAG, "握手帧数据：" + result);

        String dataContent = result.substring(0, result.length() - 4);
        String realCRC = result.substring(result.length() - 4);

        int[] ints = Utils.string2IntArr(dataContent);
        String curCRC = Utils.intToHexStr4Bit(CRCUtil.calculateCRC16(ints, ints.length));
        if (!realCRC.equalsIgnoreCase(curCRC)) {
            Log.i(TAG, "CRC校验失败。realCrc: " + realCRC + " curCrc: " + curCRC);
            callback(VERIFY_CMD, "", false);
        } else {


            BluetoothLeManager.getInstance().verifyPsw("", false);

            version = Utils.hexStr2Str(result.substring(30, result.length() - 4));

            Log.i(TAG, "dealVerifyResult 握手帧数据接收完成。version: " + version);

            sDeviceVersion = version;
        }
        callback(VERIFY_FAIL_CMD, version);


    }

    /**
     * A bad length or CRC sends listeners an empty ParamCategoryBean flagged as success, not a
     * failure flag. The body starts at character 16: its first byte is the category id and the
     * rest decodes to the category name.
     */
    private synchronized void dealRetParamCategory(String result) {

        if (mDataTotalLen != result.length()) {
            Log.i(TAG, "数据长度错误.");
            callback(RET_PARAM_CATEGORY_CMD, new ParamCategoryBean());
            return;
        }

        String dataContent = result.substring(0, result.length() - 4);
        String realCRC = result.substring(result.length() - 4);

        int[] ints = Utils.string2IntArr(dataContent);
        String curCRC = Utils.intToHexStr4Bit(CRCUtil.calculateCRC16(ints, ints.length));
        if (!realCRC.equalsIgnoreCase(curCRC)) {
            Log.i(TAG, "CRC校验失败。realCrc: " + realCRC + " curCrc: " + curCRC);
            callback(RET_PARAM_CATEGORY_CMD, new ParamCategoryBean());
            return;
        }
        String body = result.substring(16, result.length() - 4);
        // The id is one byte in hex, so "12" gives 18.
        int id = Integer.valueOf(body.substring(0, 2), 16);
        String category = Utils.hexStr2Str(body.substring(2));
        ParamCategoryBean categoryBean = new ParamCategoryBean(id, category);
        callback(RET_PARAM_CATEGORY_CMD, categoryBean);

        Log.i(TAG, "一帧数据解析完成，ParamCategoryBean: " + categoryBean);
    }

    /**
     * Splits the body from character 16 with Utils.splitByFF. Piece 0 holds the category id byte,
     * the parameter id byte and the preset id; piece 1 holds the accuracy bytes; piece 2 is the
     * name; piece 3 holds named gears split by Utils.splitByFE. Fewer than four pieces gives no
     * callback, and a bad length or CRC sends an empty ParamBean flagged as success.
     */
    private synchronized void dealRetParam(String result) {

        if (mDataTotalLen != result.length()) {
            Log.i(TAG, "数据长度错误.");
            callback(RET_PARAM_CMD, new ParamBean());
            return;
        }

        String dataContent = result.substring(0, result.length() - 4);
        String realCRC = result.substring(result.length() - 4);

        int[] ints = Utils.string2IntArr(dataContent);
        String curCRC = Utils.intToHexStr4Bit(CRCUtil.calculateCRC16(ints, ints.length));
        if (!realCRC.equalsIgnoreCase(curCRC)) {
            Log.i(TAG, "CRC校验失败。realCrc: " + realCRC + " curCrc: " + curCRC);
            callback(RET_PARAM_CMD, new ParamBean());
            return;
        }

        String param = result.substring(16, result.length() - 4);
        String[] params = Utils.splitByFF(param);
        Log.i(TAG, "dealRetParam 接收一帧完整的参数。param: " + param + " len: " + params.length);
        if (params == null) {
            Log.i(TAG, "dealRetParam 数据为空。");
            return;
        }

        if (params.length >= 4) {
            ParamBean paramBean;
            String priGears = params[0];
            int categoryId = Integer.valueOf(priGears.substring(0, 2), 16);
            int paramId = Integer.valueOf(priGears.substring(2, 4), 16);
            int presetDataId = Integer.valueOf(priGears.substring(4), 16);
            String units = params[1];
            int accuracy1;
            int accuracy2;

            int mStepMin;
            int mStepMax;

            String unit = "";
            List<String> gears = new ArrayList<>();

            String paramName = Utils.hexStr2Str(params[2]);
            // With a fifth piece, piece 1 also carries step min and max bytes before the unit
            // text. Each byte of piece 4 is then one gear value, and piece 3's entries each begin
            // with the position byte they name.
            if (params.length > 4) {

                accuracy1 = Integer.valueOf(units.substring(0, 2), 16);
                accuracy2 = Integer.valueOf(units.substring(2, 4), 16);
                mStepMin = Integer.valueOf(units.substring(4, 6), 16);
                mStepMax = Integer.valueOf(units.substring(6, 8), 16);
                unit = Utils.hexStr2Str(units.substring(8));

                String gears2 = params[3];
                String[] gears2A = Utils.splitByFE(gears2);
                List<Integer> proInts = new ArrayList<>();
                List<String> otherStr = new ArrayList<>();
                for (int i = 0; i < gears2A.length; i++) {
                    String gear = gears2A[i];
                    String name = Utils.hexStr2Str(gear.substring(2));
                    int priorityIndex = Integer.valueOf(gear.substring(0, 2), 16);
                    proInts.add(priorityIndex);
                    otherStr.add(name);
                    Log.i(TAG, "优先使用第四部分的档位，gear: " + name + " prorityIndex: " + priorityIndex);
                }

                String gears3 = params[4];
                for (int i = 0; i < gears3.length() / 2; i++) {
                    int index = i * 2;
                    String indexStr = gears3.substring(index, index + 2);
                    String gear = Integer.valueOf(indexStr, 16) + "";
                    String gearInfo;
                    // A gear named in piece 3 for this position replaces the computed value.
                    if (proInts.contains(i)) {
                        gearInfo = otherStr.get(proInts.indexOf(i)) + unit;
                    } else {
                        // Example: value byte 0A with mStepMin 5 and mStepMax 10 gives 10 * 5 *
                        // 1.0f / 10 = 5.0, and the unit is appended. The product is taken in int
                        // before the float step, and mStepMax 0 yields Infinity or NaN rather than
                        // an exception.
                        gearInfo = Integer.valueOf(gear) * mStepMin * 1.0f / mStepMax + unit;
                    }

                    gears.add(gearInfo);
                    Log.i(TAG, "所有档位，gear: " + gearInfo + " i: " + i);
                }
            } else {


                // In the four-piece form only the accuracy bytes are read, and any unit text
                // starts at character 8, skipping characters 4 to 8. The gears are piece 3's names
                // in order, and both step values become -1.
                accuracy1 = Integer.valueOf(units.substring(0, 2), 16);
                accuracy2 = Integer.valueOf(units.substring(2, 4), 16);

                if (units.length() > 4) {
                    unit = Utils.hexStr2Str(units.substring(8));
                }


                String gears2 = params[3];
                String[] gears2A = Utils.splitByFE(gears2);

                for (int i = 0; i < gears2A.length; i++) {
                    String gear = gears2A[i];
                    String name = Utils.hexStr2Str(gear.substring(2));
                    gears.add(name);
                    Log.i(TAG, "所有档位，gear: " + name);
                }

                mStepMax = -1;
                mStepMin = -1;
            }

            paramBean = new ParamBean(categoryId, paramId, presetDataId, accuracy1, accuracy2, mStepMin, mStepMax, unit, paramName, gears, paramId);
            callback(RET_PARAM_CMD, paramBean);
            Log.i(TAG, "一帧数据解析完成，paramBean: " + paramBean);
        } else {
            Log.i(TAG, "dealRetParam 数据错误。");
        }
    }

    /**
     * Splits the body from character 16 with Utils.splitByFF: piece 0 is the item index byte
     * followed by unit text, and piece 1 is the item name. The bean's value starts at 0.0f. Fewer
     * than two pieces return with no callback, and length or CRC errors send an empty RealDataBean
     * as success.
     */
    private void dealRealDataCount(String result) {
        if (mDataTotalLen != result.length()) {
            Log.i(TAG, "数据长度错误.");
            callback(REQ_REAL_DATA_COUNT_CMD, new RealDataBean());
            return;
        }


        Log.i(TAG, "实时数据项result：" + result);

        String dataContent = result.substring(0, result.length() - 4);
        String realCRC = result.substring(result.length() - 4);

        int[] ints = Utils.string2IntArr(dataContent);
        String curCRC = Utils.intToHexStr4Bit(CRCUtil.calculateCRC16(ints, ints.length));
        if (!realCRC.equalsIgnoreCase(curCRC)) {
            Log.i(TAG, "CRC校验失败。realCrc: " + realCRC + " curCrc: " + curCRC);
            callback(REQ_REAL_DATA_COUNT_CMD, new RealDataBean());
            return;
        }


        String param = result.substring(16, result.length() - 4);
        String[] params = Utils.splitByFF(param);

        if (params == null || params.length < 2) {
            Log.w(TAG, "接收数据错误。");
            return;
        }
        String userInfo = params[0];
        int countIndex = Integer.valueOf(userInfo.substring(0, 2), 16);
        String dataUnit = Utils.hexStr2Str(userInfo.substring(2));
        String dataName = Utils.hexStr2Str(params[1]);

        Log.i(TAG, "str: " + userInfo + " countIndex: " + countIndex);
        callback(REQ_REAL_DATA_COUNT_CMD, new RealDataBean(countIndex, dataName, 0.0f, dataUnit));

    }

    /**
     * Values run from character 8, after the head byte, the command byte and two more bytes, up to
     * the CRC. Each group of four hex characters becomes one value through Utils.parseHex4 divided
     * by 10, so a group read as 250 gives 25.0. Trailing characters short of four are dropped, and
     * length or CRC errors send a null result as success.
     */
    private void dealRealDataResult(String result) {

        if (mDataTotalLen != result.length()) {
            Log.i(TAG, "数据长度错误.");
            callback(GET_REAL_DATA_CMD, null);
            return;
        }

        String dataContent = result.substring(0, result.length() - 4);
        String realCRC = result.substring(result.length() - 4);

        int[] ints = Utils.string2IntArr(dataContent);
        String curCRC = Utils.intToHexStr4Bit(CRCUtil.calculateCRC16(ints, ints.length));
        if (!realCRC.equalsIgnoreCase(curCRC)) {
            Log.i(TAG, "CRC校验失败。realCrc: " + realCRC + " curCrc: " + curCRC);
            callback(GET_REAL_DATA_CMD, null);
            return;
        }

        String data = result.substring(8, result.length() - 4);


        List<Float> datas = new ArrayList<>();
        int tmLen = data.length() / 4;
        for (int i = 0; i < tmLen; i++) {
            int start = i * 4;
            int index = start + 4;

            String s = data.substring(start, index);
            float f = Utils.parseHex4(s) / 10.0f;
            datas.add(f);
        }

        callback(GET_REAL_DATA_CMD, datas);
    }


    /**
     * Implementations are called synchronously from callback, on whatever thread gave the data to
     * seriaToUI2, once for each decoded frame and each partial piece.
     */
    public interface IBleResultListener {
        public void onResultChange(ResultBean bean);
    }
}
