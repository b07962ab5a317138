/*
 * Runs one UDP discovery session at a time. A socket bound to port 8888 sends the text UID every
 * third second, and on another io thread it reads replies, passing each 20-character payload to
 * the listener on the main thread. Two static Disposables hold the session, and startReceive
 * disposes any earlier session before opening its socket.
 */
package com.velnorel.gxipc.devices_activity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.TimeUnit;

public class DevicesUIDReceiver {

    /**
     * The destination defaults to the limited broadcast address and can be replaced through the
     * gxipc.discovery.host system property.
     */
    private static final String routerAdvertisementsHost = System.getProperty("gxipc.discovery.host", "255.255.255.255");
    /**
     * The sending socket is bound to this port, so replies addressed to the sender's port arrive
     * on it.
     */
    private static final int receivePort = 8888;
    private static final String routerAdvertisementsOrder = "UID";

    public interface ReceiverListener{
        void onReceive(String receive);
        void onStartFail(String failInfo);
    }


    private static volatile Disposable routerAdvertisementsSender;
    private static volatile Disposable uidReceiver;

    public static synchronized void startReceive(final int timeOutSecond, final ReceiverListener receiverListener){
        // A null listener returns before anything is disposed, which leaves any running session
        // untouched.
        if(receiverListener == null) return;
        if(routerAdvertisementsSender != null){
            routerAdvertisementsSender.dispose();
        }
        if(uidReceiver != null){
            uidReceiver.dispose();
        }

        final DatagramSocket receiveSocket;
        try {
            // The socket is created unbound so that SO_REUSEADDR can be set before bind. This lets
            // it bind while the previous session's socket may still be closing.
            receiveSocket = new DatagramSocket(null);
            receiveSocket.setReuseAddress(true);
            receiveSocket.bind(new InetSocketAddress(receivePort));
        } catch (SocketException e) {
            e.printStackTrace();
            receiverListener.onStartFail("socket 初始化失败");
            return;
        }


        routerAdvertisementsSender = Observable.interval(1, TimeUnit.SECONDS).observeOn(Schedulers.io()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                // Tick n arrives n+1 seconds after the start. With a 10-second timeout, packets go
                // out at ticks 0, 3, 6 and 9, and tick 11 stops the session. A timeout of 0 or
                // less never stops it from here.
                if((timeOutSecond > 0) && (aLong > timeOutSecond)){
                    DevicesUIDReceiver.stop();
                }else{
                    if(0 == aLong % 3){
                        DatagramPacket sendPacket = new DatagramPacket(routerAdvertisementsOrder.getBytes(), 0, routerAdvertisementsOrder.length(), InetAddress.getByName(routerAdvertisementsHost), receivePort);
                        try {
                            receiveSocket.send(sendPacket);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        uidReceiver = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                while (!emitter.isDisposed()){
                    byte[] buf = new byte[128];
                    DatagramPacket recv = new DatagramPacket(buf, buf.length);
                    try {
                        // receive blocks. Disposing closes the socket, which makes receive throw,
                        // and the zero length together with the isDisposed check ends the loop.
                        receiveSocket.receive(recv);
                    } catch (IOException e) {
                        recv.setLength(0);
                    }
                    if(recv.getLength() > 0){
                        // Payloads longer than the 128-byte buffer are cut off, and bytes are
                        // decoded with the platform default charset.
                        emitter.onNext(new String(recv.getData(), 0, recv.getLength()));
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).doOnDispose(new Action() {
            @Override
            public void run() throws Exception {
                receiveSocket.close();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                // Any payload that is not exactly 20 characters long is dropped, including the
                // 3-character UID request if it is received back.
                if(s != null && s.length() == 20){
                    receiverListener.onReceive(s);
                }
            }
        });

    }

    /**
     * Both fields are null after the first call, so a second call does nothing. This also runs on
     * the timer's io thread, where synchronized keeps it from interleaving with startReceive.
     */
    public static synchronized void stop(){
        if(routerAdvertisementsSender != null){
            routerAdvertisementsSender.dispose();
        }
        routerAdvertisementsSender = null;
        if(uidReceiver != null){
            uidReceiver.dispose();
        }
        uidReceiver = null;
    }

}
