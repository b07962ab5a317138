/*
 * A stand-in for the camera's LAN discovery answer, used because no camera is on the network: it
 * answers the app's "UID" probes the way a camera does.
 */
package com.tutk.IOTC;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Listens on UDP {@code host:8888} (SO_REUSEADDR, so it sits beside the app's wildcard-bound socket)
 * and answers each "UID" datagram with one datagram per given UID, sent to the probe's sender.
 * {@link #close} stops it.
 */
public class SimulatedDiscovery implements Closeable {
    private final DatagramSocket socket;

    public SimulatedDiscovery(String host, final String... uids) throws IOException {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(host, 8888));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[128];
                try {
                    while (true) {
                        DatagramPacket probe = new DatagramPacket(buf, buf.length);
                        socket.receive(probe);
                        if (!"UID".equals(new String(buf, 0, probe.getLength(), StandardCharsets.US_ASCII))) continue;
                        for (String uid : uids) {
                            byte[] answer = uid.getBytes(StandardCharsets.US_ASCII);
                            socket.send(new DatagramPacket(answer, answer.length, probe.getSocketAddress()));
                        }
                    }
                } catch (IOException closed) {
                    // close() ends the loop.
                }
            }
        }, "SimulatedDiscovery");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        socket.close();
    }
}
