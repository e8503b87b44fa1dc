/*
 * Stand-in for the unserved SimpleFingerGestures library (in.championswimmer.sfg), written from
 * its callers: a touch listener that tells swipes (up, down, left, right) and pinch / unpinch with
 * the number of fingers used and the gesture's duration.
 */
package in.championswimmer.sfg.lib;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class SimpleFingerGestures implements View.OnTouchListener {

    private static final String TAG = SimpleFingerGestures.class.getSimpleName();

    /**
     * Travel (swipe) or change of spread (pinch) in pixels below which no gesture is told.
     */
    private static final float THRESHOLD = 100;

    public static boolean DEBUG = false;

    public static boolean CONSUME_TOUCH_EVENTS = false;

    private OnFingerGestureListener onFingerGestureListener;

    private final Map<Integer, float[]> startPoints = new HashMap<>();
    private final Map<Integer, float[]> endPoints = new HashMap<>();
    private int fingers;

    public SimpleFingerGestures() {
    }

    public void setOnFingerGestureListener(OnFingerGestureListener listener) {
        this.onFingerGestureListener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int index = event.getActionIndex();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startPoints.clear();
                endPoints.clear();
                fingers = 0;
                addPointer(event, index);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                addPointer(event, index);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    movePointer(event, i);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                movePointer(event, index);
                break;
            case MotionEvent.ACTION_UP:
                movePointer(event, index);
                tellGesture(event.getEventTime() - event.getDownTime());
                break;
            default:
                break;
        }
        fingers = Math.max(fingers, event.getPointerCount());

        if (DEBUG) {
            Log.d(TAG, "onTouch() :: " + MotionEvent.actionToString(event.getActionMasked())
                    + " pointers " + event.getPointerCount());
        }
        return CONSUME_TOUCH_EVENTS;
    }

    private void addPointer(MotionEvent event, int index) {
        float[] point = {event.getX(index), event.getY(index)};
        startPoints.put(event.getPointerId(index), point);
        endPoints.put(event.getPointerId(index), point.clone());
    }

    private void movePointer(MotionEvent event, int index) {
        float[] point = endPoints.get(event.getPointerId(index));
        if (point != null) {
            point[0] = event.getX(index);
            point[1] = event.getY(index);
        }
    }

    private void tellGesture(long duration) {
        if (onFingerGestureListener == null) {
            return;
        }
        float dx = 0;
        float dy = 0;
        for (Integer id : startPoints.keySet()) {
            dx += endPoints.get(id)[0] - startPoints.get(id)[0];
            dy += endPoints.get(id)[1] - startPoints.get(id)[1];
        }
        dx /= startPoints.size();
        dy /= startPoints.size();
        float travel = Math.max(Math.abs(dx), Math.abs(dy));
        float spreadChange = spread(endPoints) - spread(startPoints);

        if (DEBUG) {
            Log.d(TAG, "tellGesture() :: fingers " + fingers + " dx " + dx + " dy " + dy
                    + " spread change " + spreadChange + " duration " + duration);
        }

        if (startPoints.size() > 1 && Math.abs(spreadChange) >= THRESHOLD
                && Math.abs(spreadChange) > travel) {
            if (spreadChange < 0) {
                onFingerGestureListener.onPinch(fingers, duration);
            } else {
                onFingerGestureListener.onUnpinch(fingers, duration);
            }
        } else if (travel >= THRESHOLD) {
            if (Math.abs(dx) > Math.abs(dy)) {
                if (dx > 0) {
                    onFingerGestureListener.onSwipeRight(fingers, duration);
                } else {
                    onFingerGestureListener.onSwipeLeft(fingers, duration);
                }
            } else {
                if (dy > 0) {
                    onFingerGestureListener.onSwipeDown(fingers, duration);
                } else {
                    onFingerGestureListener.onSwipeUp(fingers, duration);
                }
            }
        }
    }

    /**
     * Mean distance of the points from their centre.
     */
    private float spread(Map<Integer, float[]> points) {
        float cx = 0;
        float cy = 0;
        for (float[] point : points.values()) {
            cx += point[0];
            cy += point[1];
        }
        cx /= points.size();
        cy /= points.size();
        float sum = 0;
        for (float[] point : points.values()) {
            sum += (float) Math.hypot(point[0] - cx, point[1] - cy);
        }
        return sum / points.size();
    }

    public interface OnFingerGestureListener {

        boolean onSwipeUp(int fingers, long gestureDuration);

        boolean onSwipeDown(int fingers, long gestureDuration);

        boolean onSwipeLeft(int fingers, long gestureDuration);

        boolean onSwipeRight(int fingers, long gestureDuration);

        boolean onPinch(int fingers, long gestureDuration);

        boolean onUnpinch(int fingers, long gestureDuration);
    }
}
