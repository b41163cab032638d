/*
 * Reads a framed byte stream from the connection, finds each frame by its two header bytes and
 * hands the payload to a LakningDataHandlerV3 worker thread. process() first stops any earlier
 * worker and starts a new one wired to the shared listener. It then loops: it reads a 3-byte
 * header and realigns it byte by byte until it starts with the header pair, and the third byte
 * selects a sound frame (104 more bytes) or an FHR frame (7 more bytes). For any other type only
 * the header is consumed, so that frame's payload is scanned for the next header. The loop ends on
 * end of stream, on the cancel flag or on any exception, and the finally block stops the worker
 * and closes both streams.
 */
package com.bm.ui.bluetooth.strategy.impl.classic;

import com.lanbelor.plugin.bt.util.Debugger;
import com.lanbelor.plugin.bt.util.Util;

/**
 * 来康宁3号协议<br>
 * 数据标识
 * 
 */
public class FhrDataStrategyClassicLakningV3 extends ClassicDataStrategy
{
    private static final String TAG = "FhrDataStrategyClassicLakningV3";

    private static final byte HEADER1 = 0x55;
    private static final byte HEADER2 = (byte) 0xAA;
    private static final byte SOUND = 0x09;
    private static final byte FHR = 0x03;
    /**
     * Frame lengths include the 3-byte header, so an FHR frame carries 10 - 3 = 7 more bytes and a
     * sound frame 107 - 3 = 104.
     */
    private static final int FHR_LENGTH = 10;
    private static final int SOUND_LENGTH = 107;

    /**
     * Replaced on each process() call and set to null on cancel, so the finally block does not
     * exit the same worker a second time.
     */
    private LakningDataHandlerV3 dataHandler;

    @Override
    public void process()
    {
        // A worker left from an earlier run is stopped before a new one is made, so only one
        // thread consumes the frames.
        if (dataHandler != null)
        {
            dataHandler.exit();
        }
        dataHandler = new LakningDataHandlerV3();
        dataHandler.setOnDataProcessedListener(onDataProcessedListener);
        dataHandler.start();

        try
        {
            byte[] buffer = new byte[3];
            int len;
            while ((len = read(buffer)) != -1)
            {
                if (cancel)
                {
                    dataHandler.exit();
                    dataHandler = null;
                    // Thrown so the catch and finally blocks do the shutdown; the worker was
                    // already stopped and cleared just above.
                    throw new Exception("cancel");
                }
                // A short header read is completed from the next reads, and a window that is no
                // header moves on by one byte, so the framing is found again after a lost byte.
                if (len != 3)
                {
                    System.arraycopy(readData(3 - len), 0, buffer, len, 3 - len);
                }
                while (!isRightData(buffer))
                {
                    buffer = new byte[] { buffer[1], buffer[2], readData(1)[0] };
                }

                // len is the count from the first read only, so after a short read fewer than 3
                // header bytes are logged.
                debugPrint(buffer, len);

                if (isRightData(buffer))
                {
                    // 音频数据
                    if (isFhs(buffer))
                    {
                        // 读取定长的音频数据
                        byte[] sound = readData(SOUND_LENGTH - 3);
                        debugPrint(sound, SOUND_LENGTH - 3);
                        // The 104 payload bytes match the worker's SOUND_LENGTH of 104.
                        dataHandler.putSound(sound);
                    }
                    // FHR数据
                    else if (isFhr(buffer))
                    {
                        // 读取定长的FHR数据
                        byte[] fhr = readData(FHR_LENGTH - 3);
                        debugPrint(fhr, FHR_LENGTH - 3);
                        dataHandler.putFhr(fhr);
                    }
                }


            }
        }
        catch (Exception e)
        {
            // Every failure, including the cancel exception and the end-of-stream exception from
            // readData, is only logged before cleanup.
            e.printStackTrace();
        }
        finally
        {
            if (dataHandler != null)
            {
                dataHandler.exit();
            }
            closeInputStream();
            closeOutputStream();
        }
    }

    /**
     * Logs the first len bytes as two-digit hex, e.g. byte -1 as 0xff; len must not exceed
     * bytes.length.
     */
    private void debugPrint(byte[] bytes, int len)
    {
        Debugger.printLog(TAG, "数据量:" + len);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++)
        {
            sb.append("0x" + Util.padLeft(Integer.toHexString(bytes[i] & 0xff), 2, "0") + " ");
        }
        Debugger.printLog(TAG, "数据:" + sb.toString());
    }

    /**
     * 读取定长的数据, 如果读取的数据不够,那么把数据收集全了再返回
     * 
     * @param size
     * @return
     * @throws Exception
     */
    private byte[] readData(int size) throws Exception
    {
        // Each read fills what it can, and a recursive call reads the missing count; e.g. size 104
        // with a first read of 60 recurses for 44 and copies them to offset 60. End of stream at
        // any level throws, so a partial frame is never returned.
        byte[] buffer = new byte[size];
        int len = read(buffer);
        if (len == -1) throw new Exception("end");
        if (len < size)
        {
            byte[] temp = readData(size - len);
            System.arraycopy(temp, 0, buffer, len, temp.length);
        }
        return buffer;
    }

    /**
     * 是否是FHS数据
     * 
     * @param buffer
     * @return
     */
    private boolean isFhs(byte[] buffer)
    {
        // The third header byte is the frame type.
        return buffer != null && buffer.length >= 3 && buffer[2] == SOUND;
    }

    /**
     * 是否是FHR数据
     * 
     * @param buffer
     * @return
     */
    private boolean isFhr(byte[] buffer)
    {
        return buffer != null && buffer.length >= 3 && buffer[2] == FHR;
    }

    /**
     * 检查收件合法性
     * 
     * @param buffer
     * @return
     */
    private boolean isRightData(byte[] buffer)
    {
        // Only the two header bytes are compared; the type byte is tested by isFhs and isFhr.
        return buffer != null && buffer.length >= 3 && buffer[0] == HEADER1 && buffer[1] == HEADER2;
    }
}
