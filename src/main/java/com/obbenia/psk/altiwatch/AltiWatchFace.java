/*
 * Android Wear analog watch face that draws bitmap hands, rotated about the face centre, over a
 * scaled background image. The Engine loads every drawable as a bitmap and builds its paints in
 * onCreate, scales the hand and ambient bitmaps to the surface in onSurfaceChanged, and rebuilds
 * each frame in onDraw from the current time. Normal and ambient artwork are both drawn on every
 * frame; the alphas of a pair of paints, switched in the ambient and interruption callbacks,
 * decide which set is visible. A time zone receiver is registered only while the face is visible,
 * and a flag stops double registration.
 */
package com.obbenia.psk.altiwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class AltiWatchFace extends CanvasWatchFaceService {
    private static final String TAG = "SweepWatchFaceService";

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }


    /**
     * Holds all drawing state; one instance is created per onCreateEngine call.
     */
    private class Engine extends CanvasWatchFaceService.Engine {

        /**
         * Supplies only the day of month for the date text; its zone is kept in step with mTime by
         * the receiver and by onVisibilityChanged.
         */
        GregorianCalendar mDate;
        boolean mIsRound;
        boolean mLowBitAmbient;

        /**
         * Supplies hour, minute and second for the hand angles, refreshed at the start of every
         * onDraw.
         */
        Time mTime;
        boolean mMute;


        /**
         * Hand bitmaps cover the whole face and are rotated about its centre, so each image shows
         * its hand at the 12 o'clock position when unrotated.
         */
        Bitmap mBackgroundBitmap;
        Bitmap mBackgroundScaledBitmap;
        Bitmap mHourHandBitmap;
        Bitmap mMinHandBitmap;
        Bitmap mSecHandBitmap;
        Bitmap mAmbBackgroundBitmap;
        Bitmap mAmbHourHandBitmap;
        Bitmap mAmbMinHandBitmap;

        /**
         * Normal and ambient artwork share these two paints, so setting a paint's alpha to 0 hides
         * every bitmap drawn with it.
         */
        Paint mBitmapPaint;
        Paint mAmbBitmapPaint;
        Paint mTextPaint;
        Paint mOverGlow;
        Paint mBack;
        Paint mGray;


        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This resets the time zone of the time and the date from the broadcast extra, then
                // reloads the current time in that zone.
                mTime.clear(intent.getStringExtra(Intent.EXTRA_TIMEZONE));
                mDate.setTimeZone(TimeZone.getTimeZone(mTime.timezone));
                mTime.setToNow();
            }
        };
        /**
         * Guards registerReceiver and unregisterReceiver, so repeated visibility changes never
         * register twice or unregister a receiver that is not registered.
         */
        boolean mRegisteredTimeZoneReceiver = false;


        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            // Read by onDraw to choose the date text size and offset.
            mIsRound = insets.isRound();
        }


        @Override
        public void onCreate(SurfaceHolder holder) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onCreate");
            }
            super.onCreate(holder);

            setWatchFaceStyle(new WatchFaceStyle.Builder(AltiWatchFace.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setStatusBarGravity(Gravity.CENTER_VERTICAL)
                    .setShowSystemUiTime(false)
                    .build());


            Resources resources = AltiWatchFace.this.getResources();

            Drawable bk = resources.getDrawable(R.drawable.bk);
            Drawable hr = resources.getDrawable(R.drawable.hr);
            Drawable min = resources.getDrawable(R.drawable.min);
            Drawable sec = resources.getDrawable(R.drawable.sec);
            Drawable amb_bk = resources.getDrawable(R.drawable.amb_bk);
            Drawable amb_hr = resources.getDrawable(R.drawable.amb_hr);
            Drawable amb_min = resources.getDrawable(R.drawable.amb_min);


            // The casts require each resource to decode as a BitmapDrawable; any other drawable
            // type throws ClassCastException here.
            mBackgroundBitmap = ((BitmapDrawable) bk).getBitmap();
            mHourHandBitmap = ((BitmapDrawable) hr).getBitmap();
            mMinHandBitmap = ((BitmapDrawable) min).getBitmap();
            mSecHandBitmap = ((BitmapDrawable) sec).getBitmap();
            mAmbBackgroundBitmap = ((BitmapDrawable) amb_bk).getBitmap();
            mAmbHourHandBitmap = ((BitmapDrawable) amb_hr).getBitmap();
            mAmbMinHandBitmap = ((BitmapDrawable) amb_min).getBitmap();

            mBitmapPaint = new Paint();
            mBitmapPaint.setFilterBitmap(true);
            mBitmapPaint.setAlpha(255);

            mTextPaint = new Paint();

            mTextPaint.setTextSize(24);
            mTextPaint.setFakeBoldText(true);
            mTextPaint.setStrokeWidth(6);
            mTextPaint.setAntiAlias(true);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setARGB(255, 255, 255, 255);

            mOverGlow = new Paint();
            mOverGlow.setARGB(0, 123, 246, 188);
            mOverGlow.setAntiAlias(true);

            mAmbBitmapPaint = new Paint();
            mAmbBitmapPaint.setFilterBitmap(true);
            // The ambient paint starts hidden, which matches the engine starting in interactive
            // mode.
            mAmbBitmapPaint.setAlpha(0);

            mBack = new Paint();
            mBack.setARGB(255, 0, 0, 0);
            mBack.setAntiAlias(true);

            mGray = new Paint();
            mGray.setARGB(255, 49, 49, 49);
            mGray.setAntiAlias(true);


            mTime = new Time();

            mDate = new GregorianCalendar();
        }


        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            mLowBitAmbient = properties.getBoolean(
                    WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, false);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onPropertiesChanged: low-bit ambient = " + mLowBitAmbient);
            }
        }


        @Override
        public void onTimeTick() {
            super.onTimeTick();
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onTimeTick: ambient = " + isInAmbientMode());
            }
            // In ambient mode the face does not redraw itself, so this once-a-minute tick is what
            // moves the hands.
            invalidate();
        }


        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);

            // Exactly one paint of the pair is opaque, so only one artwork set shows; the gray
            // disk is hidden in ambient mode.
            if (!isInAmbientMode()) {
                mBitmapPaint.setAlpha(255);
                mGray.setAlpha(255);
                mAmbBitmapPaint.setAlpha(0);
            } else {
                mBitmapPaint.setAlpha(0);
                mAmbBitmapPaint.setAlpha(255);
                mGray.setAlpha(0);
            }

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onAmbientModeChanged: " + inAmbientMode);
            }

            // On low-bit ambient screens, bitmap filtering is turned off while ambient and back on
            // when leaving it.
            if (mLowBitAmbient) {
                mBitmapPaint.setFilterBitmap(!inAmbientMode);
                mAmbBitmapPaint.setFilterBitmap(!inAmbientMode);
            }
            invalidate();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            boolean inMuteMode = (interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE);
            if (mMute != inMuteMode) {
                mMute = inMuteMode;
                // Mute mode hides the normal artwork and dims the ambient artwork to 100 of 255.
                // Leaving it shows the current mode's artwork again. The next ambient change
                // overwrites these alphas.
                mBitmapPaint.setAlpha(inMuteMode || isInAmbientMode() ? 0 : 255);
                mAmbBitmapPaint.setAlpha(inMuteMode ? 100 : isInAmbientMode() ? 255 : 0);
                invalidate();
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Each bitmap is replaced by its scaled copy, so a later surface change scales the
            // previous copy rather than the decoded resource. The normal background is scaled
            // lazily in onDraw instead.
            mHourHandBitmap = Bitmap.createScaledBitmap(mHourHandBitmap, width, height, true);
            mMinHandBitmap = Bitmap.createScaledBitmap(mMinHandBitmap, width, height, true);
            mSecHandBitmap = Bitmap.createScaledBitmap(mSecHandBitmap, width, height, true);

            mAmbBackgroundBitmap = Bitmap.createScaledBitmap(mAmbBackgroundBitmap, width, height, true);
            mAmbHourHandBitmap = Bitmap.createScaledBitmap(mAmbHourHandBitmap, width, height, true);
            mAmbMinHandBitmap = Bitmap.createScaledBitmap(mAmbMinHandBitmap, width, height, true);
        }


        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "onDraw");
            }

            long now = System.currentTimeMillis();
            mTime.set(now);
            mDate.setTimeInMillis(now);


            // Millisecond part of the current second, e.g. now ending in 437 gives 437, which lets
            // the second hand sweep between whole seconds.
            int milli = (int) (now % 1000);

            int width = bounds.width();
            int height = bounds.height();

            // Rescales only when the bounds size differs from the cached copy, so most frames
            // reuse it.
            if (mBackgroundScaledBitmap == null
                    || mBackgroundScaledBitmap.getWidth() != width
                    || mBackgroundScaledBitmap.getHeight() != height) {
                mBackgroundScaledBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap,
                        width, height, true);
            }

            float centerX = width / 2.0f;
            float centerY = height / 2.0f;

            // A radius equal to the full width fills the whole surface with black; the gray disk
            // is then inset 20 px from the horizontal edge.
            canvas.drawCircle(centerX, centerY, width, mBack);
            canvas.drawCircle(centerX, centerY, centerX - 20, mGray);

            // One turn is 2π for 60 seconds, hence division by 30 and multiplication by π: 15.5 s
            // gives 15.5 / 30 = 0.517, about 0.517π rad or 93 degrees.
            float seconds = (mTime.second + milli / 1000f) / 30f;
            float secondsRotation = seconds * (float) Math.PI;

            // Whole minutes only, so the minute hand steps once a minute: minute 45 gives 1.5π,
            // i.e. 270 degrees.
            float m = mTime.minute / 30f;
            float minutesRotation = (float) Math.PI * m;

            // The hour from Time runs 0 to 23 and one turn is 12 hours: 14:30 gives 14.5 / 6 =
            // 2.417π rad, 435 degrees, which lands on the same place as 2:30 (75 degrees).
            float h = (mTime.hour + mTime.minute / 60f) / 6f;
            float hoursRotation = (float) Math.PI * h;

            if (!isInAmbientMode()) {
                // radians to degrees
                float secondsRotationFl = (float) (secondsRotation * 57.2957795130823209);

                Matrix matrix_s = new Matrix();
                matrix_s.postRotate(secondsRotationFl, centerX, centerY);

                // The second hand is drawn before both backgrounds, so it shows only where the
                // background artwork lets it through.
                canvas.drawBitmap(mSecHandBitmap, matrix_s, mBitmapPaint);
            }

            // Both backgrounds are drawn on every frame; the paint alphas decide which one is
            // seen.
            canvas.drawBitmap(mAmbBackgroundBitmap, 0, 0, mAmbBitmapPaint);
            canvas.drawBitmap(mBackgroundScaledBitmap, 0, 0, mBitmapPaint);

            String dateSt = String.valueOf(mDate.get(GregorianCalendar.DAY_OF_MONTH));

            // Text sits halfway between the centre and the bottom, raised by a fixed offset: a 320
            // px round face gives 160 / 2 + 160 − 13 = 227.
            if (mIsRound) {
                mTextPaint.setTextSize(24);
                canvas.drawText(dateSt, centerX, centerY / 2f + centerY - 13, mTextPaint);
            } else {
                mTextPaint.setTextSize(22);
                canvas.drawText(dateSt, centerX, centerY / 2f + centerY - 11, mTextPaint);
            }


            float minutesRotationFl = (float) (minutesRotation * 57.2957795130823209);

            Matrix matrix_m = new Matrix();
            matrix_m.postRotate(minutesRotationFl, centerX, centerY);

            canvas.drawBitmap(mMinHandBitmap, matrix_m, mBitmapPaint);
            // Each hand is drawn twice with the same matrix, once per paint, so whichever paint is
            // opaque shows its version.
            canvas.drawBitmap(mAmbMinHandBitmap, matrix_m, mAmbBitmapPaint);


            float hoursRotationFl = (float) (hoursRotation * 57.2957795130823209);

            Matrix matrix_h = new Matrix();
            matrix_h.postRotate(hoursRotationFl, centerX, centerY);

            canvas.drawBitmap(mHourHandBitmap, matrix_h, mBitmapPaint);
            canvas.drawBitmap(mAmbHourHandBitmap, matrix_h, mAmbBitmapPaint);

            // Interactive mode redraws continuously for a smooth sweep; ambient mode stops here
            // and relies on onTimeTick.
            if (isVisible() && !isInAmbientMode()) {
                invalidate();
            }
        }


        @Override
        public void onDestroy() {
            super.onDestroy();
            // Destroying the engine also ends the whole process.
            System.gc();
            System.exit(0);
        }


        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            // Time zone changes are not received while the face is hidden, so the default zone is
            // read again each time it becomes visible.
            if (visible) {
                registerReceiver();

                mTime.clear(TimeZone.getDefault().getID());
                mDate.setTimeZone(TimeZone.getDefault());
                mTime.setToNow();

                invalidate();
            } else {
                unregisterReceiver();
            }
        }


        private void registerReceiver() {
            // Returns early when already registered; only the first call after unregistering
            // actually registers.
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            AltiWatchFace.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            // Calling Context.unregisterReceiver on a receiver that is not registered throws
            // IllegalArgumentException, which this check avoids.
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            AltiWatchFace.this.unregisterReceiver(mTimeZoneReceiver);
        }
    }
}
