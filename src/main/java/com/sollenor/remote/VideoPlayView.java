/*
 * Shows a remote screen in a SurfaceView and sends touches back to it. connectServer opens two
 * sockets to one local port on a background thread: the first carries a header and then the video
 * stream, the second carries control packets. The header sets the target size, and updateSize
 * posts half that size to the handler as the view size. On each surface creation a
 * VideoDecodeThread feeds the shared stream into one reused H.264 decoder. Destroying the surface
 * interrupts that thread, and the next creation waits for it to end. Touches are copied and
 * encoded on a single-thread executor into 28-byte packets, scaled from view to target
 * coordinates.
 */
package com.sollenor.remote;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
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

import com.sollenor.remote.utils.SocketUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VideoPlayView extends SurfaceView {
    /**
     * Bit rate in bits per second, written into the decoder format by getMediaFormat.
     */
    private static final int BIT_RATE = 8000000;
    /**
     * Key frame interval in seconds, the unit of KEY_I_FRAME_INTERVAL.
     */
    private static final int IFRAME_INTERVAL = 10;
    /**
     * 100000 microseconds, that is 100 ms.
     */
    private static final int REPEAT_FRAME_DELAY_US = 100000;
    static final String TAG = "Nightmare";
    /**
     * Second connection to port; only the touch executor writes to it.
     */
    Socket controllerSocket;
    /**
     * First connection to port, read as the video stream.
     */
    Socket videoSocket;
    AdbMessageHandler handler;
    int port;
    /**
     * This device's real screen size in pixels, system bars included; getCodec sizes the decoder
     * format with it.
     */
    int mWidth,mHeight;
    double density;
    /**
     * Remote size from the stream header, used to scale touch coordinates.
     */
    int targetWidth;
    int targetHeight;
    WindowManager.LayoutParams layoutParams;
    SurfaceView mView;
    VideoPlayView videoPlayView;
    boolean started = false;
    boolean rightSuspend = false;
    /**
     * The video socket's stream after connectServer has read the header; every decode thread reads
     * from this same stream.
     */
    InputStream is;
    ViewGroup window;
    Surface surface;
    /**
     * Half the target size, set in updateSize; touch coordinates are divided by these.
     */
    int viewWidth;
    int viewHeight;
    VideoDecodeThread thread;
    // The decode thread that the last surfaceDestroyed interrupted; it may still be inside a packet.
    VideoDecodeThread stoppedThread;
    // One worker, so touch packets reach the socket in event order.
    ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Registers the surface callback before anything else, so surfaceCreated can run on this view;
     * port and window are kept for connectServer.
     */
    public VideoPlayView(Context context,int port,ViewGroup window){
        super(context);
        getHolder().addCallback(callback);
        Log.d(TAG,"VideoPlayView 构造");
        mView = this;
        videoPlayView = this;
        this.port = port;
        this.window = window;
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics realDm = new DisplayMetrics();
        display.getRealMetrics(realDm);
        mWidth = realDm.widthPixels;
        mHeight = realDm.heightPixels;
        density = realDm.density;
        
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.width = 0;
        layoutParams.height = 0;
        layoutParams.x = 0;
        layoutParams.y = 0;
        // TYPE_APPLICATION_OVERLAY from API 26, TYPE_PHONE before it.
        layoutParams.type = Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER
				;
    }
    /**
     * A back or settings key-down leaves fullscreen when the handler reports it; every key still
     * goes to super. handler is only set by connectServer.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	if(event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_SETTINGS) {
    		if(event.getAction() == KeyEvent.ACTION_DOWN) {
    			Log.e(TAG,"down");

    			if(handler.isFullScreen) {
    				handler.disableFullscreen();
    			}
    		}
    	}
    	
    	
    	Log.e(TAG,"down");
    	return super.dispatchKeyEvent(event);
    }
    MediaCodec mCodec;
    /**
     * The handler is built on the calling thread; the sockets are opened on a new one.
     */
    public void connectServer() {
        Log.d(TAG,"connectServer");
        handler = new AdbMessageHandler(this, window);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both sockets null is the only case that connects, so a later call makes no new
                // sockets. The video socket is opened first.
                if(videoSocket==null && controllerSocket == null){
                    videoSocket = SocketUtils.connect(port);
                    controllerSocket = SocketUtils.connect(port);
                    try {
                        is = videoSocket.getInputStream();
                        // Skips one leading byte before the header.
                        is.read();
                        byte[] buffer = new byte[68];
                        // Blocks until all 68 header bytes arrive; an early end of stream throws
                        // EOFException, an IOException, which is caught below.
                        new DataInputStream(is).readFully(buffer);
                        Log.d(TAG,"buffer" + Arrays.toString(buffer));
                        ByteBuffer headerBuffer = ByteBuffer.wrap(buffer, 0, 68);
                        byte[] deviceName = new byte[64];
                        headerBuffer.get(deviceName);
						Log.e(TAG,"设备名称:"+ new String(deviceName));
                        // Two big-endian 16-bit values after the 64 name bytes, ByteBuffer's
                        // default order.
                        targetWidth = headerBuffer.getShort();
                        targetHeight = headerBuffer.getShort();
                        Log.e(TAG, "当前设备宽:" + mWidth + " 设备高:" + mHeight);
                        Log.e(TAG, "设备宽:" + targetWidth + " 设备高:" + targetHeight);
						// Runs only once the target size is known, because the view size is
						// derived from it.
						updateSize();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

	/**
	 * Max input size is width times height bytes; for example 1080 by 2400 gives 2592000.
	 */
	MediaFormat getMediaFormat(int width,int height,int fps){
		//视频数据转换的目标格式，COLOR_FormatSurface这里表明数据将是一个graphicbuffer元数据
		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width,
				height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		//码率 通过码率来调节画面质量
		format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
		//视频帧率
		format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
		//关键帧间隔时间
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
		format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, REPEAT_FRAME_DELAY_US);
		return format;
	}
	/**
	 * The frame rate is the display refresh rate cut to an int, so 60.0 gives 60 and 59.94 gives
	 * 59. The decoder outputs to the current surface field, which surfaceCreated sets first.
	 * Returns null if the decoder cannot be created.
	 */
	public MediaCodec getCodec(){
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		float refreshRate = display.getRefreshRate();
		Log.e(TAG,"refreshRate:"+refreshRate);
		DisplayMetrics dm = new DisplayMetrics();
		display.getRealMetrics(dm);
		Log.e(TAG,"metrics:"+dm);
		MediaCodec codec = null;
		try {
			codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			MediaFormat mediaformat = getMediaFormat(mWidth,mHeight,(int) refreshRate);
			codec.configure(mediaformat,surface , null, 0);
			codec.start();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return codec;
	}
    private SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
    	
        @Override
        public void surfaceCreated(final SurfaceHolder surfaceHolder) {
			Log.e(TAG, "surfaceCreated surfaceHolder:" + surfaceHolder +"getSurface:"+surfaceHolder.getSurface());
			// The field keeps the first surface; later creations do not replace it.
			if(surface == null) {
				surface = surfaceHolder.getSurface();
				Log.e(TAG, "surface=null 赋值中 hashcode"+surface);
			}
			// The codec is built once and reused across surface recreations.
			if (mCodec == null) {
				Log.e(TAG, "mCodec=null 赋值中");
				mCodec =getCodec();
			}
			// wait for the surface off the UI thread, then start decoding
			new Thread(new Runnable() {
				@Override
				public void run() {
					// surface was just assigned on the UI thread, so this loop normally exits at
					// once. After a surface is recreated it also waits until the previous decode
					// thread has left the stream.
					while (surface == null || (stoppedThread != null && stoppedThread.isAlive())) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Every new decode thread gets the same stream and codec, so only one must
					// read at a time, which the wait loop above ensures.
					thread = new VideoDecodeThread(surface, RemoteActivity.mSingleton, is, mCodec, videoPlayView);
					thread.changeSurface(surface);
					thread.start();

				}
			}).start();
		}

		@Override
        public void surfaceChanged(final SurfaceHolder surfaceHolder, int format, int width, int height) {
            Log.e(TAG, "surfaceChanged surfaceHolder:" + surfaceHolder+"getSurface:"+surfaceHolder.getSurface());
			// Points decoder output at the holder's current surface, so frames follow a recreated
			// surface even though the surface field keeps the first one.
			mCodec.setOutputSurface(surfaceHolder.getSurface());
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
			Log.e(TAG, "surfaceDestroyed surfaceHolder:" + surfaceHolder+"getSurface:"+surfaceHolder.getSurface());

			// The next surfaceCreated builds a new decode thread that reuses mCodec and the same
			// stream, once this one has finished its packet. The thread is unset if the surface goes
			// before the launcher in surfaceCreated has made it.
			if (thread != null) {
				thread.interrupt();
			}
			// Set even when thread is null; then the next launcher does not wait.
			stoppedThread = thread;
			thread = null;
        }
    };
    /**
     * The cast comes before the division, so integer division applies: 1081 gives 540. For a
     * target of 1080 by 2340 the view is 540 by 1170, sent as arg1 and arg2 of a message whose
     * what is 0.
     */
    public void updateSize(){
		double width = targetWidth;
		double height = targetHeight;
		viewWidth = (int) width / 2;
		viewHeight = (int) height / 2;
		Message msg = Message.obtain();
		msg.arg1 = viewWidth ;
		msg.arg2 = viewHeight ;
		handler.sendMessage(msg);

	}
    /**
     * Pointer id to whether it is down. Only executor tasks touch it, and the single worker runs
     * them one at a time.
     */
    HashMap<Integer,Boolean> store = new HashMap<>();
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// The copy outlives this call for the queued task, which recycles it when done.
    	MotionEvent ev = MotionEvent.obtain(event);
        // Focus lets dispatchKeyEvent receive the back key.
        setFocusable(true);
		this.requestFocus();
		this.setFocusableInTouchMode(true);
        executor.execute(new Runnable() {
            @Override
            public void run() {
				int pointerCount = ev.getPointerCount();
				int pointerLimit = pointerCount;
				// At most 10 pointers are sent per event.
				if (pointerCount>10) {
					pointerLimit=10;
				}
				int act = ev.getActionMasked();
				// Pointer down and up are sent as the plain down and up codes. Move keeps its own
				// value.
				if (act==MotionEvent.ACTION_POINTER_DOWN){
					act = MotionEvent.ACTION_DOWN;
				}else if (act==MotionEvent.ACTION_POINTER_UP){
					act = MotionEvent.ACTION_UP;
				}
				// Branches on the original action; act is used only as the packet's action byte.
				// Hover and other actions send nothing.
				switch (ev.getActionMasked()){
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_DOWN: {
						for (int i = 0;i<pointerLimit;i++){
							try {
								int pointerID = ev.getPointerId(i);
								// On a down, pointers already marked down are skipped, so a second
								// finger sends one packet for the new pointer only; a move sends
								// every pointer.
								if (ev.getActionMasked() == MotionEvent.ACTION_DOWN || ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
									if (store.containsKey(pointerID) && store.get(pointerID) == true) {
										continue;
									} else {
										store.put(pointerID, true);
									}

								} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
									store.put(pointerID, false);
								}

								// Layout: type 2, action, 8-byte pointer id, 4-byte x and y,
								// 2-byte width and height, 2-byte pressure and a 4-byte button
								// state, 28 bytes, big-endian.
								ByteBuffer byteBuffer = ByteBuffer.allocate(28);
								byteBuffer.clear();
								byteBuffer.put((byte) 2);
								byteBuffer.put((byte) act);

								byteBuffer.putLong(pointerID);
								// Scales from view to target: with target 1080 and view 540, a
								// touch at x 270 is sent as 540.
								byteBuffer.putInt((int) ((double) targetWidth * ev.getX(i) / viewWidth));
								byteBuffer.putInt((int) ((double) targetHeight * ev.getY(i) / viewHeight));
								byteBuffer.putShort((short) targetWidth);
								byteBuffer.putShort((short) targetHeight);
								// Unsigned 16-bit fixed point: pressure 1.0 is sent as 0xffff.
								byteBuffer.putShort((short) Math.min(0xffff, (int) (ev.getPressure(i) * 0x10000)));
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									// getActionButton exists from API 23; older devices send 0.
									byteBuffer.putInt(ev.getActionButton());
								} else {
									byteBuffer.putInt(0);
								}
								byteBuffer.flip();
								byte[] data = new byte[28];
								byteBuffer.get(data);
								try {
									// A failed write is printed and the loop goes on with the next
									// pointer.
									controllerSocket.getOutputStream().write(data);
									controllerSocket.getOutputStream().flush();
								} catch (IOException e) {
									e.printStackTrace();
								}
							} catch (IllegalArgumentException e) {
								e.printStackTrace();

							}
						}

						break;
					}case MotionEvent.ACTION_CANCEL: {
						// A cancelled gesture leaves no pointer marked down.
						store.clear();
						break;
					}case MotionEvent.ACTION_POINTER_UP: {
						try {
							int pointerIndex = ev.getActionIndex();
							int pointerID = ev.getPointerId(ev.getActionIndex());
							store.put(pointerID,false);
							ByteBuffer byteBuffer = ByteBuffer.allocate(28);
							byteBuffer.clear();
							byteBuffer.put((byte) 2);
							byteBuffer.put((byte) act);

							byteBuffer.putLong(pointerID);
							byteBuffer.putInt((int) ((double) targetWidth * ev.getX(pointerIndex) / viewWidth));
							byteBuffer.putInt((int) ((double) targetHeight * ev.getY(pointerIndex) / viewHeight));
							byteBuffer.putShort((short) targetWidth);
							byteBuffer.putShort((short) targetHeight);
							byteBuffer.putShort((short) Math.min(0xffff, (int) (ev.getPressure(ev.getActionIndex()) * 0x10000)));
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								byteBuffer.putInt(ev.getActionButton());
							} else {
								byteBuffer.putInt(0);
							}
							byteBuffer.flip();
							byte[] data = new byte[28];
							byteBuffer.get(data);
							try {
								controllerSocket.getOutputStream().write(data);
								controllerSocket.getOutputStream().flush();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}catch (IllegalArgumentException e){
							e.printStackTrace();
						}
					}

				}


				// Recycled after its last use, since the copy is owned by this task.
				ev.recycle();
            }
        });
        return true;
    }

}
