/*
 * Stand-in for the camera maker's native IOTC/AV SDK (the IOTC session part), used because that SDK is
 * not available. Sessions connect by UID to a SimulatedCamera registered in this process and answer from
 * that simulated camera's state; nothing leaves the process.
 */
package com.tutk.IOTC;

import java.util.*;

public class IOTCAPIs {
    public static final int IOTC_ER_ALREADY_INITIALIZED = -3, IOTC_ER_NOT_INITIALIZED = -12, IOTC_ER_INVALID_SID = -14,
            IOTC_ER_DEVICE_NOT_LISTENING = -24, IOTC_ER_CONNECT_STOPPED = -29;

    /** One IOTC session; bound to a camera by IOTC_Connect_ByUID_Parallel. */
    static final class Session {
        final int sid;
        volatile SimulatedCamera cam;
        volatile boolean remoteClosed;
        boolean interrupted, started; // guarded by IOTCAPIs.class

        Session(int sid) { this.sid = sid; }
    }

    private static final Map<Integer, Session> SESSIONS = new HashMap<>();
    private static boolean initialized;
    private static int nextSid; // never reused, so a stale id from an earlier run finds nothing

    public static synchronized int IOTC_Initialize2(int udpPort) {
        if (initialized) return IOTC_ER_ALREADY_INITIALIZED;
        initialized = true;
        return 0;
    }

    public static int IOTC_DeInitialize() {
        List<Session> all;
        synchronized (IOTCAPIs.class) {
            if (!initialized) return IOTC_ER_NOT_INITIALIZED;
            initialized = false;
            all = new ArrayList<>(SESSIONS.values());
            SESSIONS.clear();
        }
        for (Session s : all) AVAPIs.closeSession(s);
        return 0;
    }

    public static synchronized int IOTC_Get_SessionID() {
        if (!initialized) return IOTC_ER_NOT_INITIALIZED;
        Session s = new Session(nextSid++);
        SESSIONS.put(s.sid, s);
        return s.sid;
    }

    public static synchronized int IOTC_Connect_ByUID_Parallel(String uid, int sid) {
        if (!initialized) return IOTC_ER_NOT_INITIALIZED;
        Session s = SESSIONS.get(sid);
        if (s == null) return IOTC_ER_INVALID_SID;
        if (s.interrupted) return IOTC_ER_CONNECT_STOPPED;
        SimulatedCamera cam = SimulatedCamera.find(uid);
        if (cam == null) return IOTC_ER_DEVICE_NOT_LISTENING;
        s.cam = cam;
        return sid;
    }

    /** Stops a connect that has not yet got its AV client: later connect/start calls on sid fail. */
    public static int IOTC_Connect_Stop_BySID(int sid) { return interrupt(sid); }

    public static void IOTC_Session_Close(int sid) {
        Session s;
        synchronized (IOTCAPIs.class) { s = SESSIONS.remove(sid); }
        if (s != null) AVAPIs.closeSession(s);
    }

    public static int IOTC_Session_Get_Free_Channel(int sid) {
        Session s = session(sid);
        return s == null ? IOTC_ER_INVALID_SID : AVAPIs.freeChannel(s);
    }

    public static void IOTC_Session_Channel_OFF(int sid, int channel) {
        Session s = session(sid);
        if (s != null) AVAPIs.channelOff(s, channel);
    }

    static synchronized Session session(int sid) { return SESSIONS.get(sid); }

    static synchronized int interrupt(int sid) {
        Session s = SESSIONS.get(sid);
        if (s == null) return IOTC_ER_INVALID_SID;
        if (!s.started) s.interrupted = true;
        return 0;
    }

    /** The camera went away: every session bound to it is closed by the remote side. */
    static synchronized void dropCamera(SimulatedCamera cam) {
        for (Session s : SESSIONS.values()) if (s.cam == cam) s.remoteClosed = true;
    }
}
