package gardadex.skinanalyzer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Reads the unit's MJPEG stream (multipart, as mjpg-streamer serves it) one JPEG at a time.
 * A plain socket with a hand-written request is used because HttpURLConnection fails on the
 * empty host of "http://:8080?action=stream"; an empty host means this machine.
 */
public class MjpegInputStream {
    static final int CONNECT_TIME_OUT = 3000;
    // a silent unit makes getMjpegFrame return null after this time
    static final int READ_TIME_OUT = 2000;

    Socket mSocket;
    DataInputStream mIS;

    MjpegInputStream(Socket socket) throws IOException {
        mSocket = socket;
        mIS = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    }

    public static MjpegInputStream read(String url) {
        Socket socket = new Socket();
        try {
            URL u = new URL(url);
            InetAddress host = u.getHost().isEmpty() ? InetAddress.getLoopbackAddress() : InetAddress.getByName(u.getHost());
            socket.connect(new InetSocketAddress(host, u.getPort() < 0 ? 80 : u.getPort()), CONNECT_TIME_OUT);
            socket.setSoTimeout(READ_TIME_OUT);
            String file = u.getFile().startsWith("/") ? u.getFile() : "/" + u.getFile();
            OutputStream os = socket.getOutputStream();
            os.write(("GET " + file + " HTTP/1.0\r\n\r\n").getBytes("US-ASCII"));
            os.flush();

            MjpegInputStream mjpegIS = new MjpegInputStream(socket);
            String status = mjpegIS.readLine();
            if (status == null || !status.contains(" 200")) {
                socket.close();
                return null;
            }
            String line;
            // skips the response headers
            while ((line = mjpegIS.readLine()) != null && !line.isEmpty()) {
            }
            return mjpegIS;
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException e2) {
            }
            return null;
        }
    }

    String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = mIS.read()) != '\n') {
            if (c < 0) {
                return null;
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    public byte[] getMjpegFrame() {
        try {
            // skips the boundary line and reads the part's headers up to the empty line
            int length = -1;
            boolean header = false;
            String line;
            while ((line = readLine()) != null) {
                if (line.isEmpty()) {
                    if (header) break;
                    continue;
                }
                header = true;
                if (line.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            if (line == null || length < 0) return null;

            byte[] frame = new byte[length];
            mIS.readFully(frame);
            return frame;
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    public void close() throws IOException {
        mSocket.close();
    }
}
