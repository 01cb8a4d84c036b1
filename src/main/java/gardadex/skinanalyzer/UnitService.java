/*
 * Keeps a TCP command link and an MJPEG HTTP stream open to a measuring unit at mIp, drives the
 * unit's LEDs and OLED screen, and captures, stores and analyzes skin images. ConnectThread opens
 * the socket on PORT, starts MjpegThread and then CommandThread, and runs a two-step handshake
 * before posting EVENT_CONNECT. Other threads queue Packets with writePacket or writeAndWait;
 * CommandThread writes them one at a time, parses the replies, hands matched replies back through
 * the mAckPacket monitor and posts events to mHandler. capture blocks on mCaptureBuffer until
 * MjpegThread hands over a frame, and AnalyzeSkinThread and AutoMeasureThread chain these blocking
 * calls into measurement sequences. close stops the worker threads and streams, and ConnectThread
 * calls it before each attempt.
 */
package gardadex.skinanalyzer;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import gardadex.tsimgproc.ObjectInfo;
import gardadex.tsimgproc.SkinColor;
import gardadex.tsimgproc.TSImgProc;

public class UnitService extends Service {
    /**
     * Command socket, created by ConnectThread and closed and cleared by close.
     */
    Socket mCommandSock = null;

    /**
     * CommandThread loops only while both command streams are non-null, so close clearing them
     * also ends that loop.
     */
    InputStream mCommandIS = null;
    OutputStream mCommandOS = null;
    /**
     * Host used both for the command socket and for the MJPEG stream URL; ConnectThread skips an
     * attempt while it is null.
     */
    String mIp = "";
    /**
     * Set by ConnectThread once CommandThread is running, before the handshake replies arrive;
     * cleared first thing in close so that worker loops testing isConnect stop.
     */
    public boolean mConnect = false;

    CommandThread mCommandThread = null;
    ConnectThread mConnectThread = null;
    MjpegThread mMjpegThread = null;
    AutoMeasureThread mAutoMeasureThread = null;
    AnalyzeSkinThread mAnalyzeSkinThread = null;
    BatteryCheckThread mBatteryCheckThread = null;

    Handler mHandler = null;
    MjpegInputStream mMjpgIS = null;

    /**
     * Baseline readings taken from the unit's 'a' replies; AutoMeasureThread and the moisture
     * scores compare mMoisture against them.
     */
    int[] mMoistureC0 = null;
    /**
     * Latest readings from the unit's 'A' replies, three channels as parsed by parseMoisture.
     */
    int[] mMoisture = null;
    /**
     * Four reference values from the 'u' reply to the handshake, passed to
     * MeasureData.getMoistureScore.
     */
    int[] mMoistureReference = null;

    /**
     * View that MjpegThread draws live frames into; the analysis code sets it to null so drawing
     * stops once frames are frozen.
     */
    MjpegView mMjpegView;
    /**
     * Both the monitor and the hand-off slot between capture and MjpegThread; its mBuffer is null
     * while a capture is pending.
     */
    Buffer mCaptureBuffer = new Buffer();
    /**
     * Most recent frame read from the stream, overwritten on every MjpegThread loop.
     */
    byte[] mLiveBuffer;
    /**
     * The three quick-mode frames, captured after successive '#C' commands in captureQuickSkin and
     * read again by analyzeQuickSkin.
     */
    byte[] m30NormalBuffer, m30PLBuffer, m30UVBuffer;
    /**
     * When false, MjpegThread still reads frames but neither hands them to capture nor draws them,
     * and capture returns the frozen frame at once.
     */
    boolean mLive = true;
    NetworkChangeReceiver mReceiver = null;

    /**
     * OLED screen packets, each framed by getImagePacket, loaded once in onCreate.
     */
    public byte[] OLED_MAIN_IMAGE, OLED_READY_IMAGE, OLED_ANALYZING_0_IMAGE, OLED_ANALYZING_1_IMAGE, OLED_ANALYZING_2_IMAGE, OLED_ANALYZING_3_IMAGE, OLED_ANALYZING_4_IMAGE, OLED_ANALYZING_5_IMAGE, OLED_COM_ANALYZE;

    /**
     * Keep-alive packet that CommandThread sends when its queue has been idle for ALIVE_TIME_OUT;
     * its event is switched by startBatteryCheck and stopBatteryCheck.
     */
    Packet mAlivePacket = new Packet(0, "#E\r\n".getBytes(), 0);

    /**
     * Shared reply slot and monitor: CommandThread fills it with a copy of a matched reply and
     * notifies, and a null mBuffer tells waiters that the link was lost.
     */
    Packet mAckPacket= new Packet();

    /**
     * Installing a handler also turns live mode back on, undoing the freeze left by an earlier
     * analysis.
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
        mLive = true;

    }

    public boolean toggleLive() {
        mLive = !mLive;
        return mLive;
    }
    /**
     * Turning live off freezes the picture: the latest stream frame goes into mCaptureBuffer so
     * later capture calls return it without waiting.
     */
    public void setLive(boolean live) {
        mLive = live;
        if (!mLive && mCaptureBuffer != null) {
            mCaptureBuffer.mBuffer = mLiveBuffer;
        }
    }

    public boolean isLive() { return mLive; }

    /**
     * Reads three 4-character hexadecimal fields, which must be hex digits; for example the bytes
     * "0010" "0020" "0030" give {16, 32, 48}. Returns null when fewer than 12 bytes follow offset,
     * and the caller then keeps its previous readings.
     */
    int[] parseMoisture(byte[] data, int offset) {
        int[] moisture = null;
        if (data != null && offset >= 0 && offset + 12 <= data.length) {
            moisture = new int[3];
            moisture[0] = Integer.parseInt(new String(data, offset + 0, 4), 16);
            moisture[1] = Integer.parseInt(new String(data, offset + 4, 4), 16);
            moisture[2] = Integer.parseInt(new String(data, offset + 8, 4), 16);
        }
        return moisture;
    }

    /**
     * Reads four big-endian 16-bit values with byte2Short, so the caller must supply at least 8
     * bytes from offset.
     */
    int[] parseMoistureReference(byte[] data, int offset) {
        int[] moistRef = new int[4];
        moistRef[0] = byte2Short(data, offset);
        moistRef[1] = byte2Short(data, offset + 2);
        moistRef[2] = byte2Short(data, offset + 4);
        moistRef[3] = byte2Short(data, offset + 6);
        return moistRef;
    }

    /**
     * Fire-and-forget: with mCheckAck false, CommandThread matches the reply but does not copy it
     * into mAckPacket. The packet is dropped when no command thread exists.
     */
    void writePacket(Packet packet) {
        if (mCommandThread != null) {
            packet.mCheckAck = false;
            mCommandThread.addWritePacket(packet);
        }
    }

    /**
     * Queues the packet while holding mAckPacket, so CommandThread, which needs the same lock to
     * notify, cannot deliver the reply before this thread is waiting. Each wake-up is checked: a
     * null buffer means the watchdog gave up on the link and null is returned, and a reply that
     * passes checkAck ends the wait, otherwise it waits again. The returned object is the shared
     * mAckPacket, so callers must read it before the next matched reply overwrites it. It returns
     * null without a command thread or when interrupted.
     */
    Packet writeAndWait(Packet packet) {
        if (mCommandThread != null) {
            packet.mCheckAck = true;
            synchronized (mAckPacket) {
                mCommandThread.addWritePacket(packet);
                while (mCommandThread != null) {
                    try {
                        mAckPacket.wait();
                        if (mAckPacket.mBuffer == null) {
                            packet = null;
                            break;
                        }
                        if (mAckPacket.checkAck(packet)) {
                            return mAckPacket;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }
        return null;
    }

    public void setIp(String ip) {
        mIp = ip;
    }

    /**
     * Tears down the current link first; a new ConnectThread starts only if none is alive.
     */
    public void connect() {
        close();
        if (mConnectThread == null || !mConnectThread.isAlive()) {
            mConnectThread = new ConnectThread();
            mConnectThread.start();
        }
    }

    /**
     * Unlike close, this also interrupts a running ConnectThread so that no reconnection follows.
     */
    public void disconnect() {
        close();
        if (mConnectThread != null && mConnectThread.isAlive()) {
            mConnectThread.interrupt();
            mConnectThread = null;
        }
    }

    /**
     * mConnect is cleared before the threads are interrupted so their loop conditions fail even if
     * the interrupt arrives between checks. The worker threads are stopped before the streams and
     * socket are closed, and the MJPEG stream last. An IOException while closing one stream skips
     * the rest of the try block.
     */
    public void close() {
        mConnect = false;

        if (mAutoMeasureThread != null && mAutoMeasureThread.isAlive()) {
            mAutoMeasureThread.interrupt();
            mAutoMeasureThread = null;
        }

        if (mBatteryCheckThread != null && mBatteryCheckThread.isAlive()) {
            mBatteryCheckThread.interrupt();
            mBatteryCheckThread = null;
        }

        if (mAnalyzeSkinThread != null && mAnalyzeSkinThread.isAlive()) {
            mAnalyzeSkinThread.interrupt();
            mAnalyzeSkinThread = null;
        }

        if (mCommandThread != null && mCommandThread.isAlive()) {
            mCommandThread.interrupt();
            mCommandThread = null;
        }

        if (mMjpegThread != null && mMjpegThread.isAlive()) {
            mMjpegThread.interrupt();
            mMjpegThread = null;
        }

        try {
            if (mCommandIS != null) {
                mCommandIS.close();
                mCommandIS = null;
            }
            if (mCommandOS != null) {
                mCommandOS.close();
                mCommandOS = null;
            }
            if (mCommandSock != null && !mCommandSock.isClosed()) {
                mCommandSock.close();
                mCommandSock = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.gc();
        closeMjpeg();
    }

    @Override
    public void onCreate() {
        // Clears any leftover link state, and loads the OLED packets before the first connection
        // so the measurement commands have them ready.
        disconnect();
        startNetworkChangeReceiver();
        loadOLEDImage();
        mConnectThread = new ConnectThread();
        mConnectThread.start();
    }

    @Override
    public void onDestroy() {
        // Stops every thread, including ConnectThread, before the receiver is unregistered.
        disconnect();
        stopNetworkChangeReceiver();
    }

    private final IBinder mBinder = new UnitServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Lets a bound client reach the service instance directly through getService.
     */
    public class UnitServiceBinder extends Binder {
        UnitService getService() {
            return UnitService.this;
        }
    }

    public boolean isConnect() {
        return mConnect;
    }

    public boolean connectMjpeg(String ip) {
        closeMjpeg();
        mMjpgIS = MjpegInputStream.read("http://" + ip + ":8080?action=stream");
        return mMjpgIS != null;
    }

    public void closeMjpeg() {
        if (mMjpgIS != null) {
            try {
                mMjpgIS.close();
                mMjpgIS = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the whole array to the path and asks MeasureData to scan the new file; a null image
     * or any exception gives false.
     */
    boolean saveImage(String resImgPath, byte[] img) {
        if (img == null) return false;

        try {
            File resImgFile = new File(resImgPath);
            try (FileOutputStream fos = new FileOutputStream(resImgFile)) {
                fos.write(img, 0, img.length);
            }
            MeasureData.scanNewFile(resImgPath, getBaseContext());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void setMjpegView(MjpegView view) {
        mMjpegView = view;
    }

    public int getMjpegViewId() {
        return mMjpegView == null ? 0 : mMjpegView.getId();
    }

    /**
     * One-shot thread: saves the next live frame to mImgPath and posts EVENT_COM_CAPTURE with the
     * path. Nothing is posted if the capture or the write fails.
     */
    class CaptureThread extends Thread {
        String mImgPath;
        CaptureThread(String imgPath) {
            mImgPath = imgPath;
        }

        public void run() {
            byte[] jpgBuffer = capture(0);
            if (jpgBuffer != null) {
                File resImgFile = new File(mImgPath);
                try (FileOutputStream fos = new FileOutputStream(resImgFile)) {
                    fos.write(jpgBuffer, 0, jpgBuffer.length);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage(EVENT_COM_CAPTURE, mImgPath);
                    mHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Without live mode the frozen frame is returned at once. Otherwise MjpegThread is armed while
     * this thread holds the mCaptureBuffer lock, which MjpegThread needs for the hand-off, so the
     * notify cannot happen before wait begins. delayFrame frames are skipped first: with 10,
     * frames one to ten only raise mCaptureFrame and the eleventh is returned, while 0 returns the
     * next frame. There is no timeout, so only a frame or an interrupt (giving null) ends the
     * wait.
     */
    byte[] capture(int delayFrame) {
        if (!mLive) return mCaptureBuffer.mBuffer;
        synchronized(mCaptureBuffer) {
            try {
                mMjpegThread.capture(delayFrame);
                mCaptureBuffer.wait();
                return mCaptureBuffer.mBuffer;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Runs the capture on its own thread so the caller does not block; returns false when the unit
     * is not connected.
     */
    boolean startCapture(String imgPath) {
        if (!mConnect) {
            return false;
        }

        CaptureThread thread = new CaptureThread(imgPath);
        thread.start();
        return true;
    }

    /**
     * Clears the normal and UV frames before a new quick capture sequence.
     */
    void resetBuffer() {
        m30NormalBuffer = null;
        m30UVBuffer = null;
    }
    boolean isMjpegViewNull() {
        return mMjpegView == null;
    }

    public class MjpegThread extends Thread {
        /**
         * -1 in mCaptureFrameCount means no capture is pending; mCaptureFrame counts the frames
         * skipped so far.
         */
        int mCaptureFrame = -1;
        int mCaptureFrameCount = -1;
        /**
         * Called by capture while it holds the mCaptureBuffer lock; clearing mBuffer marks the
         * request as pending.
         */
        public void capture(int frameCount) {
            mCaptureFrameCount = frameCount;
            mCaptureFrame = 0;
            mCaptureBuffer.mBuffer = null;
        }

        public void run() {
            // count of consecutive empty frames before the stream is reopened
            int reconnect = 0;
            try {
                while (true) {
                    // The stream is reopened when it is missing or after more than
                    // MJPEG_RECONNECT_FRAME empty reads, which is six in a row with the value 5,
                    // retrying every 200 ms until it opens.
                    if (mMjpgIS == null || reconnect > MJPEG_RECONNECT_FRAME) {
                        while (!connectMjpeg(mIp)) {
                            sleep(200);
                        }
                        reconnect = 0;
                    }
                    mLiveBuffer = mMjpgIS.getMjpegFrame();
                    if (mLiveBuffer != null) {
                        // Frames that arrive while live mode is off are read and dropped, which
                        // keeps the stream drained and still resets the empty-frame counter.
                        if (mLive) {
                            if (mCaptureFrameCount >= 0) {
                                if (mCaptureFrame >= mCaptureFrameCount) {
                                    // The hand-off needs the lock capture is waiting on; resetting
                                    // the count to -1 makes sure each request gets exactly one
                                    // frame.
                                    synchronized (mCaptureBuffer) {
                                        mCaptureBuffer.mBuffer = mLiveBuffer;
                                        mCaptureBuffer.notifyAll();
                                        mCaptureFrameCount = -1;
                                    }
                                } else {
                                    mCaptureFrame++;
                                }
                            }
                            // A local copy is used so that setMjpegView(null) from another thread
                            // between the null check and drawBuffer cannot cause a
                            // NullPointerException.
                            MjpegView view = mMjpegView;
                            if (view != null && view.willNotDraw()) {
                                view.drawBuffer(mLiveBuffer);
                            }
                        }
                        reconnect = 0;
                    } else {
                        reconnect++;
                    }
                    // The 50 ms pause limits the loop to roughly twenty frames a second at most.
                    sleep(50);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    final boolean DEBUG = false;
    /**
     * TCP port of the unit's command link; the MJPEG stream uses port 8080 instead.
     */
    public static final int PORT = 52200;
    static final int MJPEG_RECONNECT_FRAME = 5;

    /**
     * MODE_QUICK runs the three-frame capture sequence; every other mode goes through
     * captureAndAnalyzeSkin, and MODE_MOISTURE there stores no image.
     */
    public final static int MODE_QUICK       = 0;
    public final static int MODE_SKIN_TEXTURE = 1;
    public final static int MODE_PIGMENTATION = 2;
    public final static int MODE_SKIN_TONE = 3;
    public final static int MODE_PORPHYRIN = 4;
    public final static int MODE_PORE = 5;
    public final static int MODE_MOISTURE = 6;

    /**
     * The analysis code takes width and height from the decoded bitmap rather than from these
     * values.
     */
    public final static int IMAGE_WIDTH  = 640;
    public final static int IMAGE_HEIGHT = 480;

    /**
     * Event codes are character values used as Message.what; CommandThread posts an event only
     * when its code is above zero, which holds for each of these.
     */
    public final static int EVENT_CONNECT         = '0';
    public final static int EVENT_DISCONNECT      = 'E';
    public final static int EVENT_BUTTON_PRESSED  = '5';
    public final static int EVENT_SUCCEED         = 'a';
    public final static int EVENT_FAILED          = 'b';
    public final static int EVENT_STEP            = 'd';
    public final static int EVENT_COM_CAPTURE     = 'e';
    public final static int EVENT_SUCCEED_ANALYZE = 'f';
    public final static int EVENT_FAILED_ANALYZE  = 'g';
    public final static int EVENT_START_MEASURE   = 'h';
    public final static int EVENT_END_MEASURE     = 'i';
    public final static int EVENT_CHANGE_LED      = 'p';
    public final static int EVENT_BATTERY_CHECK   = 'q';
    public final static int EVENT_MEASURE_MOISTURE= 'r';

    public final static int EVENT_AUTO_MEASURE = 's';
    public final static int EVENT_COMPLETED = 't';

    public void pressedButton() {
    }

    /**
     * Page ids tag which sender queued a packet; they come back in mAckPacket and as msg.arg2 of
     * posted reply events.
     */
    public final static int CONNECT_THREAD_PAGE_ID = 2;
    public final static int ANALYZE_SKIN_THREAD_PAGE_ID = 3;
    public final static int BATTERY_THREAD_PAGE_ID = 4;
    public final static int AUTO_MEASURE_THREAD_PAGE_ID = 5;
    public final static int GET_MODE_VALUE_THREAD_ID = 6;
    public final static int CALIBRATION_THREAD_ID =7;

    /**
     * Frames an asset as '#', 'L', the asset bytes, then CR LF, so a 1024-byte asset becomes a
     * 1028-byte packet. The size comes from available() and the bytes from a single read; an
     * IOException gives null.
     */
    byte[] getImagePacket(String path) {
        AssetManager assetMng = getResources().getAssets();

        try (InputStream is = assetMng.open(path)) {
            byte[] buffer = new byte[is.available() + 2 + 2];
            is.read(buffer, 2, buffer.length - 4);
            buffer[0] = '#';
            buffer[1] = 'L';
            buffer[buffer.length - 2] = 0x0d;
            buffer[buffer.length - 1] = 0x0a;
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores the low 16 bits big-endian: 0x1234 becomes 0x12 then 0x34.
     */
    static void short2Byte(int src, byte[] dest, int destOffset) {
        dest[destOffset  ] = (byte)((src >> 8) & 0xFF);
        dest[destOffset+1] = (byte)(src & 0xFF);
    }

    /**
     * Inverse of short2Byte, giving an unsigned 0 to 65535 value: bytes 0xFF, 0x01 give 65281.
     */
    static int byte2Short(byte[] src, int srcOffset) {
        return ((src[srcOffset] & 0xFF) << 8) | (src[srcOffset+1] & 0xFF);
    }

    void loadOLEDImage() {
        OLED_MAIN_IMAGE        = getImagePacket("unit_image/main");
        OLED_READY_IMAGE       = getImagePacket("unit_image/ready");
        OLED_ANALYZING_0_IMAGE = getImagePacket("unit_image/analyzing_0");
        OLED_ANALYZING_1_IMAGE = getImagePacket("unit_image/analyzing_1");
        OLED_ANALYZING_2_IMAGE = getImagePacket("unit_image/analyzing_2");
        OLED_ANALYZING_3_IMAGE = getImagePacket("unit_image/analyzing_3");
        OLED_ANALYZING_4_IMAGE = getImagePacket("unit_image/analyzing_4");
        OLED_ANALYZING_5_IMAGE = getImagePacket("unit_image/analyzing_5");
        OLED_COM_ANALYZE = getImagePacket("unit_image/com_analyze");
    }

    /**
     * Sends '#C' with the raw mode byte; the reply is posted as EVENT_CHANGE_LED. The capture
     * sequences use modes 0, 2 and 3.
     */
    void setLedMode(byte mode) {
        writePacket(new Packet(0, new byte[] {'#', 'C', mode, '\r', '\n'}, EVENT_CHANGE_LED));
    }

    /**
     * Sends '#C' with mode 0 and blocks until the unit replies or the link is lost.
     */
    void offLed() {
        writeAndWait(new Packet(0, new byte[] {'#', 'C', 0, '\r', '\n'}, 0));
    }

    /**
     * CommandThread parses the 'A' reply into mMoisture and posts it as EVENT_MEASURE_MOISTURE.
     */
    void measureMoisture() {
        writePacket(new Packet(0, new byte[] {'#', 'A', '\r', '\n'}, EVENT_MEASURE_MOISTURE));
    }

    /**
     * The OLED ready image is queued first, so the unit shows it before the '#M' command is
     * processed.
     */
    void startMeasure(byte mode) {
        writePacket(new Packet(0, OLED_READY_IMAGE, 0));
        writePacket(new Packet(0, new byte[] {'#', 'M', mode, '\r', '\n'}, EVENT_START_MEASURE));
    }

    void endMeasure() {
        writePacket(new Packet(0, OLED_MAIN_IMAGE, 0));
        writePacket(new Packet(0, new byte[] {'#', 'N', '\r', '\n'}, EVENT_END_MEASURE));
    }

    /**
     * Starts only when no analysis thread exists; the thread clears the field itself when it
     * finishes.
     */
    void startAnalyzeSkin(int mode, MeasureData measureData) {
        if (mAnalyzeSkinThread == null) {
            mAnalyzeSkinThread = new AnalyzeSkinThread(mode, measureData);
            mAnalyzeSkinThread.start();
        }
    }

    void stopAnalyzeSkin() {
        if (mAnalyzeSkinThread != null && mAnalyzeSkinThread.isAlive()) {
            mAnalyzeSkinThread.interrupt();
            mAnalyzeSkinThread = null;
        }
    }

    /**
     * Called from CommandThread, so the Toast is posted to the main looper, where it must run.
     */
    void showLowBatteryMessage() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UnitService.this, R.string.msg_low_battery, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void stopNetworkChangeReceiver() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        mReceiver = null;
    }

    /**
     * A single receiver is registered for Wi-Fi scan, network state and Wi-Fi state broadcasts; a
     * second call does nothing while one exists.
     */
    public void startNetworkChangeReceiver() {
        if (mReceiver == null) {
            mReceiver = new NetworkChangeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(mReceiver, intentFilter);
        }
    }

    /**
     * Frames skipped after an LED change in captureQuickSkin, so frames taken before the change
     * are not used.
     */
    final int CAPTURE_FRAME = 10;
    /**
     * Millisecond timeouts: socket connect, idle time before a keep-alive, battery cycle, and the
     * minimum gap between low-battery messages.
     */
    public final int CONNECT_TIME_OUT = 5000;
    public final int ALIVE_TIME_OUT = 3000;
    public final int BATTERY_CHECK_TIME = 60000;
    public final int AUTO_MEASURE_TIME  = 750;
    public final int LOW_BATTERY_MSG_TIME =10000;


    /**
     * Each cycle sends two packets with writeAndWait and then sleeps BATTERY_CHECK_TIME, 60 s; any
     * missing reply, a lost link or an interrupt ends it and clears the field.
     */
    class BatteryCheckThread extends Thread {
        @Override
        public void run() {
            Packet batteryPacket = new Packet(BATTERY_THREAD_PAGE_ID, "".getBytes(), EVENT_BATTERY_CHECK);
            Packet aliveCheckPacket = new Packet(BATTERY_THREAD_PAGE_ID, "".getBytes(), EVENT_BATTERY_CHECK);

            while (isConnect() && mCommandThread != null && writeAndWait(batteryPacket) != null && writeAndWait(aliveCheckPacket) != null) {
                try {
                    sleep(BATTERY_CHECK_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }

            mBatteryCheckThread = null;
        }
    }

    /**
     * Only changes the keep-alive packet's event, so the unit's 'E' reply to each keep-alive is
     * posted as EVENT_BATTERY_CHECK; stopBatteryCheck sets it back to 0, which is not posted.
     */
    void startBatteryCheck() {
        mAlivePacket.mEvent = EVENT_BATTERY_CHECK;
    }

    void stopBatteryCheck() {
        mAlivePacket.mEvent = 0;
    }

    void startAutoMeasure() {
        // Auto measurement needs a live link, the setting enabled and no thread already running.
        if (isConnect() && BaseActivity.settingValue.mAutoMeasure && mAutoMeasureThread == null) {
            mAutoMeasureThread = new AutoMeasureThread();
            mAutoMeasureThread.start();
        }
    }

    void stopAutoMeasure() {
        if (mAutoMeasureThread != null && mAutoMeasureThread.isAlive()) {
            mAutoMeasureThread.interrupt();
            mAutoMeasureThread = null;
        }
    }

    /**
     * Polls the readings each cycle and fires one measurement when all three channels rose well
     * above the baseline and evenly. Example: baseline {1000,1000,1000}, reading {1300,1250,1350}
     * gives diff {300,250,350}, lift 300, dev {0,50,50} and margin {200,200,200}; with mChannelDev
     * 30, channelDev is 90, every test passes and the capture runs. The thread ends after that
     * trigger, on a failure, or when interrupted.
     */
    class AutoMeasureThread extends Thread {
        @Override
        public void run() {
            Packet calibratePoll = new Packet(AUTO_MEASURE_THREAD_PAGE_ID, "#A\r\n".getBytes(), 0);
            Packet captureCmd = new Packet(AUTO_MEASURE_THREAD_PAGE_ID, "#P\r\n".getBytes(), 0);
            int[] diff = new int[3];
            int[] margin = new int[3];
            int[] dev = new int[3];
            int interval = BaseActivity.settingValue.mAutoMeasureCycleTime;
            float channelDevRatio = BaseActivity.settingValue.mChannelDev / 100f;

            // CommandThread parses the 'A' reply into mMoisture before it notifies, so the fresh
            // reading is in place when writeAndWait returns.
            while (isConnect() && mCommandThread != null && writeAndWait(calibratePoll) != null) {
                // Both readings come with the unit's replies (#a at connect, #A here); until then
                // a cycle is waited.
                if (mMoisture == null || mMoistureC0 == null) {
                    try {
                        sleep(interval);
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }

                diff[0] = mMoisture[0] - mMoistureC0[0];
                diff[1] = mMoisture[1] - mMoistureC0[1];
                diff[2] = mMoisture[2] - mMoistureC0[2];
                String log = String.format("", diff[0], diff[1], diff[2]);

                // Mean rise of the three channels, truncated by integer division.
                int lift = (diff[0] + diff[1] + diff[2]) / 3;

                //todo 오차 설정.
                dev[0] = Math.abs(lift - diff[0]);
                dev[1] = Math.abs(lift - diff[1]);
                dev[2] = Math.abs(lift - diff[2]);

                // Each channel must rise by more than 20% of its own baseline, truncated to int.
                margin[0] = (int)(mMoistureC0[0] * 0.2);
                margin[1] = (int)(mMoistureC0[1] * 0.2);
                margin[2] = (int)(mMoistureC0[2] * 0.2);

                // The allowed spread scales with the mean rise; if lift is zero or below,
                // channelDev is too and the dev test below can never pass, since dev is never
                // negative.
                int channelDev = (int)(lift * channelDevRatio);
                // Here the raw value and the score are only reported in the debug message.
                int moistureRawValue = MeasureData.getMoistureValue(mMoistureC0, mMoisture);
                int moistureScore = MeasureData.getMoistureScore( moistureRawValue, mMoistureReference);

                // In debug mode the readings and each test result are sent to the handler as
                // EVENT_AUTO_MEASURE.
                if (BaseActivity.settingValue.mDebugMode && mHandler != null) {
                    Message msg = mHandler.obtainMessage();
                    msg.obj = String.format("",
                            mMoistureC0[0], mMoistureC0[1], mMoistureC0[2], mMoisture[0], mMoisture[1], mMoisture[2], diff[0], diff[1], diff[2], lift, moistureRawValue, moistureScore, dev[0], dev[1], dev[2],
                            diff[0], margin[0], String.valueOf(diff[0] > margin[0]),
                            diff[1], margin[1], String.valueOf(diff[1] > margin[1]),
                            diff[2], margin[2], String.valueOf(diff[2] > margin[2]),
                            dev[0], channelDev, String.valueOf(dev[0] < channelDev),
                            dev[1], channelDev, String.valueOf(dev[1] < channelDev),
                            dev[2], channelDev, String.valueOf(dev[2] < channelDev));
                    msg.what = EVENT_AUTO_MEASURE;
                    mHandler.sendMessage(msg);
                }

                if (diff[0] > margin[0] && diff[1] > margin[1] && diff[2] > margin[2]) {
                    //capture & send
                    log = String.format("", dev[0], dev[1], dev[2]);
                    if (dev[0] < channelDev && dev[1] < channelDev && dev[2] < channelDev) {
                        // Waits mDelayFrame frames for a frame and then sends '#P'; if either
                        // fails the thread ends without posting.
                        byte[] jpgBuffer = capture(BaseActivity.settingValue.mDelayFrame);
                        if (jpgBuffer == null || writeAndWait(captureCmd) == null) {
                            break;
                        }
                        // Posts the same event as the unit's 's' button reply, so the UI treats
                        // the trigger like a button press.
                        mHandler.sendEmptyMessage(EVENT_BUTTON_PRESSED);
                        break;
                    }
                }

                try {
                    sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }

            }
            // Clearing the field lets startAutoMeasure start a new thread later.
            mAutoMeasureThread = null;
        }
    }

    class CommandThread extends Thread {
        /**
         * Guarded by this thread's monitor: addWritePacket is synchronized and run polls inside
         * synchronized(this).
         */
        Queue<Packet> mWritePackets = new LinkedList<Packet>();

        synchronized void addWritePacket(Packet packet) {
            mWritePackets.offer(packet);
        }

        /**
         * start is the index of '#' and end is the index of the LF of the closing CR LF; -1 means
         * not found.
         */
        class Pos{
            int start = -1;
            int end = -1;
        };
        /**
         * Finds one frame: the first '#', then the first CR LF at or after it. Example:
         * "xx#E?\r\n" with size 7 gives start 2 and end 6. It returns null for fewer than 4 bytes,
         * when no '#' exists, or when no CR LF follows it; bytes before '#' are dropped when the
         * buffer is shifted.
         */
        Pos getPacketPos(byte[] buffer, int size) {
            if (size < 4)
                return null;

            Pos pos = new Pos();
            // the end marker is searched from the start marker onwards
            int index = 0;
            for (; index < size; index++) {
                if (buffer[index] == '#') {
                    pos.start = index;
                    break;
                }
            }

            for (; index < size - 1; index++) {
                if (buffer[index] == 0xd && buffer[index + 1] == 0xa) {
                    pos.end = index + 1;
                    break;
                }
            }

            return pos.end > 0 ? pos : null;
        }

        @Override
        public void run() {
            // temp collects bytes across ticks; nReadData counts the bytes held and offset is
            // where the next read goes, and the two stay equal between ticks.
            byte temp[] = new byte[255];
            long lastReceiveTime = System.currentTimeMillis();
            Packet packet = null;
            long lastAliveTime = 0;
            int nReadData = 0;
            int offset = 0;
            long batteryCheckTime = 0;

            while (mCommandIS != null && mCommandOS != null) {
                long currentTime = System.currentTimeMillis();
                // Watchdog: when nothing has arrived for 5 s, waiting writeAndWait callers get a
                // null reply, a new ConnectThread (which calls close) replaces any running one,
                // and EVENT_DISCONNECT is posted. An IOException sets lastReceiveTime to 0, so the
                // watchdog fires on the next tick.
                if (currentTime - lastReceiveTime > 5000) {
                    synchronized(mAckPacket) {
                        mAckPacket.setPacket(0, null, 0);
                        mAckPacket.notifyAll();
                    }
                    if (mConnectThread != null && mConnectThread.isAlive()) {
                        mConnectThread.interrupt();
                    }
                    mConnectThread = new ConnectThread();
                    mConnectThread.start();
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(EVENT_DISCONNECT);
                    }
                    break;
                }

                try {
                    // At most one packet is outstanding: a new one is written only after the
                    // previous reply matched, or after an 'E' reply cleared it.
                    if (packet == null) {
                        synchronized (this) {
                            packet = mWritePackets.poll();
                        }
                        currentTime = System.currentTimeMillis();
                        // A keep-alive goes out after ALIVE_TIME_OUT, 3000 ms, of idleness, which
                        // keeps replies coming inside the 5 s watchdog; lastAliveTime starts at 0,
                        // so the first idle tick sends one at once.
                        if (packet == null && currentTime - lastAliveTime > ALIVE_TIME_OUT) {
                            packet = mAlivePacket;
                            lastAliveTime = currentTime;
                        }

                        if (packet != null) {
                            mCommandOS.write(packet.mBuffer);
                            mCommandOS.flush();
                        }
                    }

                    // Reads only what is already available and what still fits in temp, so the
                    // loop never blocks on the socket.
                    int available = Math.min(mCommandIS.available(), temp.length - offset);

                    if (available > 0) {
                        nReadData += mCommandIS.read(temp, offset, available);
                        lastReceiveTime = System.currentTimeMillis();
                    }

                    // One frame is handled per tick; bytes left over are checked again on the next
                    // tick even if nothing new arrives.
                    if (nReadData > 0) {
                        Pos pos = getPacketPos(temp, nReadData);
                        if (pos != null) {
                            byte cmd = temp[pos.start+1];
                            int event = 0;
                            // A reply inherits the pending packet's event; the 's' case below
                            // replaces it with EVENT_BUTTON_PRESSED.
                            if (packet != null) {
                                event = packet.mEvent;
                            }
                            switch (cmd) {
                                // Payloads start two bytes after '#'; these fields are updated
                                // before the ack is delivered below.
                                case 'A': { //모니터링 캡쳐 명령
                                    int[] moisture = parseMoisture(temp, pos.start + 2);
                                    if (moisture != null) {
                                        mMoisture = moisture;
                                    }
                                    break;
                                }
                                case 'a': { //co 수광 명령
                                    int[] moistureC0 = parseMoisture(temp, pos.start + 2);
                                    if (moistureC0 != null) {
                                        mMoistureC0 = moistureC0;
                                    }
                                    break;
                                }
                                case 's':
                                    event = EVENT_BUTTON_PRESSED;
                                    break;
                                case 'u':
                                    mMoistureReference = parseMoistureReference(temp, pos.start + 2);
                                    break;

                                // Reply to a keep-alive: it clears the pending packet so no ack is
                                // delivered. A zero byte after 'E' shows the low-battery toast, at
                                // most once per LOW_BATTERY_MSG_TIME, 10 s.
                                case 'E':
                                    packet = null;
                                    long batteryTime = System.currentTimeMillis();
                                    if (temp[pos.start + 2] == 0 && batteryTime - batteryCheckTime > LOW_BATTERY_MSG_TIME) {
                                        showLowBatteryMessage();
                                        batteryCheckTime = batteryTime;
                                    }
                                    packet = null;
                                    break;
                            }

                            int pageId = 0;
                            // A reply matches when its command byte equals the pending packet's
                            // mCmd; a copy of every byte held, not just the frame, goes into
                            // mAckPacket so later reads into temp cannot change it.
                            if (packet != null && cmd == packet.mCmd) {
                                if (packet.mCheckAck) {
                                    synchronized(mAckPacket) {
                                        byte[] ackBuffer = new byte[nReadData];
                                        System.arraycopy(temp, 0, ackBuffer, 0, nReadData);
                                        mAckPacket.setPacket(packet.mPageId, ackBuffer, packet.mEvent);
                                        mAckPacket.notifyAll();
                                    }
                                }
                                pageId = packet.mPageId;
                                packet = null;
                            }
                            //push message
                            if (mHandler != null && event > 0) {
                                Message msg = mHandler.obtainMessage();
                                msg.what = event;
                                msg.arg1 = nReadData;
                                msg.arg2 = pageId;
                                msg.obj = Arrays.copyOf(temp, nReadData);
                                mHandler.sendMessage(msg);
                            }
                            //relocated buffer
                            int nextData = pos.end + 1;
                            if (nextData >= nReadData) {
                                nReadData = offset = 0;
                            } else {
                                offset = nReadData - nextData;
                                System.arraycopy(temp, nextData, temp, 0, offset);
                                nReadData = offset;
                            }
                        } else if (nReadData >= temp.length) {
                            nReadData = offset = 0;
                        } else {
                            // An incomplete frame is kept and the next read appends to it.
                            offset = nReadData;
                        }
                    }

                    sleep(50);
                } catch (IOException e) {
                    e.printStackTrace();
                    lastReceiveTime = 0;
                } catch (InterruptedException e) {
                    // close() interrupts: the link is being closed, so no reconnect.
                    break;
                }
            }
            // Cleared on exit so writePacket and writeAndWait see that no link exists.
            mCommandThread = null;
        }
    }

    /**
     * Each attempt first closes any previous link, waits 1 s, then connects with a 5 s timeout. On
     * success MjpegThread starts, then CommandThread, then mConnect is set, and two writeAndWait
     * steps run before EVENT_CONNECT is posted. An IOException waits 5 s and retries; a missing
     * handshake reply or an interrupt ends the thread without posting EVENT_CONNECT.
     */
    class ConnectThread extends Thread {
        @Override
        public void run() {
            while (true) {
                close();
                try {
                    sleep(1000);
                    if (mIp == null) {
                        continue;
                    }
                    SocketAddress sockAddr = new InetSocketAddress(mIp, PORT);
                    mCommandSock = new Socket();
                    mCommandSock.connect(sockAddr, CONNECT_TIME_OUT);
                    if (mCommandSock.isConnected()) {
                        mCommandIS = mCommandSock.getInputStream();
                        mCommandOS = mCommandSock.getOutputStream();
                        mMjpegThread = new MjpegThread();
                        mMjpegThread.start();
                        sleep(300);
                        mCommandThread = new CommandThread();
                        mCommandThread.start();
                        mConnect = true;

                        sleep(200);

                        //mobile service 시작 신호를 보내고
                        Packet identifyPacket = new Packet(CONNECT_THREAD_PAGE_ID, "#u\r\n".getBytes(), 0);
                        // CommandThread's 'u' case stores the reply's reference values into
                        // mMoistureReference before this call returns.
                        Packet packet = writeAndWait(identifyPacket);
                        if (packet == null) break;

                        //수광 0번을 읽는다.
                        Packet calibratePoll = new Packet(CONNECT_THREAD_PAGE_ID, "#a\r\n".getBytes(), 0);
                        // The 'a' reply fills mMoistureC0, the baseline that AutoMeasureThread and
                        // the moisture scores depend on.
                        packet = writeAndWait(calibratePoll);
                        if (packet == null) break;

                        sleep(100);
                        if (mHandler != null) {
                            // UI 뿌려준다
                            mHandler.sendEmptyMessage(EVENT_CONNECT);
                        }
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }

                try {
                    sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * Runs one analysis for mMode and reports EVENT_SUCCEED_ANALYZE or EVENT_FAILED_ANALYZE,
     * updating the unit's OLED to match.
     */
    class AnalyzeSkinThread extends Thread {
        int mMode;
        MeasureData mMeasureData;

        /**
         * A null MeasureData is replaced by a new one, so run always has a target to fill.
         */
        AnalyzeSkinThread(int mode, MeasureData measureData) {
            super();
            mMode = mode;
            mMeasureData = measureData;
            if (mMeasureData == null) {
                mMeasureData = new MeasureData();
            }
        }

        /**
         * Stores the texture count and surface; the score is normalizeValue_5 of the count with
         * five thresholds and, unlike the other three scores, is not subtracted from 100. The
         * marked result pixels are saved as JPEG and scanned only when resImgPath is given.
         */
        String analyzeSkinTexture(MeasureData measureData, int[] pixels, int width, int height, String resImgPath) {
            TSImgProc imgProc = new TSImgProc();
            int[] resPixels = new int[width * height];
            ObjectInfo objInfo = imgProc.analyzeSkinTexture(pixels, resPixels, width, height);
            measureData.skin_texture_count = objInfo.count;
            measureData.skin_texture_surface = objInfo.surface;

            int score = TSImgProc.normalizeValue_5(measureData.skin_texture_count, 5, 38, 75, 175, 325);

            measureData.skin_texture_score = score;

            String resStr = String.format("texture surface = %d count = %d score = %d", objInfo.surface, objInfo.count, score);

            if (resImgPath != null) {
                Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                image.setPixels(resPixels, 0, width, 0, 0, width, height);
                TSImgProc.saveJpeg(image, resImgPath);
                MeasureData.scanNewFile(resImgPath, getBaseContext());
            }

            return resStr;
        }

        /**
         * Scored from the pigmentation surface and inverted as 100 minus the normalized value.
         */
        String analyzePigmentation(MeasureData measureData, int[] pixels, int width, int height, String resImgPath) {
            TSImgProc imgProc = new TSImgProc();
            int[] resPixels = new int[width * height];
            ObjectInfo objInfo = imgProc.analyzePigmentation(pixels, resPixels, width, height);
            measureData.pigmentation_count = objInfo.count;
            measureData.pigmentation_surface = objInfo.surface;

            int score = 100 - TSImgProc.normalizeValue_5(measureData.pigmentation_surface, 300, 8500, 18000, 50000, 68000);
            measureData.pigmentation_score = score;

            String resStr = String.format("pigmentation surface = %d count = %d score = %d", objInfo.surface, objInfo.count, score);

            if (resImgPath != null) {
                Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                image.setPixels(resPixels, 0, width, 0, 0, width, height);
                TSImgProc.saveJpeg(image, resImgPath);
                MeasureData.scanNewFile(resImgPath, getBaseContext());
            }
            return resStr;
        }

        /**
         * Only entries 1 and 2 of the returned array feed the stored values and the score; entry 0
         * appears only in the result string. The score uses the sum of both surfaces.
         */
        String analyzePore(MeasureData measureData, int[] pixels, int width, int height, String resImgPath) {
            TSImgProc imgProc = new TSImgProc();
            int[] resPixels = new int[width * height];
            ObjectInfo[] objBrightInfo = imgProc.analyzePore(pixels, resPixels, width, height);
            measureData.pore_yellowCount = objBrightInfo[1].count;
            measureData.pore_yellowSurface = objBrightInfo[1].surface;

            measureData.pore_redCount = objBrightInfo[2].count;
            measureData.pore_redSurface = objBrightInfo[2].surface;
            int total = measureData.pore_yellowSurface + measureData.pore_redSurface;
            int score = 100 - TSImgProc.normalizeValue_5(total, 100, 1500, 7500, 11000, 15000);
            measureData.pore_score = score;

            String resStr = String.format("pore green = %d, blue = %d, red = %d score = %d", objBrightInfo[0].count, objBrightInfo[1].count, objBrightInfo[2].count, score);

            if (resImgPath != null) {
                Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                image.setPixels(resPixels,0, width, 0, 0, width, height);
                TSImgProc.saveJpeg(image, resImgPath);
                MeasureData.scanNewFile(resImgPath, getBaseContext());
            }
            return resStr;
        }

        /**
         * Stores the Lab values, then the chart point derived from them, which is left unchanged
         * when getSkinTonePoint returns null.
         */
        String analyzeSkinTone(MeasureData measureData, int[] pixels, int width, int height) {
            TSImgProc imgProc = new TSImgProc();
            SkinColor color = imgProc.analyzeBrightness(pixels, width, height);
            measureData.skin_tone_L = color.L;
            measureData.skin_tone_a = color.a;
            measureData.skin_tone_b = color.b;
            Point point = measureData.getSkinTonePoint();
            if (point != null) {
                measureData.skin_tone_x = point.x;
                measureData.skin_tone_y = point.y;
            }
            return String.format("brightness Lab(%.2f, %.2f, %.2f) RGB(%d, %d, %d)", color.L, color.a, color.b, color.red, color.green, color.blue);
        }

        /**
         * Scores the combined surface of the two returned classes, inverted against 100.
         */
        String analyzePorphyrin(MeasureData measureData, int[] pixels, int width, int height, String resImgPath) {
            TSImgProc imgProc = new TSImgProc();
            int[] resPixels = new int[width * height];
            ObjectInfo[] objPorphyrinInfo = imgProc.analyzePorphyrin(pixels, resPixels, width, height);
            measureData.porphyrin_redCount = objPorphyrinInfo[0].count;
            measureData.porphyrin_redSurface = objPorphyrinInfo[0].surface;

            measureData.porphyrin_whiteCount = objPorphyrinInfo[1].count;
            measureData.porphyrin_whiteSurface = objPorphyrinInfo[1].surface;

            int total = measureData.porphyrin_redSurface + measureData.porphyrin_whiteSurface;
            int score = 100 - TSImgProc.normalizeValue_5(total, 100, 1500, 3500, 10000, 18000);
            measureData.porphyrin_score = score;

            String resStr = String.format("porphyrin red = %d, white = %d score = %d", measureData.porphyrin_redCount, measureData.porphyrin_whiteCount, score);

            if (resImgPath != null) {
                Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                image.setPixels(resPixels, 0, width, 0, 0, width, height);
                TSImgProc.saveJpeg(image, resImgPath);
                MeasureData.scanNewFile(resImgPath, getBaseContext());
            }
            return resStr;
        }

        /**
         * The frame is taken while still live, then the picture is frozen and the view detached
         * before '#C' 0 is sent and awaited. The LED command is checked before the frame, so it is
         * sent even when the capture failed. A mode with no case here returns true with nothing
         * filled in.
         */
        boolean captureAndAnalyzeSkin(MeasureData measureData, int mode) {
            byte[] jpgBuffer = capture(0);

            setLive(false);
            setMjpegView(null);

            Packet imagePacket = new Packet(ANALYZE_SKIN_THREAD_PAGE_ID, new byte[]{'#', 'C', 0, '\r', '\n'}, 0);
            Packet packet = writeAndWait(imagePacket);
            if (packet == null) {
                return false;
            }

            if (jpgBuffer == null) {
                return  false;
            }

            Bitmap bitmap = BitmapFactory.decodeByteArray(jpgBuffer, 0, jpgBuffer.length);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            String resStr = "";

            String orgImgPath = null;
            String resImgPath = null;

            String path = SettingValue.getImageDir() + "/";
            switch (mode) {
                case MODE_SKIN_TEXTURE:
                    orgImgPath = path + "skin_texture.jpg";
                    resImgPath = path + "skin_texture_res.jpg";
                    resStr = analyzeSkinTexture(measureData, pixels, width, height, resImgPath);
                    break;

                case MODE_PIGMENTATION:
                    orgImgPath = path + "pigmentation.jpg";
                    resImgPath = path + "pigmentation_res.jpg";
                    resStr = analyzePigmentation(measureData, pixels, width, height, resImgPath);
                    break;

                case MODE_SKIN_TONE:
                    orgImgPath = path + "skin_tone.jpg";
                    resStr = analyzeSkinTone(measureData, pixels, width, height);
                    break;

                case MODE_PORPHYRIN:
                    orgImgPath = path + "porphyrin.jpg";
                    resImgPath = path + "porphyrin_res.jpg";
                    resStr = analyzePorphyrin(measureData, pixels, width, height, resImgPath);
                    break;

                case MODE_PORE:
                    orgImgPath = path + "pore.jpg";
                    resImgPath = path + "pore_res.jpg";
                    resStr = analyzePore(measureData, pixels, width, height, resImgPath);
                    break;

                case MODE_MOISTURE:
                    if (mMoisture == null || mMoistureC0 == null) {
                        return false;
                    }
                    int moistureRawValue = MeasureData.getMoistureValue(mMoistureC0, mMoisture);
                    int moistureScore = MeasureData.getMoistureScore( moistureRawValue, mMoistureReference);
                    measureData.moisture_score = moistureScore;
                    resStr = String.format("moisture raw = %d moisture = %d", moistureRawValue, measureData.moisture_score);
                    break;
            }

            // The original frame is stored only for modes that set a path, after the analysis.
            if (orgImgPath != null) {
                saveImage(orgImgPath, jpgBuffer);
                MeasureData.scanNewFile(orgImgPath, getBaseContext());
            }

            return true;
        }

        /**
         * Needs both moisture readings, which return false when missing. The normal frame feeds
         * pore and texture, the PL frame feeds tone, and the UV frame feeds pigmentation and then
         * porphyrin on the same array. The pixel array is sized from the normal frame, so the PL
         * and UV frames must not be smaller. The isInterrupted checks let stopAnalyzeSkin end it
         * between steps with false.
         */
        boolean analyzeQuickSkin(MeasureData measureData) {
            String path = SettingValue.getImageDir() + "/";

            if (mMoisture == null || mMoistureC0 == null) {
                return false;
            }
            int moistureRawValue = MeasureData.getMoistureValue(mMoistureC0, mMoisture);
            int moistureScore = MeasureData.getMoistureScore( moistureRawValue, mMoistureReference);
            measureData.moisture_score = moistureScore;
            String resStr = String.format("moisture raw = %d moisture = %d", moistureRawValue, measureData.moisture_score);

            TSImgProc imgProc = new TSImgProc();

            Bitmap bitmap = BitmapFactory.decodeByteArray(m30NormalBuffer, 0, m30NormalBuffer.length);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            int[] pixels = new int[width * height];
            if (isInterrupted()) return false;

            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            //pore
            resStr = analyzePore(measureData, pixels, width, height, path + "pore_res.jpg");
            if (isInterrupted()) return false;

            //Skin
            resStr = analyzeSkinTexture(measureData, pixels, width, height, path + "skin_texture_res.jpg");
            if (isInterrupted()) return false;

            //Tone
            Bitmap bm = BitmapFactory.decodeByteArray(m30PLBuffer, 0, m30PLBuffer.length);
            bm.getPixels(pixels, 0, width, 0, 0, width, height);
            resStr = analyzeSkinTone(measureData, pixels, width, height);
            if (isInterrupted()) return false;

            //pigmentation
            bm = BitmapFactory.decodeByteArray(m30UVBuffer, 0, m30UVBuffer.length);
            bm.getPixels(pixels, 0, width, 0, 0, width, height);
            resStr = analyzePigmentation(measureData, pixels, width, height, path + "pigmentation_res.jpg");
            if (isInterrupted()) return false;

            //porpyrin
            resStr = analyzePorphyrin(measureData, pixels, width, height, path + "porphyrin_res.jpg");
            return true;
        }

        /**
         * Sequence with the unit: OLED step 1, normal frame, '#C' 3 and a frame after
         * CAPTURE_FRAME frames, OLED step 2 and EVENT_STEP, '#C' 2 and another delayed frame,
         * freeze, '#C' 0, '#P', OLED step 3, then '#A' so mMoisture is fresh for analyzeQuickSkin.
         * Any failed step returns false at once, leaving the LED and live state as they were; the
         * three frames are saved last.
         */
        boolean captureQuickSkin() {
            resetBuffer();
            Packet imagePacket = new Packet(ANALYZE_SKIN_THREAD_PAGE_ID, OLED_ANALYZING_1_IMAGE, 0);
            Packet packet = writeAndWait(imagePacket);
            if (packet == null) {
                return false;
            }

            m30NormalBuffer = capture(0);
            if (m30NormalBuffer == null) {
                return false;
            }

            imagePacket = new Packet(ANALYZE_SKIN_THREAD_PAGE_ID, new byte[]{'#', 'C', 3, '\r', '\n'}, 0);
            packet = writeAndWait(imagePacket);
            if (packet == null) {
                return false;
            }

            m30PLBuffer = capture(CAPTURE_FRAME);
            if (m30PLBuffer == null) {
                return false;
            }

            imagePacket = new Packet(ANALYZE_SKIN_THREAD_PAGE_ID, OLED_ANALYZING_2_IMAGE, 0);
            packet = writeAndWait(imagePacket);
            if (packet == null) {
                return false;
            }

            if (mHandler != null) {
                Message msg = mHandler.obtainMessage();
                msg.what = EVENT_STEP;
                msg.arg1 = 2;
                mHandler.sendMessage(msg);
            }

            imagePacket = new Packet(ANALYZE_SKIN_THREAD_PAGE_ID, new byte[]{'#', 'C', 2, '\r', '\n'}, 0);
            packet = writeAndWait(imagePacket);
            if (packet == null) {
                return false;
            }

            m30UVBuffer = capture(CAPTURE_FRAME);
            if (m30UVBuffer == null) {
                return false;
            }

            setLive(false);
            setMjpegView(null);

            imagePacket = new Packet(ANALYZE_SKIN_THREAD_PAGE_ID, new byte[]{'#', 'C', 0, '\r', '\n'}, 0);
            packet = writeAndWait(imagePacket);
            if (packet == null) {
                return false;
            }

            //전송.
            imagePacket = new Packet(ANALYZE_SKIN_THREAD_PAGE_ID, new byte[]{'#', 'P', '\r', '\n'}, 0);
            packet = writeAndWait(imagePacket);
            if (packet == null) {
                return false;
            }

            //전송.
            imagePacket = new Packet(ANALYZE_SKIN_THREAD_PAGE_ID, OLED_ANALYZING_3_IMAGE, 0);
            packet = writeAndWait(imagePacket);
            if (packet == null) {
                return false;
            }

            imagePacket = new Packet(ANALYZE_SKIN_THREAD_PAGE_ID, "#A\r\n".getBytes(), 0);
            packet = writeAndWait(imagePacket);
            if (packet == null) {
                return false;
            }

            String path = SettingValue.getImageDir() + "/";
            String normalPath = path + "normal.jpg";
            if (!saveImage(normalPath, m30NormalBuffer)) {
                return false;
            }

            String uvPath = path + "uv.jpg";
            if (!saveImage(uvPath, m30UVBuffer)) {
                return false;
            }

            String plPath = path + "pl.jpg";
            if (!saveImage(plPath, m30PLBuffer)) {
                return false;
            }
            return true;
        }

        /**
         * Nothing is tried without a link, so result stays false and the failure path runs.
         */
        @Override
        public void run() {
            boolean result = false;

            if (isConnect() && mCommandThread != null) {
                if (mMode == MODE_QUICK) {
                    // result first holds the capture outcome and, on success, is overwritten by
                    // the analysis outcome; EVENT_COM_CAPTURE is posted between the two.
                    if (result = captureQuickSkin()) {
                        if (mHandler != null) {
                            mHandler.sendEmptyMessage(EVENT_COM_CAPTURE);
                        }
                        result = analyzeQuickSkin(mMeasureData);
                    }
                } else {
                    result = captureAndAnalyzeSkin(mMeasureData, mMode);
                }
            }
            // The OLED update and the result event are both sent only when a handler is set; the
            // field is cleared either way so startAnalyzeSkin can run again.
            if (mHandler != null) {
                if (result) {
                    Packet imagePacket = new Packet(ANALYZE_SKIN_THREAD_PAGE_ID, OLED_COM_ANALYZE, 0);
                    writePacket(imagePacket);


                    Message msg = mHandler.obtainMessage();
                    msg.what = EVENT_SUCCEED_ANALYZE;
                    msg.obj = mMeasureData;
                    mHandler.sendMessage(msg);
                } else {
                    Packet imagePacket = new Packet(ANALYZE_SKIN_THREAD_PAGE_ID, OLED_READY_IMAGE, 0);
                    writePacket(imagePacket);

                    mHandler.sendEmptyMessage(EVENT_FAILED_ANALYZE);
                }
            }
            mAnalyzeSkinThread = null;
        }
    }

    /**
     * Mutable holder: the frame reference can be swapped while the same object stays the lock that
     * capture and MjpegThread share.
     */
    class Buffer {
        byte[] mBuffer;
    }
}
