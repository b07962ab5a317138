package com.velnorel.rxtxcarprotocol;

import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.rxtxcarprotocol.base.RxTxProtocol;

/**
 * Makes the car protocol named by the caller, sending over the given communicator.
 */
public class RxTxProtocolFactory {

    /**
     * "IPCCarProtocol" is the only protocol; any other name gives null.
     */
    public static RxTxProtocol createByName(String name, RxTxCommunicator rxTxCommunicator) {
        if ("IPCCarProtocol".equals(name)) {
            return new IPCCarProtocol(rxTxCommunicator);
        }
        return null;
    }
}
