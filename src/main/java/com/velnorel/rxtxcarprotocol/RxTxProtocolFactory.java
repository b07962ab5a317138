package com.velnorel.rxtxcarprotocol;

import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.rxtxcarprotocol.base.RxTxProtocol;

/**
 * Makes the car protocol named by the caller, sending over the given communicator.
 */
public class RxTxProtocolFactory {

    public static RxTxProtocol createByName(String name, RxTxCommunicator rxTxCommunicator) {
        return new RxTxProtocol(rxTxCommunicator);
    }
}
