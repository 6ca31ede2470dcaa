/*
 * Turns touches on the render view into touch packets for the remote device. Events pass from
 * onTouch through the events list to the converter thread, which calls handleAction once per
 * pointer that needs a packet. handleAction scales the coordinates and appends a packet to tasks,
 * and the sender thread writes it to the controller socket. Each list is guarded by its own
 * monitor, and the converter takes the events lock before the tasks lock. Each instance starts its
 * own pair of threads.
 */
package com.sollenor.remote.views;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.sollenor.remote.utils.Logger;
import com.sollenor.remote.utils.ScrcpyUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Sends touches on the render view to the remote device. onTouch queues a copy of each event, one
 * worker turns events into touch packets, and another writes the packets to the controller socket
 * in order. Both workers end when interrupted.
 */
class RenderTouchListener implements View.OnTouchListener {
    /**
     * Maps a pointer id to whether a down has been sent for it with no up yet. Only the converter
     * thread touches it, through its loop and handleAction.
     */
    HashMap<Integer, Boolean> store = new HashMap<>();

    /**
     * Packets ready to write, oldest first. handleAction adds under this monitor and notifies the
     * sender.
     */
    List<byte[]> tasks=new ArrayList<>();
    /**
     * Copies of touch events waiting for the converter. onTouch adds and notifies under this
     * monitor.
     */
    final List<MotionEvent> events=new ArrayList<>();
    ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 10, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * Supplies the controller socket, the remote size and the local view size. All are read fresh
     * for each packet.
     */
    final UnconRenderView renderView;
    public RenderTouchListener(UnconRenderView renderView){
        this.renderView=renderView;
        Thread sendThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()){
                byte[] task;
                synchronized (tasks){
                    // Waits in a loop on the condition, so a wake-up with nothing queued never
                    // removes from an empty list. An interrupt ends this thread.
                    while (tasks.isEmpty()){
                        try {
                            tasks.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    // Packets are sent oldest first. The lock is released before the write, so
                    // handleAction does not block while a socket write is slow.
                    task = tasks.remove(0);
                }
                // A failed write is printed and only that packet is lost; the loop goes on to the
                // next one.
                try {
                    renderView.controllerSocket.getOutputStream().write(task);
                    renderView.controllerSocket.getOutputStream().flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // Converter thread. It keeps the events lock while it turns an event into packets, so an
        // onTouch that arrives meanwhile waits until it finishes.
        Thread taskThread=new Thread(()->{
            while (!Thread.currentThread().isInterrupted()){
                synchronized (events){
                    while (events.isEmpty()){
                        try {
                            events.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    MotionEvent event = events.remove(0);

                    int pointerCount=event.getPointerCount();
                    int action;
                    int maxPointer=10;
                    // Caps the pointers read per event at 10; pointers at index 10 or above get no
                    // packets.
                    pointerCount=pointerCount>maxPointer? maxPointer:pointerCount;
                    int eventAction=event.getActionMasked();
                    // A second finger is reported with plain DOWN and UP actions, and each packet
                    // carries its own pointer id. Every other action passes through unchanged.
                    if (eventAction==MotionEvent.ACTION_POINTER_DOWN){
                        action=MotionEvent.ACTION_DOWN;
                    }else if (eventAction==MotionEvent.ACTION_POINTER_UP){
                        action=MotionEvent.ACTION_UP;
                    } else {
                        action=eventAction;
                    }
                    // DOWN, UP, MOVE and POINTER_DOWN walk every pointer in the event. Other
                    // actions, such as CANCEL, send nothing, and the copy is only recycled.
                    if (eventAction == MotionEvent.ACTION_DOWN || eventAction == MotionEvent.ACTION_UP
                            || eventAction == MotionEvent.ACTION_MOVE || eventAction == MotionEvent.ACTION_POINTER_DOWN) {
                        for (int i = 0; i < pointerCount; i++) {
                            int pointerId = event.getPointerId(i);
                            // Pointers already marked down are skipped, so on POINTER_DOWN only
                            // the newly pressed finger gets a DOWN packet. For example, with id 0
                            // held and id 1 pressed, only id 1 is sent. MOVE and UP are sent for
                            // every pointer.
                            if (eventAction == MotionEvent.ACTION_DOWN || eventAction == MotionEvent.ACTION_POINTER_DOWN) {
                                if (store.containsKey(pointerId) && store.get(pointerId)) {
                                    continue;
                                } else {
                                    store.put(pointerId, true);
                                }
                            }
                            handleAction(event, action, i);
                        }


                    }else if (eventAction == MotionEvent.ACTION_POINTER_UP) {
                        // Only the finger that lifted is sent, at the index the event names.
                        int index = event.getActionIndex();
                        Logger.d("index->" + index);
                        int pointerId = event.getPointerId(index);

                        if (eventAction == MotionEvent.ACTION_DOWN || eventAction == MotionEvent.ACTION_POINTER_DOWN) {
                            if (store.containsKey(pointerId) && store.get(pointerId)) {
                                continue;
                            } else {
                                store.put(pointerId, true);
                            }
                        }
                        handleAction(event, action, index);
                    }
                    // The copy made in onTouch goes back to the pool once all its packets are
                    // queued.
                    event.recycle();
                }
            }
        });
        sendThread.start();
        taskThread.start();
    }

    /**
     * Builds one packet for the pointer at index and queues it for the sender. An
     * IllegalArgumentException from any step drops just this packet, and the converter goes on.
     */
    private void handleAction(MotionEvent event, int action, int index) {
        try {
            int pointerId = event.getPointerId(index);
            // Clearing the flag on UP lets the same pointer id send a DOWN again on its next
            // press.
            if (action == MotionEvent.ACTION_UP) {
                store.put(pointerId, false);
            }
            double touchX = event.getX(index);
            double touchY = event.getY(index);
            // Scales view pixels to remote pixels. With a 1080x2340 remote shown at 500x1083, a
            // touch at (250, 541) becomes (540, 1168) after the int cast.
            double x = renderView.targetWidth * touchX / renderView.viewWidth;
            double y = renderView.targetHeight * touchY / renderView.viewHeight;
            int button;
            // getActionButton exists only from API 23; older versions send button 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//Android6.0以后
                button = event.getActionButton();
            } else {
                button = 0;
            }
            // Pressure goes out as the message's unsigned 16-bit fixed point: 1.0 gives 0xffff.
            byte[] data = ScrcpyUtil.getTouchEvent((int) x, (int) y, pointerId, action, renderView.targetWidth, renderView.targetHeight, (short) Math.min(0xffff, (int) (event.getPressure(index) * 0x10000)), button);
            synchronized (tasks){
                tasks.add(data);
                tasks.notify();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returns false so the view's own onTouchEvent still runs and decides whether the rest of
        // the gesture is delivered.
        synchronized (events){
            // The framework may reuse the passed event after dispatch, so a copy is queued
            // instead. The converter recycles that copy.
            MotionEvent clone = MotionEvent.obtain(event);
            events.add(clone);
            events.notify();
            return false;
        }
    }
}
