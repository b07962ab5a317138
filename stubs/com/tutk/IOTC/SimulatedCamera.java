/*
 * A simulated camera behind the stand-in for the camera maker's native IOTC/AV SDK (AVAPIs, IOTCAPIs),
 * used because that SDK and a real camera are not available. The SDK stand-in answers from this state.
 */
package com.tutk.IOTC;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A camera that the IOTC/AV stand-in connects to by UID. Create it with {@link #add}, set or read its
 * public state, forget all cameras with {@link #removeAll}.
 *
 * <p>IO-control (over AVAPIs): 832 -> 833 {@code {"PARAM":[{"ssid":..},..]}} from {@link #apList};
 * 834 stores ssid/password -> 835 {@code {"PARAM":{"result":0}}} (nothing if {@link #refuseWifiConfig});
 * 838 sets {@link #exitedRemoteMode}; 28689 sets {@link #language}; 26215 -> 26216
 * {@code {"PARAM":{"detection":n}}}; 26217 sets {@link #motionDetection} -> 26218; 800 sets
 * {@link #videoQuality} -> 801; 26224 -> 26225 {@code {"PARAM":{"file_count":n,"record_name":[..]}}}
 * (up to file_count names after file_name_before in {@link #recordFiles}); 26231 removes a record file
 * -> 26232 (nothing if unknown); 0x350/0x351 open/close the speaker side on a channel; 768/769 audio,
 * 511/767 live, 26226/26228 playback on/off; 0x6699 payloads go to {@link #rxTxFrames}. A battery
 * message 28672 {@code {"PARAM":{"electric_quantity":q,"electric_charge":c}}} reaches each client at
 * once and then every second.
 *
 * <p>TCP wire formats ({@link #startTcp}, loopback only). A command frame is
 * {@code 0xcc 0x5a 0x01 type len payload[len-1] check}, check = XOR of every byte from index 2 (0x01) to
 * the byte before check. Password port: the client sends type 0x52 with the new password (UTF-8) as
 * payload; a valid frame sets {@link #password}; nothing is answered. Direct video port: while a client
 * is connected the camera sends a fake H.264 access unit about every 66 ms as
 * {@code [4-byte big-endian length][payload]}; the client may send type 0x51, len 0x02, payload one
 * quality byte ({@code 0xcc 0x5a 0x01 0x51 0x02 quality check}), which sets {@link #videoQuality} and is
 * not answered.
 *
 * <p>A fake access unit is {@code 00 00 00 01}, a NAL header (0x65 every 30th frame, else 0x41), a
 * 4-byte big-endian frame counter and the stream's name in ASCII ("live", "playback NAME", "direct").
 */
public class SimulatedCamera {
    static final Charset UTF8 = StandardCharsets.UTF_8;
    private static final String OK = "{\"PARAM\":{\"result\":0}}";
    private static final Map<String, SimulatedCamera> CAMERAS = new HashMap<>();

    public final String uid;
    public volatile String password;
    public volatile int batteryQuantity = 80, batteryCharge = 0, language = 0, motionDetection = 0, videoQuality = 1;
    public volatile boolean exitedRemoteMode, refuseWifiConfig;
    public final List<String> apList = new CopyOnWriteArrayList<>();
    /** The Wi-Fi last configured through 834. */
    public volatile String wifiSsid, wifiPassword;
    /** Record file names, newest first. */
    public final List<String> recordFiles = new CopyOnWriteArrayList<>();
    /** Every payload received on IO-control type 0x6699, in order. */
    public final List<byte[]> rxTxFrames = new CopyOnWriteArrayList<>();
    /** All bytes sent to the speaker channel by avSendAudioData. */
    public final ByteArrayOutputStream speakerReceived = new ByteArrayOutputStream();
    public volatile boolean speakerChannelOpen;
    /** G.711 frames sent, cycling, while the audio stream is on. */
    public final List<byte[]> audioFrames = new CopyOnWriteArrayList<>();
    public volatile boolean liveStreaming, audioStreaming;
    /** The record file being played back, or null. */
    public volatile String playbackName;
    /** Frames sent over the TUTK side and over the direct video port. */
    public volatile int framesSent, directFramesSent;
    /** The channel the camera was asked to open its speaker on (0x350), or -1. */
    volatile int speakerChannel = -1;
    private final List<Closeable> sockets = new CopyOnWriteArrayList<>();

    private SimulatedCamera(String uid, String password) {
        this.uid = uid;
        this.password = password;
        for (int f = 0; f < 4; f++) {
            byte[] frame = new byte[160];
            for (int i = 0; i < frame.length; i++) frame[i] = (byte) (i * 13 + f * 57 + 1);
            audioFrames.add(frame);
        }
    }

    /** Registers a camera under uid (replacing one already there) and returns it. */
    public static SimulatedCamera add(String uid, String password) {
        SimulatedCamera cam = new SimulatedCamera(uid, password), old;
        synchronized (SimulatedCamera.class) { old = CAMERAS.put(uid, cam); }
        if (old != null) old.stop();
        return cam;
    }

    /** Stops and forgets every camera: drops their links, closes their sockets. */
    public static void removeAll() {
        List<SimulatedCamera> all;
        synchronized (SimulatedCamera.class) {
            all = new ArrayList<>(CAMERAS.values());
            CAMERAS.clear();
        }
        for (SimulatedCamera cam : all) cam.stop();
    }

    static synchronized SimulatedCamera find(String uid) { return CAMERAS.get(uid); }

    /** The link drops: sessions to this camera and its TCP connections close, streams stop. */
    public void dropLink() {
        IOTCAPIs.dropCamera(this);
        AVAPIs.wake(this);
        streamsOff();
        speakerChannel = -1;
        speakerChannelOpen = false;
        for (Closeable c : sockets) if (c instanceof Socket) close(c);
    }

    /** Number of AV clients connected to this camera. */
    public int clientCount() { return AVAPIs.clientCount(this); }

    /** Serves the password port and the direct video port on host (loopback); a port <= 0 is not served. */
    public void startTcp(String host, int passwordPort, int directVideoPort) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress()) throw new IllegalArgumentException("loopback only: " + host);
        if (passwordPort > 0) serve(address, passwordPort, false);
        if (directVideoPort > 0) serve(address, directVideoPort, true);
    }

    private void stop() {
        dropLink();
        for (Closeable c : sockets) close(c);
        sockets.clear();
    }

    void streamsOff() {
        liveStreaming = false; audioStreaming = false; playbackName = null;
    }

    String batteryJson() {
        return "{\"PARAM\":{\"electric_quantity\":" + batteryQuantity + ",\"electric_charge\":" + batteryCharge + "}}";
    }

    /** The camera's reaction to an IO-control request from client c. */
    void onIOCtrl(AVAPIs.Chan c, int type, byte[] data) {
        String json = new String(data, UTF8);
        switch (type) {
            case 0x6699: rxTxFrames.add(data); break;
            case 832: {
                StringBuilder list = new StringBuilder();
                for (String ssid : apList) list.append(list.length() > 0 ? "," : "").append("{\"ssid\":").append(quote(ssid)).append('}');
                c.reply(833, "{\"PARAM\":[" + list + "]}");
                break;
            }
            case 834:
                if (refuseWifiConfig) break;
                wifiSsid = str(json, "ssid");
                wifiPassword = str(json, "password");
                c.reply(835, OK);
                break;
            case 838: exitedRemoteMode = true; break;
            case 28689: language = num(json, "language", language); break;
            case 26215: c.reply(26216, "{\"PARAM\":{\"detection\":" + motionDetection + "}}"); break;
            case 26217: motionDetection = num(json, "detection", motionDetection); c.reply(26218, OK); break;
            case 800: videoQuality = num(json, "quality", videoQuality); c.reply(801, OK); break;
            case 26224: {
                List<String> files = new ArrayList<>(recordFiles);
                int from = files.indexOf(str(json, "file_name_before")) + 1; // 0 when "" or unknown
                int to = Math.min(files.size(), from + Math.max(0, num(json, "file_count", 10)));
                StringBuilder names = new StringBuilder();
                for (int i = from; i < to; i++) names.append(i > from ? "," : "").append(quote(files.get(i)));
                c.reply(26225, "{\"PARAM\":{\"file_count\":" + Math.max(0, to - from) + ",\"record_name\":[" + names + "]}}");
                break;
            }
            case 26231: if (recordFiles.remove(str(json, "delete_video_name"))) c.reply(26232, OK); break;
            case 0x350: speakerChannel = num(json, "channel", -1); break;
            case 0x351: speakerChannel = -1; speakerChannelOpen = false; break;
            case 768: audioStreaming = true; c.startAudio(); break;
            case 769: audioStreaming = false; break;
            case 511: liveStreaming = true; break;
            case 767: liveStreaming = false; break;
            case 26226: playbackName = str(json, "remote_video_name"); break;
            case 26228: playbackName = null; break;
            default: break; // 255 is a hello; nothing to do
        }
    }

    /** The next fake H.264 access unit of a stream; counts it as sent. */
    synchronized byte[] frame(String stream, boolean direct) {
        int n = direct ? directFramesSent++ : framesSent++;
        byte[] name = stream.getBytes(StandardCharsets.US_ASCII);
        return ByteBuffer.allocate(9 + name.length).putInt(1).put((byte) (n % 30 == 0 ? 0x65 : 0x41)).putInt(n).put(name).array();
    }

    private void serve(InetAddress address, int port, final boolean video) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        sockets.add(server);
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket s = server.accept();
                    sockets.add(s);
                    daemon(() -> readFrames(s, video));
                    if (video) daemon(() -> sendVideo(s));
                } catch (IOException e) {
                    return; // closed by stop()
                }
            }
        });
    }

    /** Reads command frames until the client leaves; applies the valid ones. */
    private void readFrames(Socket s, boolean video) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] head = new byte[5];
            while (true) {
                in.readFully(head);
                if ((head[0] & 0xff) != 0xcc || head[1] != 0x5a || head[2] != 0x01) return;
                int len = head[4] & 0xff;
                byte[] f = Arrays.copyOf(head, 5 + len);
                in.readFully(f, 5, len);
                byte check = 0;
                for (int i = 2; i < f.length - 1; i++) check ^= f[i];
                if (len < 2 || check != f[f.length - 1]) continue;
                if (!video && head[3] == 0x52) password = new String(f, 5, len - 1, UTF8);
                else if (video && head[3] == 0x51 && len == 2) videoQuality = f[5];
            }
        } catch (IOException ignored) { // the client left or the camera stopped
        } finally {
            close(s);
        }
    }

    private void sendVideo(Socket s) {
        try {
            OutputStream out = s.getOutputStream();
            while (!s.isClosed()) {
                byte[] f = frame("direct", true);
                out.write(ByteBuffer.allocate(4 + f.length).putInt(f.length).put(f).array());
                out.flush();
                Thread.sleep(AVAPIs.FRAME_MS);
            }
        } catch (IOException | InterruptedException ignored) { // the client left or the camera stopped
        } finally {
            close(s);
        }
    }

    private void close(Closeable c) {
        sockets.remove(c);
        try { c.close(); } catch (IOException ignored) { }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "SimulatedCamera");
        t.setDaemon(true); t.start();
    }

    // ---- the little JSON the app sends and expects ----

    private static Matcher value(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?\\d+)").matcher(json);
        return m.find() ? m : null;
    }

    static int num(String json, String key, int def) {
        Matcher m = value(json, key);
        return m == null || m.group(2) != null ? def : Integer.parseInt(m.group(1));
    }

    static String str(String json, String key) {
        Matcher m = value(json, key);
        if (m == null || m.group(2) == null) return null;
        String s = m.group(2);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' && s.charAt(++i) == 'u') {
                ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                i += 4;
            } else if (ch == '\\') {
                ch = s.charAt(i);
                int k = "ntrbf".indexOf(ch);
                ch = k < 0 ? ch : "\n\t\r\b\f".charAt(k);
            }
            out.append(ch);
        }
        return out.toString();
    }

    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') out.append('\\').append(ch);
            else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
            else out.append(ch);
        }
        return out.append('"').toString();
    }
}
