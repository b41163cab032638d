/*
 * Polls a temperature device through requests and replies. process sends the connect command, and
 * onCharacteristicChanged reads each reply and dispatches on its second byte. A connect reply
 * (0x90) is answered with a temperature request. A temperature reply (0x99) is reported to the
 * data listener, and then either the finish listener is notified if cancelled or the next request
 * is sent after a 2000 ms pause; each four-byte command ends with a one-byte sum of the first
 * three bytes.
 */
package com.bm.ui.bluetooth.strategy.impl.ble;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.RemoteException;

import com.bm.ui.bluetooth.bean.TempData;
import com.lanbelor.plugin.bt.util.Debugger;
import com.lanbelor.plugin.bt.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TempDataStrategyBleFoba extends BleDataStrategy {
    private static final int LENGTH_DATA = 6;

    @Override
    public void process() {
        Debugger.printSimpleLog("写入数据处理指令---------------" + Thread.currentThread().getName());
        try {
            //设备连接注册指令:AA 30 00 DA
            //连接后，第一次发送：AA 30 00 DA
            write(sendConnectCommand(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Debugger.printSimpleLog("写入数据处理指令结束---------------");
    }

    @Override
    public void onCharacteristicChanged() {
        byte[] data = readData();
        // At least two bytes are needed because the command code is read from index 1.
        if (data == null || data.length < 2) {
            return;
        }
        int command = readInt(data, 1);
        switch (command) {
            case 0x90:
                Debugger.printSimpleLog("接收到连接设备应答");
                Debugger.printSimpleLog("写入读取温度请求");
                //首次连接获取温度指令:AA 39 00 E3
                write(sendRequestCommand(), false);
                break;
            case 0x99:
                Debugger.printSimpleLog("接收到读取温度应答");
                //处理获取温度应答
                onReadTemp(data);

                // The cancel flag takes effect only here, after a temperature reply, so a
                // cancelled poll ends on the next reading.
                if (cancel) {
                    Debugger.printSimpleLog("结束---------------");
                    finish();
                } else {
                    Debugger.printSimpleLog("延迟写入---------------");
                    // The pause comes from sleeping on the thread that delivered this callback,
                    // before the next request is written.
                    writeDelay(sendRequestCommand(), false, 2000);
                }
                break;
            default:
                break;
        }
    }

    //延迟发送
    private void writeDelay(byte[] command, boolean flush, long delay) {
        // An interrupted sleep is ignored, and the command is still written at once.
        try {
            Debugger.printSimpleLog("线程等待:"+delay);
            Thread.sleep(delay);
        } catch (Exception e) {
        }
        write(command, flush);
    }

    //处理温度数据
    private void onReadTemp(byte[] data) {
        // Replies shorter than six bytes are dropped without notifying the listener.
        if (data == null || data.length < LENGTH_DATA) {
            return;
        }
        List<TempData> datas = processData(data);
        if (onDataProcessedListener != null) {
            try {
                onDataProcessedListener.onDataProcessed(datas);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Debugger.printSimpleLog("onDataProcessedListener is null");
        }
    }

    //完成
    private void finish() {
        if (onStrategyFinishListener != null) {
            try {
                onStrategyFinishListener.onStrategyFinish();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private byte[] readData() {
        Debugger.printSimpleLog("开始读取数据-------------------------");
        byte[] data = readAll();
        Debugger.printSimpleLog("读取数据结束-------------------------");
        if (data != null) {
            //打印数据
            debugPrint(data, data.length);
        }
        return data;
    }

    private List<TempData> processData(byte[] data) {
        if (data.length < LENGTH_DATA) {
            return null;
        }
        List<TempData> datas = new ArrayList<TempData>();

        //extra 用于拓展存储把其他信息
        Map<String,Object> extra = new HashMap<String,Object>();
        TempData tempData = new TempData();
        // Bytes 3 and 4 form a big-endian value in hundredths; for example, 0x0E 0x74 gives 3700,
        // reported as 37.0.
        tempData.setTemperature(readInt2(data, 3)/100.0);
        // The empty map is attached as extra, and the cast relies on HashMap being Serializable.
        tempData.setExtra((Serializable) extra);

        datas.add(tempData);

        return datas;
    }

    /**
     * 发送连接设备指令
     * 连接后，第一次发送AA 30 00 DA
     * <p/>
     * Debugger 输出结果：0xaa 0x30 0x00 0xda
     */
    private byte[] sendConnectCommand() {
        byte[] ret = new byte[4];
        ret[0] = (byte) 0xaa;
        ret[1] = (byte) 0x30;
        // ret[2] stays 0 from array initialisation; the checksum 0xAA + 0x30 + 0x00 = 0xDA fits in
        // one byte.
        ret[3] = checkSum(0xaa, 0x30, 0x00);
        return ret;
    }

    /**
     * 发送请求指令
     * 获取温度指令:AA 39 00 E3
     * <p/>
     * Debugger 输出结果：0xaa 0x39 0x00 0xe3
     */
    private byte[] sendRequestCommand() {
        byte[] ret = new byte[4];
        ret[0] = (byte) 0xaa;
        ret[1] = (byte) 0x39;
        // 0xAA + 0x39 = 0xE3; a sum above 255 would be cut to its low byte by the cast in
        // checkSum.
        ret[3] = checkSum(0xaa, 0x39, 0x00);
        return ret;
    }

    private byte checkSum(int... data) {
        int ret = 0;
        if (data != null && data.length > 0) {
            for (int value : data) {
                ret += value;
            }
        }
        return (byte) ret;
    }

    /**
     * byte转成int 0-255
     */
    private int readInt(byte[] data, int index) {
        // Masking with 0xFF reads the byte as unsigned, so 0x99 compares as 153 rather than -103
        // in the switch.
        return (data[index] & 0xFF);
    }

    private int readInt2(byte[] data, int index) {
        int value1 = (data[index] & 0xFF);
        int value2 = (data[index + 1] & 0xFF);
        return (value1 << 8) + value2;
    }

    //打印数据,测试用
    private void debugPrint(byte[] data, int size) {
        Debugger.printSimpleLog("数据量:" + size);
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < size; i++) {
            // byte转成int 0-255
            stringBuffer.append("0x" + Util.padLeft(Integer.toHexString(data[i] & 0xFF), 2, "0") + " ");
        }
        Debugger.printSimpleLog("数据:" + stringBuffer.toString());
    }
}
