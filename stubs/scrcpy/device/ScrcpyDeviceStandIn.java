// Stand-in for the mirrored device's scrcpy server (a device can't be had here): serves video,
// audio and control sockets on 127.0.0.1 in scrcpy's wire format and decodes control messages.
package scrcpy.device;

import java.io.*;
import java.net.*;
import java.nio.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;

import static java.nio.charset.StandardCharsets.*;

public final class ScrcpyDeviceStandIn implements Closeable {
    private final String name, videoCodec;
    private final int width, height;
    private byte[] videoInput, audioInput;
    private String audioCodec; // null = no audio socket expected
    private boolean control = true;
    private static final int PACKET_INTERVAL_MILLIS = 16;
    private ServerSocket server;
    private final List<Closeable> sockets = new CopyOnWriteArrayList<>();
    private final List<ControlMessage> received = new CopyOnWriteArrayList<>();
    private final AtomicInteger videoPackets = new AtomicInteger(), audioPackets = new AtomicInteger();
    private final AtomicLong videoBytes = new AtomicLong();
    private final CountDownLatch closed = new CountDownLatch(1);

    public ScrcpyDeviceStandIn(String deviceName, String videoCodec, int width, int height) {
        this.name = deviceName;
        this.videoCodec = videoCodec;
        this.width = width;
        this.height = height;
    }

    public ScrcpyDeviceStandIn videoInput(byte[] annexB) { videoInput = annexB; return this; }

    public ScrcpyDeviceStandIn audio(String codec, byte[] input) {
        audioCodec = codec;
        audioInput = input;
        return this;
    }

    public ScrcpyDeviceStandIn control(boolean expected) { control = expected; return this; }

    public int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        sockets.add(server);
        daemon(this::acceptAll);
        return server.getLocalPort();
    }

    public List<ControlMessage> received() { return new ArrayList<>(received); }

    public int videoPacketsSent() { return videoPackets.get(); }

    public int audioPacketsSent() { return audioPackets.get(); }

    public long videoBytesSent() { return videoBytes.get(); }

    @Override
    public void close() {
        closed.countDown();
        for (Closeable c : sockets) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static int codecId(String name) {
        int id = 0;
        for (byte c : name.getBytes(US_ASCII)) id = (id << 8) | (c & 0xFF);
        return id;
    }

    public static List<byte[]> splitAnnexB(byte[] s) {
        List<byte[]> out = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 2 < s.length; i++) {
            if (s[i] == 0 && s[i + 1] == 0 && s[i + 2] == 1) {
                int at = i > 0 && s[i - 1] == 0 ? i - 1 : i; // 4-byte start code
                if (start >= 0 && at > start) out.add(Arrays.copyOfRange(s, start, at));
                start = at;
                i += 2;
            }
        }
        if (start >= 0) out.add(Arrays.copyOfRange(s, start, s.length));
        return out;
    }

    private void acceptAll() {
        try {
            Socket video = accept();
            Socket audio = audioCodec != null ? accept() : null;
            Socket ctrl = control ? accept() : null;
            ByteBuffer vh = ByteBuffer.allocate(77).put((byte) 0).put(Arrays.copyOf(name.getBytes(UTF_8), 64));
            vh.putInt(codecId(videoCodec)).putInt(width).putInt(height);
            List<byte[]> vp = videoInput != null ? splitAnnexB(videoInput) : madeVideo();
            daemon(() -> send(video, vh.array(), vp, true));
            if (audio != null) {
                boolean config = audioCodec.equals("opus") || audioCodec.equals("aac");
                byte[] c = (audioCodec + " config").getBytes(US_ASCII); // made config payload
                ByteBuffer ah = ByteBuffer.allocate(config ? 17 + c.length : 5).put((byte) 0);
                ah.putInt(codecId(audioCodec));
                if (config) ah.putLong(1L << 63).putInt(c.length).put(c); // config packet: pts bit 63
                byte[] in = audioInput != null ? audioInput : sine();
                List<byte[]> ap = new ArrayList<>();
                for (int o = 0; o < in.length; o += 3840) { // 20 ms of 48 kHz stereo 16-bit
                    ap.add(Arrays.copyOfRange(in, o, Math.min(in.length, o + 3840)));
                }
                daemon(() -> send(audio, ah.array(), ap, false));
            }
            if (ctrl != null) daemon(() -> readControl(ctrl));
        } catch (IOException ignored) {
        }
    }

    private Socket accept() throws IOException {
        Socket s = server.accept();
        sockets.add(s);
        if (closed.getCount() == 0) s.close(); // close() ran meanwhile
        return s;
    }

    // Header, paced packets, then stay open until close().
    private void send(Socket s, byte[] header, List<byte[]> packets, boolean video) {
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            out.write(header);
            out.flush();
            for (int i = 0; i < packets.size(); i++) {
                byte[] p = packets.get(i);
                // Video packets carry a plain timestamp with no flag bits, while scrcpy's server
                // sends codec config in a packet flagged with bit 63 and marks key frames with bit
                // 62.
                out.writeLong(i * (video ? 16666L : 20000L));
                out.writeInt(p.length);
                out.write(p);
                out.flush();
                (video ? videoPackets : audioPackets).incrementAndGet();
                if (video) videoBytes.addAndGet(p.length);
                Thread.sleep(PACKET_INTERVAL_MILLIS);
            }
            closed.await(); // EOF would fail the client
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private void readControl(Socket s) {
        try (DataInputStream in = new DataInputStream(s.getInputStream())) {
            while (true) {
                int type = in.readUnsignedByte();
                byte[] body = new byte[type == 0 ? 13 : type == 2 ? 31 : type == 10 ? 1 : 0];
                in.readFully(body);
                received.add(new ControlMessage(type, ByteBuffer.wrap(body)));
                // A type other than key, touch or screen power mode, such as scrcpy's text or
                // scroll messages, is recorded with an empty body and ends reading, while the real
                // server parses those too.
                if (body.length == 0) return; // unknown type: stop reading
            }
        } catch (IOException ignored) {
        }
    }

    // 120 NAL units, an IDR every 30th; payload derived from the index.
    private static List<byte[]> madeVideo() {
        List<byte[]> out = new ArrayList<>();
        for (int n = 0; n < 120; n++) {
            byte[] p = new byte[205];
            p[3] = 1;
            p[4] = (byte) (n % 30 == 0 ? 0x65 : 0x41);
            for (int i = 0; i < 200; i++) p[5 + i] = (byte) (n * 31 + i);
            out.add(p);
        }
        return out;
    }

    // 50 chunks of a 440 Hz 16-bit stereo little-endian sine at 48000 Hz.
    private static byte[] sine() {
        ByteBuffer b = ByteBuffer.allocate(50 * 3840).order(ByteOrder.LITTLE_ENDIAN);
        for (int n = 0; b.remaining() >= 4; n++) {
            short v = (short) (Math.sin(2 * Math.PI * 440 * n / 48000.0) * 8000);
            b.putShort(v).putShort(v);
        }
        return b.array();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    public static final class ControlMessage {
        public final int type, action, keycode;
        public final long pointerId;
        public final int x, y, screenWidth, screenHeight, pressure, actionButton, buttons, powerMode;

        ControlMessage(int type, ByteBuffer b) {
            ByteBuffer t = type == 2 ? b : ByteBuffer.allocate(31); // touch fields, else zeros
            this.type = type;
            action = type == 0 || type == 2 ? b.get() & 0xFF : 0;
            keycode = type == 0 ? b.getInt() : 0; // repeat and metaState follow, unused
            pointerId = t.getLong();
            x = t.getInt();
            y = t.getInt();
            screenWidth = t.getShort() & 0xFFFF;
            screenHeight = t.getShort() & 0xFFFF;
            pressure = t.getShort() & 0xFFFF;
            actionButton = t.getInt();
            buttons = t.getInt();
            powerMode = type == 10 ? b.get() & 0xFF : 0;
        }

        @Override
        public String toString() {
            String a = action == 0 ? "down" : action == 1 ? "up" : action == 2 && type == 2 ? "move" : "" + action;
            if (type == 0) return "key " + a + " " + keycode;
            if (type == 2) return "touch " + a + " id=" + pointerId + " x=" + x + " y=" + y
                    + " screen=" + screenWidth + "x" + screenHeight + " pressure=" + pressure;
            return type == 10 ? "screen power mode " + powerMode : "unknown type " + type;
        }
    }
}
