/*
 * Runs a two-step exchange with a body-composition scale over BLE notifications, using the
 * received flag as its only state. On the first packet longer than five bytes it writes a
 * five-byte request holding gender, age and height, then sets the flag. The next packet of at
 * least 20 bytes is decoded into one WtData with an extra map of raw readings. That list goes to
 * the data-processed listener, the finish listener is called, and the flag is cleared for the next
 * exchange.
 */
package com.bm.ui.bluetooth.strategy.impl.ble;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import com.bm.ui.bluetooth.bean.UserData;
import com.bm.ui.bluetooth.bean.WtData;
import com.lanbelor.plugin.bt.util.Debugger;
import com.lanbelor.plugin.bt.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class WtDataStrategyBleAccuwayV2 extends BleDataStrategy {

    private static final String TAG = "WtDataStrategyAccuway";

    @Override
    public void process() {
    }

    @Override
    public void onCharacteristicChanged() {
        byte[] data = readData();
        // Packets of 5 bytes or fewer, and result packets short of a whole one (20 bytes), are
        // dropped without changing the exchange state.
        if (data == null || data.length <= 5 || (received && data.length < LENGTH_DATA)) {
            return;
        }
        // This runs on the first packet as well, so it is decoded and printed but not delivered; a
        // first packet of 6–19 bytes yields null here.
        List<WtData> datas = processData(data);
        Util.gsonPrint(datas);
        // True means the user data has already been written, so this packet is treated as the
        // measurement result.
        if (received) {
            if (onDataProcessedListener != null) {
                try {
                    onDataProcessedListener.onDataProcessed(datas);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                Debugger.printSimpleLog("onDataProcessedListener is null");
            }

            if (onStrategyFinishListener != null) {
                try {
                    onStrategyFinishListener.onStrategyFinish();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Cleared after delivery so the next qualifying packet starts a new request cycle.
            received = false;
        } else {
            // First packet: answer with the user data, the next packet carries the result
            sendUserData();
            received = true;
        }

    }

    /**
     * Shared between onCharacteristicChanged and the request step; false while waiting for the
     * first packet, true while waiting for the result.
     */
    private boolean received = false;

    private void sendUserData() {
        try {
            byte[] data = requestCommand();
            debugPrint(data, data.length);
            write(data, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private byte[] readData() {
        Debugger.printSimpleLog("开始读取数据-------------------------");
        byte[] data = readAll();
        Debugger.printSimpleLog("读取数据结束-------------------------");
        if (data != null) {
            debugPrint(data, data.length);
        }
        return data;
    }

    /**
     * Minimum result length, because the highest byte read is at index 19.
     */
    private static final int LENGTH_DATA = 20;

    private List<WtData> processData(byte[] data) {
        if (data.length < LENGTH_DATA) {
            return null;
        }
        List<WtData> datas = new ArrayList<>();
        Map<String, Object> extra = new HashMap<>();

        WtData wtData = new WtData();
        // Weight arrives in tenths, for example bytes 0x02 0x9E give 670, stored as 67.0.
        wtData.setWeight(readInt2(data, 4) / 10.0);

        extra.put("gender", readInt(data, 1));
        extra.put("age", readInt(data, 2));
        extra.put("height", readInt(data, 3));
        // The extra map keeps the unscaled two-byte value, unlike setWeight above.
        extra.put("weight", readInt2(data, 4));
        extra.put("fat", readInt2(data, 6));
        extra.put("water", readInt2(data, 8));
        extra.put("bone", readInt2(data, 10));
        extra.put("muscle", readInt2(data, 12));
        extra.put("visceralfat", readInt(data, 14));
        extra.put("calorie", readInt2(data, 15));
        extra.put("bmi", readInt2(data, 17));
        extra.put("scaleType", readInt(data, 19));
        wtData.setExtra((Serializable) extra);
        datas.add(wtData);
        return datas;
    }


    /**
     * When user is null this throws, and sendUserData catches it, so nothing is written but
     * received still becomes true.
     */
    private byte[] requestCommand() throws Exception {
        if (user == null) {
            Debugger.printLog(TAG, "user is null", Log.DEBUG);
            throw new Exception("Can not init user data");
        }
        byte[] data = new byte[5];
        int age = getAge(user);
        int gender = getGender(user);
        int height = getHeight(user);
        data[0] = 0x10;// 标识
        data[1] = 0x01;// 请求数据的标识
        data[2] = (byte) gender;// 性别
        // Age is not range-checked, so the byte cast keeps only its low eight bits.
        data[3] = (byte) age;// 年龄
        data[4] = (byte) height;// 身高
        return data;
    }

    private int getHeight(UserData user) {
        int h = 150;
        int height = user.getHeight();
        // Out-of-range heights fall back to 150; for example 0 or 300 both send 150.
        if (height > 0 && height < 0xFF) {// 保证身高小于255
            h = height;
        }
        return h;
    }

    private int getGender(UserData user) {
        // Returns 1 for every user; the argument is not read.
        return 1;
    }

    private int getAge(UserData user) {
        return user.getAge();
    }


    private int readInt(byte[] data, int start) {
        // Masking makes the byte unsigned, so 0xFF reads as 255 instead of -1.
        return data[start] & 0xFF;
    }

    private int readInt2(byte[] data, int start) {
        // Big-endian unsigned pair, for example 0x01 0x2C gives 256 + 44 = 300.
        return ((data[start] & 0xFF) << 8) + (data[start + 1] & 0xFF);
    }


    private void debugPrint(byte[] bytes, int len) {
        Debugger.printSimpleLog("数据量:" + len);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            // Each byte is shown as two lowercase hex digits, left-padded with zero.
            sb.append("0x" + Util.padLeft(Integer.toHexString(bytes[i] & 0xFF), 2, "0") + " ");
        }
        Debugger.printSimpleLog("数据:" + sb.toString());
    }
}
