/*
 * Stand-in for the wearable support library's WatchFaceStyle, which no registry reached here
 * serves: it keeps the style that a watch face hands to the Wear OS host.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;

    public int cardPeekMode;
    public int backgroundVisibility;
    public int statusBarGravity;
    public boolean showSystemUiTime = true;

    public static class Builder {
        private final WatchFaceStyle mStyle = new WatchFaceStyle();

        /**
         * The service is ignored here; the library's Builder records the service's component in
         * the style it builds.
         */
        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int peekMode) {
            mStyle.cardPeekMode = peekMode;
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            mStyle.backgroundVisibility = backgroundVisibility;
            return this;
        }

        public Builder setStatusBarGravity(int statusBarGravity) {
            mStyle.statusBarGravity = statusBarGravity;
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            mStyle.showSystemUiTime = showSystemUiTime;
            return this;
        }

        public WatchFaceStyle build() {
            // It returns the same object every time, so setters called after build change styles
            // already built; the library builds a new style on each call.
            return mStyle;
        }
    }
}
