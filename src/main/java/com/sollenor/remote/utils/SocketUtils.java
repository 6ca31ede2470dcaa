package com.sollenor.remote.utils;

import java.io.IOException;
import java.net.Socket;

public class SocketUtils {

    /**
     * Connects to the scrcpy server on this device's loopback port; null when it can't connect.
     */
    public static Socket connect(int port) {
        try {
            return new Socket("127.0.0.1", port);
        } catch (IOException e) {
            Logger.d("connect " + port + " failed: " + e);
            return null;
        }
    }
}
