/*
 * Pumps a USB serial port. run loops on step(), which reads up to 64 bytes, converts them to hex,
 * cuts out the packet body, splits it into AACC…CCAA frames, unescapes and byte-swaps each one,
 * and hands finished frames of known types to the Listener. stop() only requests an end: the loop
 * leaves after the current read returns, and any exception ends it with onRunError. The state
 * returns to STOPPED either way, so run may be started again. A frame cut across reads is held in
 * mBufferString and prefixed to the next body.
 */
package com.allenex.hardware.hardware;

import android.content.Context;
import android.media.AudioManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class SerialInputOutputManager implements Runnable {


    private static final boolean DEBUG = false;
    private static final int READ_WAIT_MILLIS = 200;
    /**
     * Each read fills at most 64 bytes of mReadBuffer's backing array, and the read timeout bounds
     * how long the loop takes to notice stop.
     */
    private static final int BUFSIZ = 64;
    /**
     * Callbacks run on the thread that runs run().
     */
    public interface Listener {
        void onNewData(DataFrame dataFrame);  // Called when new data is received
        void onRunError(Exception e);  // Called when the runner stops on an error
        void onErrorData(String errorData);//获取到错误数据
    }

    private final UsbSerialPort mDriver;
    private final ByteBuffer mReadBuffer = ByteBuffer.allocate(BUFSIZ);
    private final ByteBuffer mWriteBuffer = ByteBuffer.allocate(BUFSIZ);

    private AudioManager mAudioManager;
    private VolumeRunnable mRunnable;
    private boolean isLower = true;

    /**
     * Moves from STOPPED to RUNNING in run, from RUNNING to STOPPING in stop, and back to STOPPED
     * in run's finally block.
     */
    private enum State {
        STOPPED,
        RUNNING,
        STOPPING
    }
    private Timer mTimer;

    // 当前状态为STOPPED
    private State mState = State.STOPPED;
    /**
     * Source of padding characters for a short 1203 body. The padding is cut from the span that
     * ends at the body's own length, so this string must be at least as long as the body.
     */
    private String mDefaultBody = "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
    /**
     * Holds the unfinished frame text from the last read, without its AACC marker; toDataFrames
     * prefixes it to the next body and clears it first.
     */
    private String mBufferString="";// 上次最后的一包数据，针对1203发生断包的情况
    private Listener mListener; // 当前的Listener


    /**
     * Creates a new instance with the provided listener
     *
     * @param driver   the {@link UsbSerialPort} where you want to receive data from
     * @param listener the {@link Listener} to listen for changes in Serial Data
     */
    public SerialInputOutputManager(Context context,UsbSerialPort driver, Listener listener) {
        mDriver = driver;
        mListener = listener;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mRunnable = new VolumeRunnable();
    }

    /**
     * Synchronized because the reading thread fetches the listener through getListener for each
     * frame.
     */
    public synchronized void setListener(Listener listener) {
        mListener = listener;
    }

    public synchronized Listener getListener() {
        return mListener;
    }


    /**
     * Stops the execution of the run() method after the next timeout
     */
    public synchronized void stop() {
        // Changes nothing unless the loop is running, so extra calls or calls before run do
        // nothing.
        if (getState() == State.RUNNING) {
            mState = State.STOPPING;
        }
    }

    private synchronized State getState() {
        return mState;
    }


    /**
     * Reads incoming data and notifies the listener until stopped
     */
    @Override
    public void run() {
        // The check and the set happen under one lock, so two threads cannot both start the loop;
        // a second call to run throws instead.
        synchronized (this) {
            if (getState() != State.STOPPED) {
                throw new IllegalStateException("Already running.");
            }
            mState = State.RUNNING;
        }

        try {
            while (true) {

                if (getState() != State.RUNNING) {
                    break;
                }
                step();
            }
        } catch (Exception e) {
            // An IOException from read (the port failed or the device is gone) ends the loop
            // here, as do runtime exceptions from parsing.
            Listener listener = getListener();
            if (null != listener) {
                listener.onRunError(e);
            }
        } finally {
            // Reset under the lock whether the loop ended through stop or through an exception.
            synchronized (this) {
                mState = State.STOPPED;
            }
        }
    }

    private void step() throws IOException {
        int len;
        try {
            // 同步的方式读
            len = mDriver.read(mReadBuffer.array(), READ_WAIT_MILLIS);

            // A read of zero bytes does nothing, and run calls step again.
            if (len > 0) {
                byte[] buf = new byte[len];
                // Copies from position 0, which holds because the buffer is cleared after every
                // non-empty read.
                mReadBuffer.get(buf, 0, len);
                // 将十进制数组 转化成 十六进制字符串 ，继续处理成 DataFrame 类
                List<DataFrame> dataFrames = toDataFrames(buf);
                // The listener is fetched for each frame, so a setListener call takes effect
                // within the same batch.
                for(DataFrame dataFrame:dataFrames){
                    final Listener listener = getListener();
                    if (dataFrame!=null && dataFrame.isFinished() && null != listener) {
                        listener.onNewData(dataFrame);
                    }
                }
                // 每次读完后，需要重置
                mReadBuffer.clear();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown so that run leaves its loop and reports the error.
            throw e;
        }
    }

    /**
     * Write data to the connected device
     *
     * @param data    the data to send
     * @param timeout the timeout for the write operation
     * @throws IOException if an error occurred during writing
     */
    public int write(final byte[] data, final int timeout) throws IOException {
        // Goes directly to the driver on the caller's thread, whatever state the read loop is in.
        return mDriver.write(data, timeout);
    }

    // 对 字节数据中的 有效body 进行 十六进制解析 ，转化成 十六进制字符串
    private String getBody(byte[] data) {
        String body = null;
        String str = HexDump.toHexString(data);
        int lenHeadLen = Constants.HEAD_HID.length();
        //400 有部分包是 {444413012003000000555516800702035500}
        // 514 有不完整的包，数据长度是470 {44441201200E000000555D01000F0146FA}
        if (str.startsWith(Constants.HEAD_HID) && str.length()>=lenHeadLen+2) {
            // Two hex characters, so the body is 0 to 255 bytes long.
            int lenBody = Integer.valueOf(str.substring(lenHeadLen, lenHeadLen + 2), 16);
            if (lenHeadLen + 2 + lenBody * 2 <= str.length()) { // 判断长度是否是符合的
                body = str.substring(lenHeadLen + 2, lenHeadLen + 2 + lenBody * 2);
            }
        }

        return body;
    }

    private void lower(){
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    private void raise(){
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }

    // 解析数据：跳过转义字节BB，并按两字节交换字节序
    private String decode(String body) {
        StringBuilder decode = new StringBuilder();
        StringBuilder data = new StringBuilder();
        boolean flag = false;
        for(int i=0;i<body.length()/2;i++){
            String cur = body.substring(i*2,i*2+2);
            if(!flag && cur.equals("BB")){
                flag = true;
                continue;
            }
            flag = false;
            data.insert(0,cur);
            if(data.length()==4){
                decode.append(data.toString());
                data.delete(0,data.length());
            }
        }
        return decode.toString();
    }

    public List<DataFrame> toDataFrames(byte[] data) {// 根据不同响应类型，转换数据
        List<DataFrame> dsDataFrames = new ArrayList<>();
        String raw = getBody(data);
        if(raw==null){
            return dsDataFrames;
        }
        // A frame left unfinished by the last read is joined with this body before splitting.
        raw = mBufferString + raw;
        mBufferString = "";
        String[] rawArray = raw.split(Constants.HEAD_FRAME);
       for(String item:rawArray){
           // Items of four characters or fewer are skipped, including the empty text before a
           // leading AACC.
           if(null==item || item.equals("") || item.length()<=4){ // 每次 new 要处理
               continue;
           }
           // A frame without CCAA at its end is incomplete: it is kept for the next read, and the
           // frames built so far are returned.
           if(!item.contains(Constants.END_FRAME) ){
               mBufferString = item;
               return dsDataFrames;
           }
           if(!item.substring(item.length()-4,item.length()).equals(Constants.END_FRAME)){
                mBufferString = item;
               return dsDataFrames;
           }
        String type;
        String body;
        // Drops the trailing CCAA before unescaping.
        String substring = item.substring(0, item.length() - 4);
        String decode = decode(substring);
        // The decoded frame needs at least 12 characters; a shorter (broken) one is skipped. The
        // type is the second four-character word, and the body excludes the final word.
        if (decode.length() < 12) {
            continue;
        }
        type = decode.substring(4, 8);
        // Types not listed fall to default and give no frame.
        switch (type) {
            case Constants.MSG_RESP_DEVICE_ID://1201
            case Constants.MSG_RESP_PLAY_BUTTON: // 1 1 0 4 播放暂停
            case Constants.MSG_RESP_HARDWARE_UPDATE: // 1 1 0 2 固件更新成功
            case Constants.MSG_RESP_COMM_SUCC: // 1 1 0 F  成功
            case Constants.MSG_RESP_FIRMWARE_VERSION: //1 2 0 6 硬件固件版本
                body = decode.substring(8, decode.length() - 4);
                dsDataFrames.add(new DataFrame(type, body, true));
                break;
            case Constants.MSG_RESP_COLLECTION: //1 2 0 3   未开始练习不会获取 脑电数据 1203
                body = decode.substring(8, decode.length() - 4);
                // 十六进制字符串，每字节两个字符
                int targetLengthOfCollection = Constants.COLLECTION_LENGHT * 2;
                int curLenght = body.length();
                // Example: a 1000-character body gets 28 padding characters from mDefaultBody and
                // reaches 1028. A body under 514 characters would need more padding than its own
                // length, so it yields no frame. A body over 1028 characters is cut to 1028.
                if (curLenght<targetLengthOfCollection) {
                    if (curLenght<(targetLengthOfCollection-curLenght)) {
                        break;
                    }
                    body += mDefaultBody.substring(curLenght-(targetLengthOfCollection-curLenght),curLenght);
                } else if (curLenght > targetLengthOfCollection) {
                    body = body.substring(0,targetLengthOfCollection);
                }
                dsDataFrames.add(new DataFrame(type, body, true));
                break;
            default:
                break;

           }
        }

        return dsDataFrames;
    }

    /**
     * While isFinish is false, it steps the music volume down or up every 50 ms, as isLower says,
     * and shows the system volume UI. start spawns a thread only after setFinish(false), and
     * setFinish(true) ends the loop after the current sleep.
     */
    private class VolumeRunnable implements Runnable {
        private boolean isFinish = true;

        @Override
        public void run() {
            while (!isFinish) { // 表示可以运行
                try {
                    Thread.sleep(50);
                    if (isLower) {
                        lower();
                    } else {
                        raise();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void setFinish(boolean finish) {
            isFinish = finish;
        }

        public boolean isFinish() {
            return isFinish;
        }

        public void start() {
            if (!isFinish) {
                new Thread(this).start();
            }
        }

    }
}
