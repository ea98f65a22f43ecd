/*
 * Stand-in for the wearable support library's WatchFaceService, which no registry reached here
 * serves. The Wear OS host calls the engine's callbacks; the engine keeps the style, the ambient
 * mode and the visibility that it was last given (a WallpaperService.Engine that is never attached
 * to a window keeps no visibility of its own).
 */
package android.support.wearable.watchface;

import android.os.Bundle;
import android.service.wallpaper.WallpaperService;

public abstract class WatchFaceService extends WallpaperService {
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    public static final int INTERRUPTION_FILTER_NONE = 3;

    public class Engine extends WallpaperService.Engine {
        private WatchFaceStyle mWatchFaceStyle;
        private boolean mInAmbientMode;
        private boolean mVisible;

        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
            mWatchFaceStyle = watchFaceStyle;
        }

        /** The style that the host shows the face with. */
        public WatchFaceStyle getWatchFaceStyle() {
            return mWatchFaceStyle;
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            // Here only this callback stores the mode, so an override that skips super leaves
            // isInAmbientMode false; in the library, the engine records the host's mode itself.
            mInAmbientMode = inAmbientMode;
        }

        public void onInterruptionFilterChanged(int interruptionFilter) {
        }

        public boolean isInAmbientMode() {
            return mInAmbientMode;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
        }

        @Override
        public boolean isVisible() {
            return mVisible;
        }
    }
}
