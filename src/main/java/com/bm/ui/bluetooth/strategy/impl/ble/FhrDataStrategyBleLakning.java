/*
 * Reassembles framed packets from a byte stream and passes their payloads to a
 * LakningDataHandlerV3. onCharacteristicChanged drains readAll into a shared queue and wakes the
 * Reader thread. The Reader scans for the 0x55 0xAA header, reads the type byte, then reads a
 * fixed-length payload and hands SOUND payloads to putSound and FHR payloads to putFhr. process
 * must run first to create the handler and reader, and calling it again stops the previous pair;
 * exit, cancel or a disconnect end the reader, and its end also stops its handler.
 */
package com.bm.ui.bluetooth.strategy.impl.ble;

import android.os.RemoteException;

import com.bm.ui.bluetooth.strategy.impl.classic.LakningDataHandlerV3;
import com.lanbelor.plugin.bt.util.Debugger;
import com.lanbelor.plugin.bt.util.Util;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FhrDataStrategyBleLakning extends BleDataStrategy {
    private static final byte HEADER1 = 0x55;
    private static final byte HEADER2 = (byte) 0xAA;
    private static final byte FHR = 0x03;//胎心率
    private static final byte SOUND = 0x09;//胎心音
    /**
     * Total packet lengths include the three header bytes, so the payload read is 7 bytes for FHR
     * and 104 for SOUND.
     */
    private static final int FHR_LENGTH = 10;
    private static final int SOUND_LENGTH = 107;
    /**
     * One lock per strategy, so a notify wakes only this strategy's reader.
     */
    private final Object lock = new Object();

    private LakningDataHandlerV3 dataHandler;
    private Reader reader;
    /**
     * Filled by onCharacteristicChanged on the callback thread and drained by the Reader thread;
     * the concurrent queue lets both use it without holding the lock.
     */
    private Queue<Byte> cache = new ConcurrentLinkedQueue<Byte>();

    @Override
    public void process() {
        if (dataHandler != null) {
            dataHandler.exit();
        }
        // The new handler is assigned before the Reader is constructed, because the Reader copies
        // dataHandler into its own field at construction.
        dataHandler = new LakningDataHandlerV3();
        dataHandler.setOnDataProcessedListener(onDataProcessedListener);
        dataHandler.start();

        if (reader != null) {
            reader.exit();
        }
        reader = new Reader();
        reader.start();
    }

    @Override
    public void onCharacteristicChanged() {
        byte[] data = readAll();
        if (data == null) {
            return;
        }
        // Bytes are queued one at a time in arrival order, so a packet split across notifications
        // is joined back together in the queue.
        for (byte b : data) {
            cache.add(b);
        }

        if (reader != null) {
            reader.read();
        }
    }


    private void debugPrint(byte[] data, int size) {
        Debugger.printSimpleLog("数据量:" + size);
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < size; i++) {
            // byte转成int 0-255
            stringBuffer.append("0x" + Util.padLeft(Integer.toHexString(data[i] & 0xFF), 2, "0") + " ");
        }
        Debugger.printSimpleLog("数据:" + stringBuffer.toString());
    }

    private boolean isFhr(byte[] data) {
        return data != null && data.length >= 3 && data[2] == FHR;
    }

    private boolean isFhs(byte[] data) {
        return data != null && data.length >= 3 && data[2] == SOUND;
    }

    private boolean isRightData(byte[] data) {
        return data != null && data.length >= 3 && data[0] == HEADER1 && data[1] == HEADER2;
    }

    class Reader extends Thread {
        private boolean exit = false;
        /**
         * Reused on every findRightData call, so the returned array is overwritten by the next
         * header scan.
         */
        byte[] header = new byte[3];
        /**
         * The handler started with this reader; a later process() replaces the field, not this.
         */
        private final LakningDataHandlerV3 handler = dataHandler;

        public void exit() {
            this.exit = true;
            synchronized (lock) {
                lock.notify();
            }
        }

        public void read() {
            synchronized (lock) {
                lock.notify();
            }
        }

        @Override
        public void run() {
            try {
                byte[] data = null;
                while (!exit) {
                    data = findRightData();

                    debugPrint(data, data.length);

                    if (!isRightData(data)) {
                        continue;
                    }
                    // A header whose type is neither SOUND nor FHR reads no payload, and the scan
                    // restarts at the next 0x55.
                    if (isFhs(data)) {
                        byte[] sound = read(SOUND_LENGTH - 3);
                        debugPrint(sound, SOUND_LENGTH - 3);
                        handler.putSound(sound);
                    } else if (isFhr(data)) {
                        byte[] fhr = read(FHR_LENGTH - 3);
                        debugPrint(fhr, FHR_LENGTH - 3);
                        handler.putFhr(fhr);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Any exit from the loop, including cancel, also stops this reader's data handler.
                if (handler != null) {
                    handler.exit();
                }
            }
        }

        /**
         * @return byte[3]. {header1,header2,fhr/sound}
         * @throws Exception
         */
        private byte[] findRightData() throws Exception {
            // Discards bytes until 0x55. Example: for a queue of 55 55 AA 03, the first 55 is
            // taken, the peek sees 55 rather than AA and the call recurses, then the second 55 is
            // taken, AA is seen, and {55, AA, 03} is returned.
            Byte head1 = null;
            do {
                head1 = readSingleData();
            } while (head1 != HEADER1);
            //获取到第一个字节
            header[0] = head1;
            // Peeking rather than reading leaves a non-matching byte in the queue, so that byte
            // can itself start the next header.
            if (peekSingleData() == HEADER2) {
                //读取2个字节
                header[1] = readSingleData();
                header[2] = readSingleData();
                return header;
            }
            return findRightData();
        }

        private Byte peekSingleData() throws Exception {
            Byte data = null;
            while (!exit) {
                data = cache.peek();
                if (data != null) {
                    return data;
                }

                synchronized (lock) {
                    try {
                        // Waits without a timeout and relies on read() or exit() to notify, so
                        // the queue and exit are checked again under the lock that they notify
                        // under. An interrupt is logged and waiting resumes.
                        if (!exit && cache.isEmpty()) {
                            lock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached only after exit is set; the exception unwinds run so that its finally stops
            // the handler.
            throw new Exception("cancel");
        }

        private byte readSingleData() throws Exception {
            return read(1)[0];
        }

        /**
         * Blocks until size bytes have been taken from the queue and checks exit before each byte;
         * a partial read is dropped when exit throws.
         */
        private byte[] read(int size) throws Exception {
            byte[] data = new byte[size];
            int index = 0;
            while (index < size) {
                if (exit) {
                    throw new Exception("cancel");
                }

                if (cache.peek() != null) {
                    data[index++] = cache.poll();
                } else {
                    // On an empty queue the thread waits for read() or exit() to notify,
                    // rechecking under the lock as peekSingleData does so that a notify is not
                    // missed.
                    synchronized (lock) {
                        try {
                            if (!exit && cache.isEmpty()) {
                                lock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return data;
        }
    }

    @Override
    public void cancel() {
        // super.cancel clears both listeners and sets the flag before the reader is told to exit.
        super.cancel();
        // The reader stops its data handler as it ends.
        if (reader != null) {
            reader.exit();
        }
    }

    @Override
    public void onDeviceDisconnected() throws RemoteException {
        if (reader != null) {
            reader.exit();
        }
        // The handler is also exited directly, since the reader stops it only once run leaves its
        // loop.
        if (dataHandler != null) {
            dataHandler.exit();
        }
        // If cancel ran earlier, this listener is already null and no notification is sent.
        if (onStrategyFinishListener != null) {
            onStrategyFinishListener.onStrategyFinish();
        }
        super.onDeviceDisconnected();
    }
}
