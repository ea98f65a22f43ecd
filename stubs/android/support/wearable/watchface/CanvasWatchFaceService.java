/*
 * Stand-in for the wearable support library's CanvasWatchFaceService, which no registry reached
 * here serves. invalidate() posts one frame on the main looper; the frame draws the face through
 * onDraw on a canvas locked on the SurfaceHolder that the host handed the engine.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WatchFaceService {
    /** About sixty frames a second. */
    private static final long FRAME_MILLIS = 16;

    public class Engine extends WatchFaceService.Engine {
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private SurfaceHolder mHolder;
        private boolean mFramePosted;

        private final Runnable mFrame = new Runnable() {
            @Override
            public void run() {
                mFramePosted = false;
                Canvas canvas = mHolder.lockCanvas();
                onDraw(canvas, mHolder.getSurfaceFrame());
                mHolder.unlockCanvasAndPost(canvas);
            }
        };

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            mHolder = holder;
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        public void invalidate() {
            if (!mFramePosted) {
                mFramePosted = true;
                // The frame runs after a fixed 16 ms on the main looper, so it draws only when a
                // test advances the looper; the library waits for the display's next frame.
                mHandler.postDelayed(mFrame, FRAME_MILLIS);
            }
        }
    }
}
