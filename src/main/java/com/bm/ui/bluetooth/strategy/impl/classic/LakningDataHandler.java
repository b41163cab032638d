/*
 * Worker thread that takes raw FHR and sound frames from a reader thread, decodes them and reports
 * each FHR frame to a listener together with the sound decoded since the previous one. putFhr and
 * putSound add to two bounded queues and wake run, which takes at most one frame of each kind per
 * pass. Each sound frame is checksum-checked, unpacked from 320 packed bytes into 256 one-byte
 * samples and kept in soundsCache. An FHR frame that passes its checksum joins all cached samples
 * into one buffer, plays it if enabled, sends it with the first FHR byte to the listener and
 * empties the cache. exit() ends the loop and releases the audio track.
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * 来康宁数据处理线程
 * 
 */
public class LakningDataHandler extends Thread
{
    
    /**
     * Type codes used only to pick a branch in checkSum; they are not compared with incoming
     * bytes.
     */
    private static final byte SOUND = 8;
    private static final byte FHR = 1;
    
    private OnDataProcessedListener onDataProcessedListener;

    /**
     * Set by exit(); run checks it on each pass and again before waiting.
     */
    private boolean cancel;

    /**
     * Monitor for run's wait and for the notifies from put and exit, separate from the queue
     * monitors.
     */
    private Object lock = new Object();

    private Queue<byte[]> fhrQueue;
    private Queue<byte[]> soundQueue;

    private static final int FREQ = 4000;
    private AudioTrack mAudioTrack;
    private boolean playSound;

    /**
     * Decoded 256-sample frames collected between FHR frames; processSound fills it and processFhr
     * drains it, both on this thread.
     */
    private List<Byte[]> soundsCache;

    /**
     * checkSum treats a sound frame as 320 data bytes followed by the checksum byte at index
     * SOUND_LENGTH - 4 = 320.
     */
    private static final int SOUND_LENGTH = 324;

    public LakningDataHandler()
    {
        cancel = false;
        fhrQueue = new ArrayBlockingQueue<byte[]>(10);
        soundQueue = new ArrayBlockingQueue<byte[]>(10);
        playSound = true;
        soundsCache = new ArrayList<Byte[]>();
    }

    public void putFhr(byte[] fhr)
    {
        synchronized (fhrQueue)
        {
            // ArrayBlockingQueue.add throws when full, so the oldest frame is dropped first and
            // the reader never blocks on a slow consumer.
            if (fhrQueue.size() >= 10)
            {
                fhrQueue.poll();
            }
            fhrQueue.add(fhr);
        }
        // Notifying under the lock run waits on wakes a waiting run to take the new frame.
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
        // Each pass handles at most one FHR frame and one sound frame. It waits only when both
        // queues are empty and exit has not been called, checked under the lock that put and exit
        // notify under, so no notify is lost while a frame is processed.
        while (!cancel)
        {
            // 处理FHR数据
            byte[] fhrData = null;
            synchronized (fhrQueue)
            {
                // processFhr runs while this queue's monitor is held, so a putFhr from the reader
                // waits until processing and the listener call return.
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
                synchronized (lock)
                {
                    if (!cancel && fhrQueue.isEmpty() && soundQueue.isEmpty())
                    {
                        lock.wait();
                    }
                }
            }
            catch (InterruptedException e)
            {
                // An interrupt is only logged; the loop continues until cancel is set.
                e.printStackTrace();
            }
        }
        if (mAudioTrack != null)
        {
            mAudioTrack.release();
        }
    }

    /**
     * 检查校验和
     * 
     * @param data
     * @return
     */
    private boolean checkSum(byte type, byte[] data)
    {
        // A type other than SOUND or FHR yields false.
        boolean result = false;
        // Bytes are added as signed values, but the low 8 bits match those of the unsigned sum,
        // and (byte)(sum % 256) keeps just those bits. E.g. FHR bytes 0x90 0x01 0x02 sum to -109,
        // which as a byte is 0x93 = 0x90 + 0x01 + 0x02.
        int sum = 0;
        int len = 0;
        int index = 0;
        if (type == SOUND)
        {
            len = SOUND_LENGTH - 4;
            for (int i = index; i < len; i++)
            {
                sum += data[i];
            }
            result = data[len] == ((byte) (sum % 256));
        }
        else if (type == FHR)
        {
            // FHR frames sum bytes 0..2 and carry the checksum at index 3.
            len = index + 3;
            for (int i = index; i < len; i++)
            {
                sum += data[i];
            }
            result = data[len] == ((byte) (sum % 256));
        }
        return result;
    }

    private void processFhr(byte[] fhr)
    {
        // A frame that fails its checksum is dropped; the cached sound goes with the next one.
        if (!checkSum(FHR, fhr))
        {
            return;
        }
        // Each cached frame holds 256 samples, the output size of processSound (64 groups × 4).
        int soundSize = 256;
        byte[] sounds = null;

        int size = soundsCache.size();
        // 处理声音数据
        if (size != 0)
        {
            // E.g. two cached frames give a 512-byte buffer, frame i copied to offset i × 256.
            sounds = new byte[soundSize * soundsCache.size()];
            // 校验和检查
            if (checkSum(FHR, fhr))
            {
                // 拷贝FHS数据
                for (int i = 0; i < size; i++)
                {
                    Byte[] sound = soundsCache.get(i);
                    int offset = i * soundSize;
                    Debugger.printSimpleLog("offset:" + offset + "   soundSize:" + soundSize);
                    for (int j = 0; j < soundSize; j++)
                    {
                        // Unboxes each sample; processSound stores exactly 256 per frame, so every
                        // index is filled.
                        sounds[offset + j] = sound[j];
                    }
                }
                // 播放声音
                if (playSound)
                {
                    playSound(sounds);
                }
            }
        }

        // 处理FHR数据
        FhrData fhrData = new FhrData();
        fhrData.endTime = new Date();
        fhrData.startTime = new Date();
        // The first FHR byte read unsigned (0..255) is the record's first argument; sounds stays
        // null when no sound frame arrived since the previous FHR frame.
        FhrRecord record = new FhrRecord(fhr[0] & 0xff, null, sounds);
        fhrData.addData(record);

        List<FhrData> datas = new ArrayList<FhrData>();
        datas.add(fhrData);

        // 数据回调
        if (onDataProcessedListener != null)
        {
            try
            {
                // The listener runs on this thread; a RemoteException is logged and the cache is
                // still cleared below.
                onDataProcessedListener.onDataProcessed(datas);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }

        synchronized (soundsCache)
        {
            // Cleared after the callback, so the next FHR frame carries only sound decoded after
            // this one.
            soundsCache.clear();
        }
    }

    private void processSound(byte[] datas)
    {
        // 校验码校验
        if (checkSum(SOUND, datas))
        {
            List<Byte> result = new ArrayList<Byte>();
            // 解析声音数据: 每5字节一组, 第5字节存放前4个字节的高2位
            for (int j = 0; j < 64; j++)
            {
                int highByte = datas[j * 4 + j + 4];
                for (int i = 0; i < 4; i++)
                {
                    // Shifting right by 6, 4, 2 or 0 for i = 0..3, then left by 6 and masking to 8
                    // bits, moves bit pair 7-6, 5-4, 3-2 or 1-0 of highByte into bits 7-6. E.g.
                    // highByte 0xC0 gives 0xC0 for i = 0 and 0x00 for i = 1..3.
                    int high = highByte >> (8 - ((i + 1) << 1)) << 6 & 255;
                    int low = datas[j * 4 + j + i] & 255;
                    // The shift binds tighter than the OR, so the sample is those two bits above
                    // the data byte's top six bits: 0xC0 | (0xFF >> 2) = 0xFF.
                    int value = high | low >> 2;

                    result.add((byte) value);
                }
            }
            // 64 groups of 4 give 256 samples, stored boxed.
            soundsCache.add(result.toArray(new Byte[0]));
        }
    }

    /**
     * 播放声音
     */
    private void playSound(byte[] data)
    {
        // The track is created on first use, on this thread.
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
        // Three times the minimum buffer for 4000 Hz mono 8-bit output.
        bufferSize *= 3;
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, FREQ,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT, bufferSize,
                AudioTrack.MODE_STREAM);
        // Started at once in stream mode, so each write plays as it is queued.
        mAudioTrack.play();
    }

    /**
     * 退出数据处理线程
     */
    public void exit()
    {
        // cancel is set before the notify, so run sees it once woken and leaves the loop.
        cancel = true;
        synchronized (lock)
        {
            lock.notify();
        }
        try
        {
            // Any exception from release is ignored, including the one thrown when no track was
            // made and the field is null.
            mAudioTrack.release();
        }
        catch (Exception e)
        {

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
        // Read in processFhr, so a change applies from the next FHR frame.
        this.playSound = playSound;
    }

    public void setOnDataProcessedListener(OnDataProcessedListener l)
    {
        onDataProcessedListener = l;
    }
}
