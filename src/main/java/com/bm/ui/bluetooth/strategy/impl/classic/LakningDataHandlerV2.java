/*
 * Worker thread that decodes sound frames through a native routine, plays each decoded frame as it
 * arrives, and reports every FHR frame to a listener with the sound decoded since the previous FHR
 * frame. putFhr and putSound feed two bounded queues from the reader thread and wake run, which
 * takes at most one frame of each kind per pass. processSound turns a payload into 200 bytes with
 * anylyseData, caches it and plays it if enabled. processFhr joins the cache into one buffer,
 * builds one FhrData around the first FHR byte, calls the listener and empties the cache. checkSum
 * accepts every frame of either kind; exit() stops the loop and drops the listener.
 */
package com.bm.ui.bluetooth.strategy.impl.classic;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.RemoteException;

import com.bm.ui.bluetooth.bean.FhrData;
import com.bm.ui.bluetooth.bean.FhrRecord;
import com.bm.ui.bluetooth.linsteners.OnDataProcessedListener;
import com.lanbelor.plugin.bt.util.Debugger;
import com.lanbelor.plugin.bt.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * 来康宁数据处理线程
 * 
 */
public class LakningDataHandlerV2 extends Thread
{

    private static final String TAG = "LakningDataHandlerV2";

    /**
     * Type codes used only to pick a branch in checkSum.
     */
    private static final byte SOUND = 8;
    private static final byte FHR = 1;

    private OnDataProcessedListener onDataProcessedListener;

    private boolean cancel;

    /**
     * Each instance has its own lock, so a notify wakes only this instance's thread.
     */
    private final Object lock = new Object();

    private Queue<byte[]> fhrQueue;
    private Queue<byte[]> soundQueue;

    private static final int FREQ = 4000;
    private AudioTrack mAudioTrack;
    private boolean playSound;

    /**
     * Decoded 200-byte frames gathered between FHR frames; only this thread adds to and clears it.
     */
    private List<byte[]> soundsCache;

    private static final int SOUND_LENGTH = 104;
    /**
     * Size of one frame decoded by anylyseData, and the stride at which processFhr lays cached
     * frames end to end.
     */
    private static final int SOUND_LENGTH_PROCESSED = 200;

    static
    {
        // Runs once at class initialisation; if the library cannot be loaded, initialisation fails
        // with UnsatisfiedLinkError and no instance can be made.
        System.loadLibrary("acpcm_laikangning");
    }

    public LakningDataHandlerV2()
    {
        cancel = false;
        fhrQueue = new ArrayBlockingQueue<byte[]>(10);
        soundQueue = new ArrayBlockingQueue<byte[]>(10);
        playSound = true;
        soundsCache = new ArrayList<byte[]>();
    }

    public void putFhr(byte[] fhr)
    {
        synchronized (fhrQueue)
        {
            // add throws on a full ArrayBlockingQueue, so the oldest frame is dropped first and
            // the reader is not blocked.
            if (fhrQueue.size() >= 10)
            {
                fhrQueue.poll();
            }
            fhrQueue.add(fhr);
        }
        // Wakes run if it is waiting on the shared lock.
        synchronized (lock)
        {
            lock.notify();
        }
    }

    public void putSound(byte[] sound)
    {
        synchronized (soundQueue)
        {
            if (soundQueue.size() >= 10)
            {
                soundQueue.poll();
            }
            soundQueue.add(sound);
        }
        synchronized (lock)
        {
            lock.notify();
        }
    }

    public void run()
    {
        while (!cancel)
        {
            // 处理FHR数据
            byte[] fhrData = null;
            synchronized (fhrQueue)
            {
                // The queue monitor stays held during processFhr, so the reader's next putFhr
                // waits for the listener call to return.
                if (!fhrQueue.isEmpty() && (fhrData = fhrQueue.poll()) != null)
                {
                    processFhr(fhrData);
                }
            }

            // 处理FHS数据
            byte[] soundData = null;
            synchronized (soundQueue)
            {
                if (!soundQueue.isEmpty() && (soundData = soundQueue.poll()) != null)
                {
                    processSound(soundData);
                }
            }

            try
            {
                // Waits only when both queues are empty and exit has not been called, checked under
                // the lock that put and exit notify under, so frames queued during processing are
                // handled in later passes without another put and no notify is lost.
                synchronized (lock)
                {
                    if (!cancel && fhrQueue.isEmpty() && soundQueue.isEmpty())
                    {
                        Debugger.printLog(TAG, "处理线程wait----------");
                        lock.wait();
                    }
                }
            }
            catch (InterruptedException e)
            {
                // An interrupt is only logged; the loop runs on until cancel is set.
                e.printStackTrace();
            }
        }
        Debugger.printLog(TAG, getClass().getSimpleName() + " 数据处理线程退出.");
        if (mAudioTrack != null)
        {
            // The only place the track is released; exit just ends the loop.
            mAudioTrack.release();
        }
    }

    /**
     * 检查校验和, 当前不做校验, 直接通过
     * 
     * @param data
     * @return
     */
    private boolean checkSum(byte type, byte[] data)
    {
        // Returns true for SOUND and FHR and false for any other type, without reading data.
        boolean result = false;
        if (type == SOUND)
        {
            result = true;
        }
        else if (type == FHR)
        {
            result = true;
        }
        return result;
    }

    private void processFhr(byte[] fhr)
    {
        int soundSize = SOUND_LENGTH_PROCESSED;
        byte[] sounds = null;

        int size = soundsCache.size();
        Debugger.printLog(TAG, "声音数据量:" + size);
        // 处理声音数据
        if (size != 0)
        {
            // E.g. three cached frames give 600 bytes, frame i copied to offset i × 200.
            sounds = new byte[soundSize * soundsCache.size()];
            // 校验和检查
            if (checkSum(FHR, fhr))
            {
                // 拷贝FHS数据
                for (int i = 0; i < size; i++)
                {
                    byte[] sound = soundsCache.get(i);
                    int offset = i * soundSize;
                    Debugger.printLog(TAG, "offset:" + offset + "   soundSize:" + soundSize);
                    Debugger.printLog(TAG, "offset:" + offset + "   soundSizeReal:" + sound.length);
                    // Copies the frame's own length, which is 200 because processSound allocates
                    // that size.
                    System.arraycopy(sound, 0, sounds, offset, sound.length);
                }
            }
        }

        // 处理FHR数据
        FhrData fhrData = new FhrData();
        // Start and end are both taken now, so each FhrData spans only the moment of this call.
        fhrData.endTime = new Date();
        fhrData.startTime = new Date();
        // The first FHR byte read unsigned (0..255) is the record's first argument; sounds is null
        // when no sound frame came since the previous FHR frame.
        FhrRecord record = new FhrRecord(fhr[0] & 0xff, null, sounds);
        fhrData.addData(record);

        List<FhrData> datas = new ArrayList<FhrData>();
        datas.add(fhrData);

        // 数据回调
        // The field is read once, since exit may clear it meanwhile.
        OnDataProcessedListener listener = onDataProcessedListener;
        if (listener != null)
        {
            try
            {
                listener.onDataProcessed(datas);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }

        synchronized (soundsCache)
        {
            // Cleared after the callback, so the next record carries only sound decoded after this
            // one.
            soundsCache.clear();
        }
    }

    private void processSound(byte[] datas)
    {
        Debugger.printLog(TAG, "\n处理声音数据---------------------------------------");

        // 校验码校验
        if (checkSum(SOUND, datas))
        {
            // 解析声音数据
            byte[] result = new byte[SOUND_LENGTH_PROCESSED];
            // anylyseData writes into the 200-byte array allocated here; the third argument is
            // always 1 on this path.
            anylyseData(datas, result, 1);
            Debugger.printLog(TAG, "声音帧长度:" + result.length);
            if (result != null)
            {
                debugPrint(result, result.length);
                // Each decoded frame is both cached for the next FHR record and played at once, so
                // playback does not wait for an FHR frame.
                soundsCache.add(result);
                if (playSound)
                {
                    playSound(result);
                }
            }
        }

        Debugger.printLog(TAG, "处理声音数据结束---------------------------------------\n");

    }

    private Byte[] convert(byte[] bytes)
    {
        // Boxes each byte into a new Byte array; null in gives null out.
        if (bytes == null) return null;
        Byte[] result = new Byte[bytes.length];
        for (int i = 0, size = bytes.length; i < size; i++)
        {
            result[i] = bytes[i];
        }
        return result;
    }

    /**
     * 播放声音
     */
    private void playSound(byte[] data)
    {
        // The track is created lazily on this thread at the first frame played.
        if (mAudioTrack == null)
        {
            prepareAudioTrack();
        }
        mAudioTrack.write(data, 0, data.length);
    }

    /**
     * 准备播放音频
     */
    private void prepareAudioTrack()
    {
        int bufferSize = AudioTrack
                .getMinBufferSize(FREQ, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT);
        // Three times the minimum buffer for 4000 Hz mono 8-bit streaming.
        bufferSize *= 3;
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, FREQ,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT, bufferSize,
                AudioTrack.MODE_STREAM);
        mAudioTrack.play();
    }

    /**
     * 退出数据处理线程
     */
    public void exit()
    {
        cancel = true;
        // With the listener cleared, an FHR frame that finishes after exit produces no callback.
        onDataProcessedListener = null;
        synchronized (lock)
        {
            // Notified after cancel is set, so a waiting run wakes, sees cancel and exits.
            lock.notify();
        }
    }

    /**
     * 是否播放声音
     */
    public boolean isPlaySound()
    {
        return playSound;
    }

    public void setPlaySound(boolean playSound)
    {
        // Read per decoded frame in processSound, so a change applies from the next sound frame.
        this.playSound = playSound;
    }

    public void setOnDataProcessedListener(OnDataProcessedListener l)
    {
        onDataProcessedListener = l;
    }

    private void debugPrint(byte[] bytes, int len)
    {
        // Logs the first len bytes as two-digit hex, e.g. 10 as 0x0a.
        Debugger.printLog(TAG, "声音数据长度:" + len);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++)
        {
            sb.append("0x" + Util.padLeft(Integer.toHexString(bytes[i] & 0xff), 2, "0") + " ");
        }
        Debugger.printLog(TAG, "声音数据:" + sb.toString());
    }

    /**
     * Implemented in the native library loaded above; processSound passes the raw payload, a
     * 200-byte output array and 1.
     */
    public native void anylyseData(byte[] data, byte[] output, int len);
}
