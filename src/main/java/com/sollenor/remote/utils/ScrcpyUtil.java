/*
 * Serializes control messages into fixed-size big-endian byte arrays. These are a 28-byte touch
 * message, 14-byte key down and up messages, and a 5-byte message carrying a mode value.
 * getTouchEvent only returns bytes for the caller to send. The key and mode methods write to the
 * given OutputStream and flush, printing and swallowing any IOException, so callers never learn a
 * write failed. Each press helper starts a new thread that sends a down and then an up for one key
 * code. The order between separate press calls is therefore not guaranteed.
 */
package com.sollenor.remote.utils;

import android.os.Build;
import android.view.KeyEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ScrcpyUtil {

    public static byte[] getTouchEvent(int x, int y, int pointerId, int action, int width, int height, short pressure, int buttons) {

        // Layout: type 1 + action 1 + pointer id 8 + x 4 + y 4 + width 2 + height 2 + pressure 2 +
        // buttons 4 = 28 bytes.
        ByteBuffer result = ByteBuffer.allocate(28);
        ((Buffer) result).clear();
        result.put((byte) 2);
        result.put((byte) action);
        // The int pointerId is widened to fill an 8-byte field.
        result.putLong(pointerId);
        result.putInt(x);
        result.putInt(y);
        // Width and height are cast to short, so values above 32767 wrap to negatives.
        result.putShort((short) width);
        result.putShort((short) height);
        result.putShort(pressure);
        // Buttons are sent only on API 23 and above; older devices always send 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result.putInt(buttons);
        } else {
            result.putInt(0);
        }

        ((Buffer) result).flip();

        byte[] bytes = new byte[28];
        result.get(bytes);

        return bytes;
    }

    public static void actionDown(OutputStream outputStream, int keyCode) {
        ByteBuffer result = ByteBuffer.allocate(14);

        ((Buffer) result).clear();

        // Layout: type byte 0, action byte (0 here, 1 in actionUp), key code int, then two ints
        // written as zero, for 14 bytes in all.
        result.put((byte) 0);
        result.put((byte) 0);
        result.putInt(keyCode);
        result.putInt(0);
        result.putInt(0);

        ((Buffer) result).flip();

        byte[] bytes = new byte[14];
        result.get(bytes);

        try {
            outputStream.write(bytes);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static void actionUp(OutputStream outputStream, int keyCode) {
        ByteBuffer result = ByteBuffer.allocate(14);

        ((Buffer) result).clear();

        result.put((byte) 0);
        result.put((byte) 1);
        result.putInt(keyCode);
        result.putInt(0);
        result.putInt(0);

        ((Buffer) result).flip();

        byte[] bytes = new byte[14];
        result.get(bytes);

        try {
            outputStream.write(bytes);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public static void changeScreenStat(OutputStream outputStream, int mode) {
        ByteBuffer result = ByteBuffer.allocate(5);

        ((Buffer) result).clear();

        // One type byte followed by the mode int, for 5 bytes.
        result.put((byte) 0x0A);

        result.putInt(mode);

        ((Buffer) result).flip();

        byte[] bytes = new byte[5];
        result.get(bytes);

        try {
            outputStream.write(bytes);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void pressBack(final OutputStream outputStream) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Down and up are sent in order on this background thread, keeping the blocking
                // stream writes off the caller's thread.
                actionDown(outputStream, KeyEvent.KEYCODE_BACK);
                actionUp(outputStream, KeyEvent.KEYCODE_BACK);
            }
        }).start();
    }

    public static void pressSwitch(final OutputStream outputStream) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                actionDown(outputStream, KeyEvent.KEYCODE_APP_SWITCH);
                actionUp(outputStream, KeyEvent.KEYCODE_APP_SWITCH);
            }
        }).start();
    }

    public static void pressHome(final OutputStream outputStream) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                actionDown(outputStream, KeyEvent.KEYCODE_HOME);
                actionUp(outputStream, KeyEvent.KEYCODE_HOME);
            }
        }).start();
    }


}
