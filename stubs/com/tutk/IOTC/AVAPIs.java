/*
 * Stand-in for the camera maker's native IOTC/AV SDK (the AV part), used because that SDK is not
 * available. Every call answers from a SimulatedCamera's state: IO-control requests change it and queue
 * its replies, frames and audio are made while its streams are on, speaker audio is kept by it.
 */
package com.tutk.IOTC;

import java.nio.ByteBuffer;
import java.util.*;

/**
 * Keeps every open AV index in the static CHANS map, guarded by the class lock, and each Chan's
 * own monitor guards its reply queue, counters and closed flag. Errors come from the Chan and its
 * IOTC session rather than from any transport. Video and audio are produced lazily: a frame is
 * made only when asked for, at most one per FRAME_MS, and ready audio frames are counted from
 * elapsed time, capped at AUDIO_CAP. Closing an index removes it from the map first, then marks it
 * closed and notifies waiters, so a blocked avRecvIOCtrl returns AV_ER_INVALID_SID; closing a
 * client also turns the camera's streams off.
 */
public class AVAPIs {
    public static final int AV_ER_WRONG_VIACCOUNT_OR_PASSWORD = -20009, AV_ER_INVALID_SID = -20010,
            AV_ER_TIMEOUT = -20011, AV_ER_DATA_NOREADY = -20012, AV_ER_INCOMPLETE_FRAME = -20013,
            AV_ER_LOSE_PACKET = -20014, AV_ER_SESSION_CLOSE_BY_REMOTE = -20015,
            AV_ER_REMOTE_TIMEOUT_DISCONNECT = -20016, AV_ER_CLIENT_EXIT = -20018, AV_ER_NOT_INITIALIZED = -20019,
            AV_ER_SENDIOCTRL_EXIT = -20021;

    static final int FRAME_MS = 66, AUDIO_MS = 20, AUDIO_CAP = 10, BATTERY_MS = 1000;

    /** One AV index: a client (IO-control, video, audio in) or a speaker server (audio out). */
    static final class Chan {
        final int index, channel;
        final boolean server;
        final IOTCAPIs.Session session;
        // guarded by this
        boolean closed;
        int exitGen, audioReady, audioNext;
        long nextBattery = now(), lastFrame = now() - FRAME_MS, audioTick = now();
        final ArrayDeque<Object[]> replies = new ArrayDeque<>();

        Chan(int index, IOTCAPIs.Session session, boolean server, int channel) {
            this.index = index; this.session = session; this.server = server; this.channel = channel;
        }

        synchronized int error() {
            if (closed) return AV_ER_INVALID_SID;
            return session.remoteClosed ? AV_ER_SESSION_CLOSE_BY_REMOTE : 0;
        }

        synchronized void reply(int type, String json) {
            replies.add(new Object[]{type, json.getBytes(SimulatedCamera.UTF8)});
            notifyAll();
        }

        synchronized void startAudio() {
            audioTick = now(); audioReady = 0;
        }

        /** Audio frames made since the last look, 1 per AUDIO_MS while the camera's audio is on. */
        private void refillAudio() {
            long now = now();
            boolean on = session.cam.audioStreaming;
            long made = on ? (now - audioTick) / AUDIO_MS : 0;
            audioReady = on ? (int) Math.min(AUDIO_CAP, audioReady + made) : 0;
            audioTick = on ? audioTick + made * AUDIO_MS : now;
        }
    }

    private static final Map<Integer, Chan> CHANS = new HashMap<>();
    private static boolean initialized;
    private static int nextIndex; // never reused, so a stale index from an earlier run finds nothing

    static long now() { return System.nanoTime() / 1000000L; }

    public static synchronized int avInitialize(int maxChannels) { initialized = true; return maxChannels; }

    public static int avDeInitialize() {
        List<Chan> all;
        synchronized (AVAPIs.class) {
            initialized = false;
            all = new ArrayList<>(CHANS.values());
        }
        for (Chan c : all) close(c);
        return 0;
    }

    public static int avClientStart2(int sid, String account, String password, int timeoutSec,
                                     int[] servType, int resend, int[] resendOut) {
        if (!isInitialized()) return AV_ER_NOT_INITIALIZED;
        IOTCAPIs.Session s = IOTCAPIs.session(sid);
        if (s == null || s.cam == null) return AV_ER_INVALID_SID;
        synchronized (IOTCAPIs.class) {
            if (s.interrupted) return AV_ER_CLIENT_EXIT;
            if (s.remoteClosed) return AV_ER_SESSION_CLOSE_BY_REMOTE;
            if (!"admin".equals(account) || !Objects.equals(password, s.cam.password))
                return AV_ER_WRONG_VIACCOUNT_OR_PASSWORD;
            s.started = true;
        }
        return open(s, false, 0);
    }

    /** Interrupts a client start still pending on sid (it then fails with AV_ER_CLIENT_EXIT). */
    public static void avClientExit(int sid, int channel) { IOTCAPIs.interrupt(sid); }

    public static void avClientStop(int avIndex) { close(chan(avIndex)); }

    public static void avClientCleanBuf(int avIndex) {
        Chan c = chan(avIndex);
        if (c == null) return;
        synchronized (c) { c.replies.clear(); c.audioReady = 0; }
    }

    public static void avClientCleanVideoBuf(int avIndex) { } // frames are made when asked for: none queued

    public static int avSendIOCtrl(int avIndex, int ioType, byte[] data, int len) {
        Chan c = chan(avIndex);
        int err = c == null || c.server ? AV_ER_INVALID_SID : c.error();
        if (err < 0) return err;
        byte[] payload = new byte[Math.max(0, len)];
        if (data != null) System.arraycopy(data, 0, payload, 0, Math.min(len, data.length));
        c.session.cam.onIOCtrl(c, ioType, payload);
        return 0;
    }

    /** Wakes whoever is blocked in avRecvIOCtrl on that index (they get AV_ER_SENDIOCTRL_EXIT). */
    public static int avSendIOCtrlExit(int avIndex) {
        Chan c = chan(avIndex);
        if (c == null) return AV_ER_INVALID_SID;
        synchronized (c) { c.exitGen++; c.notifyAll(); }
        return 0;
    }

    /** The next reply or battery message, waiting up to timeoutMs; its length, type in ioType[0]. */
    public static int avRecvIOCtrl(int avIndex, int[] ioType, byte[] buf, int maxLen, int timeoutMs) {
        Chan c = chan(avIndex);
        if (c == null || c.server) return AV_ER_INVALID_SID;
        long deadline = now() + timeoutMs;
        synchronized (c) {
            int gen = c.exitGen;
            while (true) {
                int err = c.error();
                if (err < 0) return err;
                if (gen != c.exitGen) return AV_ER_SENDIOCTRL_EXIT;
                long now = now();
                Object[] msg = c.replies.poll();
                if (msg == null && now >= c.nextBattery) {
                    c.nextBattery = now + BATTERY_MS;
                    msg = new Object[]{28672, c.session.cam.batteryJson().getBytes(SimulatedCamera.UTF8)};
                }
                if (msg != null) {
                    byte[] data = (byte[]) msg[1];
                    int n = Math.min(data.length, Math.min(maxLen, buf.length));
                    System.arraycopy(data, 0, buf, 0, n);
                    ioType[0] = (Integer) msg[0];
                    return n;
                }
                if (now >= deadline) return AV_ER_TIMEOUT;
                try {
                    c.wait(Math.max(1, Math.min(deadline, c.nextBattery) - now));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return AV_ER_TIMEOUT;
                }
            }
        }
    }

    /** A fake H.264 access unit at most every FRAME_MS while live or playback is on. */
    public static int avRecvFrameData2(int avIndex, byte[] buf, int bufSize, int[] actualFrameSize,
                                       int[] expectFrameSize, byte[] frameInfo, int frameInfoSize,
                                       int[] outFrameInfoSize, int[] frameNumber) {
        Chan c = chan(avIndex);
        int err = c == null || c.server ? AV_ER_INVALID_SID : c.error();
        if (err < 0) return err;
        SimulatedCamera cam = c.session.cam;
        String playback = cam.playbackName;
        String stream = playback != null ? "playback " + playback : cam.liveStreaming ? "live" : null;
        if (stream == null) return AV_ER_DATA_NOREADY;
        synchronized (c) {
            long now = now();
            if (now - c.lastFrame < FRAME_MS) return AV_ER_DATA_NOREADY;
            c.lastFrame = now;
        }
        byte[] frame = cam.frame(stream, false);
        int n = Math.min(frame.length, Math.min(bufSize, buf.length));
        System.arraycopy(frame, 0, buf, 0, n);
        actualFrameSize[0] = n;
        expectFrameSize[0] = frame.length;
        frameNumber[0] = ByteBuffer.wrap(frame, 5, 4).getInt();
        outFrameInfoSize[0] = fillInfo(frameInfo, frameInfoSize, 78, frame[4] == 0x65 ? 1 : 0);
        return n;
    }

    public static int avCheckAudioBuf(int avIndex) {
        Chan c = chan(avIndex);
        int err = c == null || c.server ? AV_ER_INVALID_SID : c.error();
        if (err < 0) return err;
        synchronized (c) { c.refillAudio(); return c.audioReady; }
    }

    /** The next of the camera's audioFrames (cycling), if one is ready. */
    public static int avRecvAudioData(int avIndex, byte[] buf, int bufSize, byte[] frameInfo,
                                      int frameInfoSize, int[] frameNumber) {
        Chan c = chan(avIndex);
        int err = c == null || c.server ? AV_ER_INVALID_SID : c.error();
        if (err < 0) return err;
        List<byte[]> frames = c.session.cam.audioFrames;
        byte[] frame;
        synchronized (c) {
            c.refillAudio();
            if (c.audioReady == 0 || frames.isEmpty()) return AV_ER_DATA_NOREADY;
            c.audioReady--;
            frame = frames.get(c.audioNext++ % frames.size());
            frameNumber[0] = c.audioNext;
        }
        int n = Math.min(frame.length, Math.min(bufSize, buf.length));
        System.arraycopy(frame, 0, buf, 0, n);
        fillInfo(frameInfo, frameInfoSize, 138, 0); // G.711 A-law
        return n;
    }

    /** Accepts the camera on channel once it was asked to open its speaker there (0x350). */
    public static int avServStart2(int sid, String account, String password, int timeoutSec,
                                   int servType, int channel) {
        if (!isInitialized()) return AV_ER_NOT_INITIALIZED;
        IOTCAPIs.Session s = IOTCAPIs.session(sid);
        if (s == null || s.cam == null) return AV_ER_INVALID_SID;
        if (s.remoteClosed) return AV_ER_SESSION_CLOSE_BY_REMOTE;
        SimulatedCamera cam = s.cam;
        if (channel < 1 || cam.speakerChannel != channel) return AV_ER_TIMEOUT; // the camera never comes
        if (!"admin".equals(account) || !Objects.equals(password, cam.password))
            return AV_ER_WRONG_VIACCOUNT_OR_PASSWORD;
        int index = open(s, true, channel);
        cam.speakerChannelOpen = true;
        return index;
    }

    public static int avSendAudioData(int avIndex, byte[] data, int len, byte[] frameInfo, int frameInfoSize) {
        Chan c = chan(avIndex);
        int err = c == null || !c.server ? AV_ER_INVALID_SID : c.error();
        if (err < 0) return err;
        SimulatedCamera cam = c.session.cam;
        if (!cam.speakerChannelOpen || cam.speakerChannel != c.channel) return AV_ER_SESSION_CLOSE_BY_REMOTE;
        cam.speakerReceived.write(data, 0, len);
        return 0;
    }

    public static void avServStop(int avIndex) {
        Chan c = chan(avIndex);
        if (c != null && c.server) close(c);
    }

    // ---- used by IOTCAPIs and SimulatedCamera ----

    private static synchronized boolean isInitialized() { return initialized; }

    private static synchronized Chan chan(int avIndex) { return CHANS.get(avIndex); }

    private static synchronized int open(IOTCAPIs.Session s, boolean server, int channel) {
        Chan c = new Chan(nextIndex++, s, server, channel);
        CHANS.put(c.index, c);
        return c.index;
    }

    private static synchronized List<Chan> chans(IOTCAPIs.Session s, SimulatedCamera cam) {
        List<Chan> list = new ArrayList<>();
        for (Chan c : CHANS.values()) {
            if (c.session == s || (cam != null && c.session.cam == cam)) list.add(c);
        }
        return list;
    }

    private static void close(Chan c) {
        if (c == null) return;
        synchronized (AVAPIs.class) { CHANS.remove(c.index); }
        synchronized (c) { c.closed = true; c.notifyAll(); }
        SimulatedCamera cam = c.session.cam;
        if (c.server) cam.speakerChannelOpen = false;
        else cam.streamsOff();
    }

    static void closeSession(IOTCAPIs.Session s) { for (Chan c : chans(s, null)) close(c); }

    /** Lowest channel >= 1 that no speaker server of the session holds. */
    static synchronized int freeChannel(IOTCAPIs.Session s) {
        for (int ch = 1; ; ch++) {
            boolean used = false;
            for (Chan c : CHANS.values()) used |= c.server && c.session == s && c.channel == ch;
            if (!used) return ch;
        }
    }

    static void channelOff(IOTCAPIs.Session s, int channel) {
        for (Chan c : chans(s, null)) if (c.server && c.channel == channel) close(c);
    }

    /** Wakes every waiter on the camera's indices, so they see its link dropped. */
    static void wake(SimulatedCamera cam) {
        for (Chan c : chans(null, cam)) synchronized (c) { c.notifyAll(); }
    }

    static int clientCount(SimulatedCamera cam) {
        int n = 0;
        for (Chan c : chans(null, cam)) if (!c.server && c.error() == 0) n++;
        return n;
    }

    private static int fillInfo(byte[] info, int size, int codec, int flags) {
        int n = info == null ? 0 : Math.min(16, Math.min(size, info.length));
        if (n >= 3) { info[0] = (byte) codec; info[1] = (byte) (codec >> 8); info[2] = (byte) flags; }
        return n;
    }
}
