/*
 * Plays an H.264 screen stream received over a socket in a SurfaceView inside an overlay window,
 * and sends this view's touches back over a second socket. connectServer opens the video and
 * control sockets, reads the handshake that gives the remote screen size, and updateSize turns
 * that size into a view size for the handler. The surface callback builds one shared MediaCodec on
 * the first surface and starts a VideoDecodeThread on the shared stream is. surfaceDestroyed
 * interrupts that thread, and the next surfaceCreated waits for it to end before starting another.
 * onTouchEvent copies each event onto a single-thread executor, which scales coordinates from view
 * to remote size and writes 28-byte control packets.
 */
package com.sollenor.remote;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.sollenor.remote.utils.MediaUtil;
import com.sollenor.remote.utils.SocketUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 反向显示的视频播放窗口
 * 基于MediaCodec
 */
public class UnconSurfaceView extends SurfaceView {
    final static String TAG = "Nightmare";
    /**
     * Bit rate, key-frame interval and repeat delay are passed only to MediaUtil.createMediaFormat
     * when getCodec builds the decoder.
     */
    private static final int BIT_RATE = 8000000;
    // 10 seconds between I-frames
    private static final int IFRAME_INTERVAL = 10;
    private static final int REPEAT_FRAME_DELAY_US = 100_000; // repeat after 100ms
    // The float window's flags, set when the view is made and again on each press.
    static final int WINDOW_FLAGS = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER;

    /**
     * The constructor sets both mView and surfaceView to this view; surfaceView is what each
     * decode thread is given.
     */
    SurfaceView mView;
    UnconSurfaceView surfaceView;
    int port;
    /**
     * The decode thread for the current surface, set by the launcher in surfaceCreated and cleared
     * in surfaceDestroyed.
     */
    VideoDecodeThread thread;
    // The decode thread that the last surfaceDestroyed interrupted; it may still be inside a packet.
    VideoDecodeThread stoppedThread;
    AdbMessageHandler handler;
    MediaCodec mCodec;
    /**
     * The input stream of videoSocket; connectServer reads the handshake from it before any frame
     * packets.
     */
    InputStream is;
    WindowManager windowManager;
    ViewGroup window;
    Surface surface;
    Socket controllerSocket;
    Socket videoSocket;
    /**
     * The remote screen size read from the handshake; touch coordinates are scaled into this
     * space.
     */
    int targetWidth;
    int targetHeight;
    /**
     * The size of this view on the local screen, set by updateSize; it is the divisor when touches
     * are scaled.
     */
    int viewWidth;
    int viewHeight;
    /**
     * The real size and density of the local display, read once in the constructor; width and
     * height size the decoder format.
     */
    int currentDeviceWidth;
    int currentDeviceHeight;
    double currentDeviceDensity;
    WindowManager.LayoutParams layoutParams;
    boolean started = false;
    boolean rightSuspend = false;
    /**
     * Touch packets are written from this pool so that socket writes stay off the UI thread. A
     * single worker keeps them in event order, and the queue is unbounded, so no event is ever
     * rejected.
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * Maps pointer id to whether a down has been sent for it. Only the single executor worker
     * touches it, so it needs no locking.
     */
    HashMap<Integer, Boolean> store = new HashMap<>();

    /**
     * On a back or settings key-down the handler leaves full screen if it reports being in it;
     * every key event then goes to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_SETTINGS) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                Log.e(TAG, "down");
                if (handler.isFullScreen) {
                    handler.disableFullscreen();
                }
            }
        }
        Log.e(TAG, "down");

        return super.dispatchKeyEvent(event);
    }

    /**
     * Registers the surface callback first so that surfaceCreated reaches it. It then prepares
     * zero-size overlay params at the origin, which updateSize later resizes through the handler.
     */
    public UnconSurfaceView(Context context, int port, ViewGroup window) {
        super(context);
        this.getHolder().addCallback(callback);
        Log.d(TAG, "VideoPlayView 构造");
        this.mView = this;
        this.surfaceView = this;
        this.port = port;
        this.window = window;
        this.windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        final Display defaultDisplay = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics gives the full display size, including areas used by system bars.
        defaultDisplay.getRealMetrics(displayMetrics);
        currentDeviceWidth = displayMetrics.widthPixels;
        currentDeviceHeight = displayMetrics.heightPixels;
        currentDeviceDensity = displayMetrics.density;

        layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.width = 0;
        layoutParams.height = 0;
        layoutParams.x = 0;
        layoutParams.y = 0;
        // Overlays need TYPE_APPLICATION_OVERLAY from Android O on; earlier releases use the
        // system alert type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        layoutParams.flags = WINDOW_FLAGS;
    }

    private SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(final SurfaceHolder surfaceHolder) {
            Log.e(TAG, "surfaceCreated surfaceHolder:" + surfaceHolder + "getSurface:" + surfaceHolder.getSurface());
            // Only the first surface is kept here; later surfaces reach the codec through
            // setOutputSurface in surfaceChanged.
            if (surface == null) {
                surface = surfaceHolder.getSurface();
                Log.e(TAG, "surface=null 赋值中 hashcode" + surface);
            }
            // The codec is built once and configured against surface, so it must come after the
            // surface is stored above.
            if (mCodec == null) {
                Log.e(TAG, "mCodec=null 赋值中");
                mCodec = getCodec();
            }
            // The decode thread reads from is, which connectServer assigns after the video socket
            // connects. It starts only once the previous decode thread has left the stream.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls every 100 ms; an interrupt is only logged, and the wait goes on.
                    while (surface == null || (stoppedThread != null && stoppedThread.isAlive())) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        surfaceHolder.getSurface().setFrameRate(120, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
                    }
                    // The new thread shares the one codec and stream with any earlier thread, so
                    // the wait above keeps two readers from splitting the packets on is.
                    thread = new VideoDecodeThread(surface, getContext(), is, mCodec, surfaceView);
                    thread.changeSurface(surface);
                    thread.start();
                }
            }).start();
        }

        @Override
        public void surfaceChanged(final SurfaceHolder surfaceHolder, int format, int width, int height) {
            Log.e(TAG, "surfaceChanged surfaceHolder:" + surfaceHolder + "getSurface:" + surfaceHolder.getSurface());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                surfaceHolder.getSurface().setFrameRate(120, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
            }
            // Points decoder output at the holder's current surface without reconfiguring or
            // restarting the codec.
            mCodec.setOutputSurface(surfaceHolder.getSurface());
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            Log.e(TAG, "surfaceDestroyed surfaceHolder:" + surfaceHolder + "getSurface:" + surfaceHolder.getSurface());
            // Both the decode loop and the render loop check this thread's interrupt flag. A read
            // blocked on a socket stream is not woken by the interrupt. The thread is unset if the
            // surface goes before the launcher in surfaceCreated has made it.
            if (thread != null) {
                thread.interrupt();
            }
            stoppedThread = thread;
            thread = null;
        }
    };

    /**
     * Builds the handler on the calling thread, then does all socket work on a new thread so that
     * blocking connects and reads stay off the caller.
     */
    public void connectServer() {
        Log.d(TAG, "connectServer");
        this.handler = new AdbMessageHandler(this, window);
        new Thread(new Runnable() {
            public void run() {
                // Sockets are set only here, so a second call does not open new connections.
                if (videoSocket == null && controllerSocket == null) {
                    // Both connections go to the same port, and the first one becomes the video
                    // channel, so their order must stay.
                    videoSocket = SocketUtils.connect(port);
                    controllerSocket = SocketUtils.connect(port);
                    try {
                        is = videoSocket.getInputStream();
                        // The first byte of the video stream is read and discarded before the
                        // 68-byte header.
                        is.read();
                        byte[] buffer = new byte[68];
                        new DataInputStream(is).readFully(buffer);
                        Log.d(TAG, "buffer" + Arrays.toString(buffer));
                        // The header holds 64 bytes of device name, then width and height as
                        // big-endian shorts (the ByteBuffer default); for example, bytes 04 38 and
                        // 09 60 give 1080 by 2400.
                        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, 68);
                        byte[] device = new byte[64];
                        byteBuffer.get(device);
                        Log.e(TAG, "设备名称:" + new String(device));
                        targetWidth = byteBuffer.getShort();
                        targetHeight = byteBuffer.getShort();
                        Log.e(TAG, "当前设备宽:" + currentDeviceWidth + " 设备高:" + currentDeviceHeight);
                        Log.e(TAG, "设备宽:" + targetWidth + " 设备高:" + targetHeight);
                        // This runs on the connect thread, so the new size reaches the window
                        // through a handler message.
                        updateSize();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    /**
     * Creates, configures and starts an AVC decoder that renders to surface; if creation throws
     * IOException it returns null.
     */
    public MediaCodec getCodec() {
        MediaCodec mCodec = null;
        Display defaultDisplay = windowManager.getDefaultDisplay();
        float refreshRate = defaultDisplay.getRefreshRate();
        Log.e(TAG, "refreshRate:" + refreshRate);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getRealMetrics(displayMetrics);
        Log.e(TAG, "metrics:" + displayMetrics);
        try {
            mCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            // Uses the local real display size and the refresh rate truncated to an int; for
            // example, 59.94 Hz becomes 59.
            MediaFormat mediaFormat = MediaUtil.createMediaFormat(currentDeviceWidth, currentDeviceHeight, (int) refreshRate, BIT_RATE, IFRAME_INTERVAL, REPEAT_FRAME_DELAY_US);
            mCodec.configure(mediaFormat, surface, null, 0);
            mCodec.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mCodec;
    }

    /**
     * The view is half the remote width but at least 400 px, keeping the remote aspect ratio. For
     * example, 1080x2400 gives 540x1200, and 600x1280 gives 400x853.
     */
    public void updateSize() {
        viewWidth = Math.max(targetWidth / 2, 400);
        viewHeight = (int) (((double) targetHeight) * (((double) viewWidth) / targetWidth));
        // arg1 and arg2 carry the width and height; what stays at its default of 0.
        Message message = Message.obtain();
        message.arg1 = viewWidth;
        message.arg2 = viewHeight;
        handler.sendMessage(message);
    }


    @Override
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        // The framework recycles the event after dispatch, so the worker reads a copy, which it
        // recycles itself when done.
        final MotionEvent copy = MotionEvent.obtain(motionEvent);
        // Taking focus on touch lets later key presses reach dispatchKeyEvent.
        setFocusable(true);
        requestFocus();
        setFocusableInTouchMode(true);
        executor.execute(new Runnable() {
            public void run() {
                int pointerCount = copy.getPointerCount();
                // At most 10 pointers are sent per event.
                if (pointerCount > 10) {
                    pointerCount = 10;
                }


                int maskedAction = copy.getActionMasked();
                // pointer down/up are sent as plain down/up
                int action = maskedAction;
                if (maskedAction == MotionEvent.ACTION_POINTER_DOWN) {
                    action = MotionEvent.ACTION_DOWN;
                }
                if (maskedAction == MotionEvent.ACTION_POINTER_UP) {
                    action = MotionEvent.ACTION_UP;
                }

                // Other actions are dropped, and cancel only clears the pointers marked down.
                // Pointer-up is handled separately so that only the lifting pointer is sent.
                if (maskedAction == MotionEvent.ACTION_DOWN ||
                        maskedAction == MotionEvent.ACTION_MOVE ||
                        maskedAction == MotionEvent.ACTION_UP ||
                        maskedAction == MotionEvent.ACTION_POINTER_DOWN) {
                    // Move and up send every pointer; down and pointer-down send only pointers not
                    // already marked down.
                    for (int i = 0; i < pointerCount; i++) {
                        try {
                            int pointerId = copy.getPointerId(i);
                            if (maskedAction == MotionEvent.ACTION_DOWN || maskedAction == MotionEvent.ACTION_POINTER_DOWN) {
                                // With pointer-down the loop covers every pointer, so this skip
                                // keeps pointers that are already down from being sent again as
                                // new downs.
                                if (store.containsKey(pointerId) && store.get(pointerId)) {
                                    continue;
                                } else {
                                    store.put(pointerId, true);
                                }
                            } else if (maskedAction == MotionEvent.ACTION_UP) {
                                store.put(pointerId, false);
                            }
                            // The 28-byte packet holds type 2, the action, the pointer id as a
                            // long, x and y as ints, the remote width and height as shorts, the
                            // pressure as a 16-bit fraction and the action button as an int.
                            ByteBuffer packet = ByteBuffer.allocate(1 + 1 + 8 + 4 * 2 + 2 * 2 + 2 + 4);
                            ((Buffer) packet).clear();
                            packet.put((byte) 2);
                            packet.put((byte) action);
                            packet.putLong(pointerId);
                            // Scales from view to remote pixels; for example, x = 270 in a
                            // 540-wide view of a 1080-wide screen gives 540.
                            packet.putInt(((int) (targetWidth * (double) copy.getX(i) / viewWidth)));
                            packet.putInt(((int) (targetHeight * (double) copy.getY(i) / viewHeight)));
                            packet.putShort((short) targetWidth);
                            packet.putShort((short) targetHeight);
                            // Pressure 0.5 gives 32768. Pressure 1.0 gives 65536, which is clamped
                            // to 65535 and written as the short bits ffff.
                            packet.putShort((short) Math.min(0xffff, (int) (copy.getPressure(i) * 0x10000)));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                packet.putInt(copy.getActionButton());
                            } else {
                                packet.putInt(0);
                            }
                            ((Buffer) packet).flip();

                            // This is the same 28 bytes; after flip the buffer holds exactly that
                            // many, so get fills the array.
                            byte[] data = new byte[1 + 1 + 8 + 4 + 4 + 2 + 2 + 2 + 4];
                            packet.get(data);
                            try {
                                // An IOException is only logged, so a failed write drops this
                                // packet but leaves the worker running.
                                controllerSocket.getOutputStream().write(data);
                                controllerSocket.getOutputStream().flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (maskedAction == MotionEvent.ACTION_POINTER_UP) {
                    try {
                        // Only the lifting pointer, found by getActionIndex, is sent, with the
                        // action mapped to ACTION_UP.
                        int pointerIndex = copy.getActionIndex();
                        int pointerId = copy.getPointerId(copy.getActionIndex());
                        store.put(pointerId, false);
                        ByteBuffer packet = ByteBuffer.allocate(1 + 1 + 8 + 4 * 2 + 2 * 2 + 2 + 4);
                        ((Buffer) packet).clear();
                        packet.put((byte) 2);
                        packet.put((byte) action);
                        packet.putLong(pointerId);
                        packet.putInt(((int) (targetWidth * (double) copy.getX(pointerIndex) / viewWidth)));
                        packet.putInt(((int) (targetHeight * (double) copy.getY(pointerIndex) / viewHeight)));
                        packet.putShort((short) targetWidth);
                        packet.putShort((short) targetHeight);
                        packet.putShort((short) Math.min(0xffff, (int) (copy.getPressure(copy.getActionIndex()) * 0x10000)));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            packet.putInt(copy.getActionButton());
                        } else {
                            packet.putInt(0);
                        }
                        ((Buffer) packet).flip();
                        byte[] bytes = new byte[1 + 1 + 8 + 4 + 4 + 2 + 2 + 2 + 4];
                        packet.get(bytes);
                        try {
                            controllerSocket.getOutputStream().write(bytes);
                            controllerSocket.getOutputStream().flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                } else if (maskedAction == MotionEvent.ACTION_CANCEL) {
                    // Cancel sends nothing; clearing the map lets every pointer be sent as a new
                    // down next time.
                    store.clear();
                }
                copy.recycle();


            }
        });
        // The touch is always reported as consumed, even when nothing is sent for it.
        return true;
    }
}
