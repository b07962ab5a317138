/*
 * Keeps a direct TCP video link and buffers its frames. connectInternal replaces any earlier
 * socket, marks the status -11, and starts an io task. That task connects within 2 s, sets the
 * status to 0, optionally sends the default quality, then reads length-prefixed frames into a
 * 30-slot queue until the socket is replaced or closed. read() polls that queue without blocking.
 * Each connection's task compares the shared socket field with its own socket, so a stale task
 * neither changes the status nor queues frames after a reconnect or disconnect. switchVideoQuality
 * writes a command frame on the same socket.
 */
package com.velnorel.tutkdevices;

import android.util.Log;

import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.base.VideoCommunicator;
import com.velnorel.deviceshub.interfaces.Cancelable;
import com.velnorel.deviceshub.interfaces.NothingCancel;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * The direct video link to the camera's tcpIP:directConnectionVideoPort. The camera sends each frame
 * as [4-byte big-endian length][payload]; a background task receives them, read() hands them out.
 */
public class AnykaVideoCommunicator extends VideoCommunicator {
    private static final String TAG = "AnykaVideoCommunicator";
    private static final int CONNECT_TIMEOUT_MS = 2000;
    /**
     * Upper bound for one frame in bytes: a larger announced length ends the link, and it also
     * sizes the caller's read buffer through maxFrameSize.
     */
    private static final int MAX_FRAME_SIZE = 307200;
    final TUTKDevices tutkDevices;
    /**
     * Frames received and not read yet; the oldest is dropped when the reader falls behind.
     */
    private final BlockingQueue<byte[]> frames = new ArrayBlockingQueue<>(30);
    /**
     * The current connection; replacing or nulling it is also what stops the previous receive
     * task.
     */
    private volatile Socket socket;
    /**
     * -11 connecting, 0 connected, -1 not connected (never, failed, closed by either side).
     */
    private volatile int connectStatus = -1;

    protected AnykaVideoCommunicator(TUTKDevices tutkDevices) {
        super(tutkDevices);
        this.tutkDevices = tutkDevices;
    }

    /**
     * Sends the quality on the link and reports 0 on the main thread, or -1 at once when the link is
     * not up (a failed send reports -1 too).
     */
    public Cancelable switchVideoQuality(final int quality, final CMDCommunicator.OnExecuteCMDResult onExecuteCMDResult) {
        // Read once so the check and the send use the same socket.
        final Socket s = socket;
        if (connectStatus != 0 || s == null) {
            // This early result is delivered on the caller's thread, unlike the main-thread result
            // below.
            if (onExecuteCMDResult != null) onExecuteCMDResult.onResult(-1, "not connected");
            return new NothingCancel();
        }
        Disposable disposable = Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) {
                // The send runs on an io thread; its outcome is turned into 0 or -1 and delivered
                // on the main thread.
                emitter.onNext(sendQuality(s, quality) ? 0 : -1);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer code) {
                if (onExecuteCMDResult != null) onExecuteCMDResult.onResult(code, code == 0 ? "sent" : "send failed");
            }
        });
        return new Disposable2Cancelable(disposable);
    }

    private boolean sendQuality(Socket s, int quality) {
        // The trailing 0 is the check slot at index 6, which fillCheckSum fills in.
        byte[] cmd = {(byte) 0xcc, 0x5a, 0x01, 0x51, 0x02, (byte) quality, 0};
        ((TUTKCMDCommunicator) tutkDevices.getCMDCommunicator()).fillCheckSum(cmd, 2, cmd.length - 2, cmd.length - 1);
        try {
            // Synchronized on the socket so this and the quality send at connect cannot interleave
            // their writes.
            synchronized (s) {
                OutputStream out = s.getOutputStream();
                out.write(cmd);
                out.flush();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "switchVideoQuality failed", e);
            return false;
        }
    }

    @Override
    public int read(ByteBuffer byteBuffer, int length) {
        byte[] frame = frames.poll();
        // Empty queue: -1 when not connected, otherwise -11 (still connecting, or no frame has
        // arrived yet).
        if (frame == null) return connectStatus == -1 ? -1 : -11;
        // A frame longer than length is cut to length bytes.
        int size = Math.min(frame.length, length);
        ((Buffer) byteBuffer).clear();
        byteBuffer.put(frame, 0, size);
        return size;
    }

    @Override
    public int maxFrameSize() {
        return MAX_FRAME_SIZE;
    }

    @Override
    public int seek(long offset, int whence) {
        // Seeking has no meaning on a live link; it always reports 0.
        return 0;
    }

    @Override
    public boolean isConnected() {
        return connectStatus == 0;
    }

    /**
     * Connects in the background (connect returns at once, read gives -11 meanwhile), asks for the
     * default quality, then receives frames until the link closes.
     */
    @Override
    public int connectInternal() {
        // Closing the old socket first makes its task see socket != s and stop.
        disconnectInternal();
        final Socket s = new Socket();
        socket = s;
        // -11 makes read report "not ready" instead of -1 while the connect is still pending.
        connectStatus = -11;
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) {
                try {
                    s.connect(new InetSocketAddress(tutkDevices.getTcpIP(), tutkDevices.getDirectConnectionVideoPort()), CONNECT_TIMEOUT_MS);
                    connectStatus = 0;
                    // Quality 0 or less skips the request; a failed send is only logged and the
                    // link carries on.
                    if (videoDefaultQuality > 0) sendQuality(s, videoDefaultQuality);
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    while (socket == s) {
                        int length = in.readInt();
                        // A negative or oversized length throws, which ends this link.
                        if (length < 0 || length > MAX_FRAME_SIZE) throw new IOException("bad frame length " + length);
                        // When the 30-slot queue is full, the oldest frames are dropped until this
                        // one fits, so a 31st unread frame pushes out the first.
                        byte[] frame = new byte[length];
                        in.readFully(frame);
                        while (socket == s && !frames.offer(frame)) frames.poll();
                    }
                } catch (IOException e) {
                    // Closing the socket from disconnect or reconnect also ends up here.
                    Log.d(TAG, "direct video link closed: " + e);
                } finally {
                    // Only the current connection may mark the link down; a replaced task leaves
                    // the new status alone.
                    if (socket == s) connectStatus = -1;
                    close(s);
                }
            }
        }).subscribeOn(Schedulers.io()).subscribe();
        // Always returns 0 at once; the real outcome shows later through isConnected and read.
        return 0;
    }

    @Override
    public int disconnectInternal() {
        Socket s = socket;
        socket = null;
        connectStatus = -1;
        // Discards frames from the old link so read never returns them.
        frames.clear();
        if (s != null) close(s);
        return 0;
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            Log.e(TAG, "close failed", e);
        }
    }
}
