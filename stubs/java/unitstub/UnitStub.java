// Stand-in for the Wi-Fi skin-analysis unit, a device, for running the app here.
package unitstub;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Commands on TCP 52200 ('#', a letter, bytes, CR LF; each answered with a frame of the same
 * letter) and the camera's MJPEG stream over HTTP on 8080, on 127.0.0.1 only.
 */
public class UnitStub {
    public static final int COMMAND_PORT = 52200;
    public static final int STREAM_PORT = 8080;
    static final String HOST = "127.0.0.1";
    static final int[] ZERO_READING = {0x0400, 0x0410, 0x03F0};
    // the probe on the skin: every channel up by about 35 % of C0
    static final int PROBE_LIFT = 0x0400 * 35 / 100;
    static final int[] REFERENCE_TABLE = {100, 300, 600, 1000};
    static final long TOUCH_DELAY = 1000;
    static final long FRAME_INTERVAL = 80;
    static final long PICTURE_INTERVAL = 1000;
    static final String BOUNDARY = "unitstubframe";

    ServerSocket mCommandServer, mStreamServer;
    final List<Socket> mSockets = new CopyOnWriteArrayList<Socket>();
    final List<OutputStream> mCommandClients = new CopyOnWriteArrayList<OutputStream>();
    volatile int mLight = 0;
    volatile int mBattery = 3;
    // when the probe touches the skin; -1 while it is off the skin
    volatile long mTouchTime = -1;
    byte[] mPicture;
    int mPictureLight = -1;
    long mPictureTime;

    public UnitStub start() throws IOException {
        mLight = 0;
        mTouchTime = -1;
        try {
            mCommandServer = bind(COMMAND_PORT);
            mStreamServer = bind(STREAM_PORT);
        } catch (IOException e) {
            stop();
            throw e;
        }
        accept(mCommandServer, false);
        accept(mStreamServer, true);
        return this;
    }

    public void stop() {
        close(mCommandServer);
        close(mStreamServer);
        for (Socket socket : mSockets) {
            close(socket);
        }
        mSockets.clear();
        mCommandClients.clear();
    }

    public void pressButton() {
        for (OutputStream os : mCommandClients) {
            try {
                send(os, 's', new byte[0]);
            } catch (IOException e) {
                mCommandClients.remove(os);
            }
        }
    }

    public void setBattery(int level) {
        mBattery = level;
    }

    public int light() {
        return mLight;
    }

    static ServerSocket bind(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(HOST, port));
        return server;
    }

    static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
        }
    }

    void accept(ServerSocket server, boolean stream) {
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    mSockets.add(socket);
                    daemon(() -> {
                        try {
                            if (stream) serveStream(socket); else serveCommands(socket);
                        } catch (IOException | InterruptedException e) {
                            // the client went away or stop() closed the socket
                        } finally {
                            close(socket);
                            mSockets.remove(socket);
                        }
                    });
                } catch (IOException e) {
                    // stop() closed the server
                }
            }
        });
    }

    static void daemon(Runnable r) {
        Thread thread = new Thread(r, "unitstub");
        thread.setDaemon(true);
        thread.start();
    }

    // Frames may arrive split or several together, and '#L' frames are large: each frame runs from
    // '#' to the first CR LF after it.
    void serveCommands(Socket socket) throws IOException {
        InputStream is = socket.getInputStream();
        OutputStream os = socket.getOutputStream();
        mCommandClients.add(os);
        try {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            boolean inFrame = false;
            int prev = -1;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) > 0) {
                for (int i = 0; i < n; i++) {
                    int c = buffer[i] & 0xFF;
                    if (!inFrame) {
                        inFrame = c == '#';
                        frame.reset();
                        prev = -1;
                        continue;
                    }
                    frame.write(c);
                    if (prev == '\r' && c == '\n') {
                        inFrame = false;
                        if (frame.size() >= 3) answer(os, frame.toByteArray());
                    }
                    prev = c;
                }
            }
        } finally {
            mCommandClients.remove(os);
        }
    }

    // frame: the letter, its bytes, CR LF
    void answer(OutputStream os, byte[] frame) throws IOException {
        byte cmd = frame[0];
        byte[] payload = new byte[0];
        if ((cmd == 'C' || cmd == 'M') && frame.length == 4 && frame[1] >= 0 && frame[1] <= 3) {
            mLight = frame[1];
        }
        switch (cmd) {
            case 'u':
                ByteBuffer table = ByteBuffer.allocate(8);
                for (int value : REFERENCE_TABLE) table.putShort((short) value);
                payload = table.array();
                break;
            case 'a':
                payload = hex(0);
                break;
            case 'A':
                payload = hex(mTouchTime >= 0 && System.currentTimeMillis() >= mTouchTime ? PROBE_LIFT : 0);
                break;
            case 'E':
                payload = new byte[] {(byte) mBattery};
                break;
            case 'M':
                mTouchTime = System.currentTimeMillis() + TOUCH_DELAY;
                break;
            case 'N':
                mTouchTime = -1;
                break;
        }
        send(os, cmd, payload);
    }

    // the three channels, 4 hex digits each
    static byte[] hex(int lift) {
        int[] c = ZERO_READING;
        return String.format("%04X%04X%04X", c[0] + lift, c[1] + lift, c[2] + lift).getBytes();
    }

    static void send(OutputStream os, int cmd, byte[] payload) throws IOException {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = '#';
        frame[1] = (byte) cmd;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        frame[frame.length - 2] = '\r';
        frame[frame.length - 1] = '\n';
        synchronized (os) {
            os.write(frame);
            os.flush();
        }
    }

    void serveStream(Socket socket) throws IOException, InterruptedException {
        // any GET path: the request's lines are read up to the empty line
        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
        String line;
        while ((line = request.readLine()) != null && !line.isEmpty()) {
        }
        OutputStream os = new BufferedOutputStream(socket.getOutputStream());
        os.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=" + BOUNDARY + "\r\n\r\n").getBytes());
        while (true) {
            byte[] jpeg = picture();
            os.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes());
            os.write(jpeg);
            os.write("\r\n".getBytes());
            os.flush();
            Thread.sleep(FRAME_INTERVAL);
        }
    }

    // a new picture when the light changes, else once per PICTURE_INTERVAL
    synchronized byte[] picture() {
        long now = System.currentTimeMillis();
        int light = mLight;
        if (mPicture == null || light != mPictureLight || now - mPictureTime >= PICTURE_INTERVAL) {
            mPicture = SkinPictures.jpeg(light);
            mPictureLight = light;
            mPictureTime = now;
        }
        return mPicture;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        UnitStub stub = new UnitStub().start();
        System.out.println("unit stand-in on " + HOST + ": commands on " + COMMAND_PORT + ", MJPEG on " + STREAM_PORT + "; type press for the unit's button");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equals("press")) stub.pressButton();
        }
        // no more input: serve until the process is ended
        Thread.currentThread().join();
    }
}
