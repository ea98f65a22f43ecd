/*
 * Checks AltiWatchFace by drawing its frames into a 320 by 320 bitmap, through the proxy surface
 * from WatchFaceHost, and reading single pixels at angles and radii from the centre. bind() sets
 * up an engine, and frame() runs the next posted main-looper task and returns the time that frame
 * shows. The assert helpers turn that time into hand angles in the zone field, which must name the
 * zone the face is expected to use. at() maps an angle to a pixel, and near() compares colours
 * with a tolerance. Tests reach private paints and the date through reflection, so those field
 * names must stay as they are.
 */
package com.obbenia.psk.altiwatch;

import static android.os.Looper.getMainLooper;
import static com.obbenia.psk.altiwatch.WatchFaceHost.bind;
import static com.obbenia.psk.altiwatch.WatchFaceHost.holder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.Gravity;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AltiWatchFaceTest {
    // The colours of the placeholder art in src/main/res/drawable.
    private static final int HOUR = Color.rgb(255, 140, 0);
    private static final int MINUTE = Color.rgb(0, 200, 255);
    private static final int SECOND = Color.rgb(230, 30, 30);
    private static final int RING = Color.rgb(0, 150, 170);
    private static final int AMB_MINUTE = Color.rgb(160, 160, 160);
    private static final int AMB_RING = Color.rgb(128, 128, 128);
    /**
     * The disc colour behind the hands, expected wherever no hand or ring covers it; the mute
     * blend sums below start from its 49.
     */
    private static final int GRAY = Color.rgb(49, 49, 49);

    /**
     * Every radius in the helpers is scaled by width / 320, so after the bitmap is reconfigured
     * the same angles and radii still hit the same art.
     */
    private final Bitmap screen = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
    private final SurfaceHolder holder = holder(screen);
    /**
     * Only the helpers read this, so a test that changes the default zone must also set it to the
     * zone the face should show.
     */
    private TimeZone zone = TimeZone.getDefault();

    @Test
    public void manifestRegistersTheWatchFaceBehindBindWallpaper() {
        // A host finds watch faces as wallpaper services carrying this category, so the manifest
        // must declare exactly one such service.
        Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE)
                .addCategory("com.google.android.wearable.watchface.category.WATCH_FACE");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(intent, PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        assertEquals(AltiWatchFace.class.getName(), found.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
        assertTrue(found.get(0).serviceInfo.metaData.containsKey(WallpaperService.SERVICE_META_DATA));
    }

    @Test
    public void interactiveFrameShowsTheTimeAndFramesFollowWhileVisible() {
        WatchFaceService.Engine engine = bind(holder, true, false);
        frame(engine); // the first frame loads the drawing code, which would blur the sweep
        long time = frame(engine);
        assertHands(time, HOUR, MINUTE);
        // 137.5 lies beyond the minute hand's 110, so only the second hand can colour this pixel.
        assertHand(second(time), 137.5, SECOND);
        // The corner lies outside the round art and stays black.
        assertTrue(near(screen.getPixel(1, 1), Color.BLACK));
        // The same radius on the opposite side shows the disc, so the second hand's tail stays
        // shorter than 137.5.
        assertTrue(near(at(second(time) + 180, 137.5), GRAY));
        assertTrue(near(at(45, 150), RING));
        // A visible face posts its next frame from each frame; once it is hidden, the frame still
        // draws but posts none.
        assertTrue(framePosted());

        engine.onVisibilityChanged(false);
        frame(engine);
        assertFalse(framePosted());
    }

    @Test
    public void dateSitsAtThreeQuartersOfTheHeightSizedByTheScreenShape() throws Exception {
        for (boolean round : new boolean[] {true, false}) {
            WatchFaceService.Engine engine = bind(holder, round, false);
            // Mute hides the normal art; the dimmed ambient art stays darker than the white date.
            engine.onInterruptionFilterChanged(WatchFaceService.INTERRUPTION_FILTER_NONE);
            frame(engine);
            int top = 320;
            int bottom = 0;
            for (int y = 0; y < 320; y++) {
                for (int x = 0; x < 320; x++) {
                    // Only the white date has blue above 200; the dimmed ambient hands reach just
                    // 130 and 92.
                    if (Color.blue(screen.getPixel(x, y)) > 200) {
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
            int size = round ? 24 : 22;
            int baseline = round ? 227 : 229;
            assertEquals(size, paint(engine, "mTextPaint").getTextSize(), 0);
            // For the round case the date rows must end between 225 and 227 and start between 203
            // and 215, so glyphs are half to full text size tall.
            assertTrue(bottom <= baseline && bottom >= baseline - 2 && top >= baseline - size && top <= baseline - size / 2);
        }
    }

    @Test
    public void ambientShowsItsArtAloneAndDrawsOnTimeTicks() throws Exception {
        WatchFaceService.Engine engine = bind(holder, true, true);
        engine.onAmbientModeChanged(true);
        // With low-bit ambient, both bitmap paints lose filtering, so scaled art keeps hard pixel
        // edges; leaving ambient restores it.
        assertFalse(paint(engine, "mBitmapPaint").isFilterBitmap() || paint(engine, "mAmbBitmapPaint").isFilterBitmap());
        long time = frame(engine);
        assertHands(time, Color.WHITE, AMB_MINUTE);
        // Ambient shows no second hand, and the background is black rather than the gray disc.
        assertTrue(near(at(second(time), 137.5), Color.BLACK));
        assertTrue(near(at(second(time) + 180, 137.5), Color.BLACK));
        assertTrue(near(at(45, 150), AMB_RING));
        // Ambient posts no frames by itself; only a time tick posts one.
        assertFalse(framePosted());
        engine.onTimeTick();
        assertTrue(framePosted());

        engine.onAmbientModeChanged(false);
        assertTrue(paint(engine, "mBitmapPaint").isFilterBitmap() && paint(engine, "mAmbBitmapPaint").isFilterBitmap());
        assertHands(frame(engine), HOUR, MINUTE);
        assertTrue(near(at(45, 150), RING));
    }

    @Test
    public void muteHidesTheNormalArtAndDimsTheAmbientArtUntilItEnds() {
        WatchFaceService.Engine engine = bind(holder, true, false);
        engine.onInterruptionFilterChanged(WatchFaceService.INTERRUPTION_FILTER_NONE);
        long time = frame(engine);
        // The ambient hands at 100 of 255 over the gray disc: 49 + (255 - 49) * 100 / 255 and
        // 49 + (160 - 49) * 100 / 255.
        assertHands(time, Color.rgb(130, 130, 130), Color.rgb(92, 92, 92));
        // Under mute the second hand is gone and the gray disc shows at its angle.
        assertTrue(near(at(second(time), 137.5), GRAY));

        // Any other filter (1, all) ends mute and shows the current mode's art alone.
        engine.onInterruptionFilterChanged(1);
        assertHands(frame(engine), HOUR, MINUTE);
        engine.onAmbientModeChanged(true);
        // Entering and leaving mute while in ambient must leave the ambient ring, not the normal
        // one.
        engine.onInterruptionFilterChanged(WatchFaceService.INTERRUPTION_FILTER_NONE);
        engine.onInterruptionFilterChanged(1);
        frame(engine);
        assertTrue(near(at(45, 150), AMB_RING));
    }

    @Test
    public void timeZoneReceiverFollowsVisibilityAndMovesTheHandsAndTheDate() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent changed = new Intent(Intent.ACTION_TIMEZONE_CHANGED);
        // Kiritimati is 26 hours ahead of Etc/GMT+12, so their days of the month always differ.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
        WatchFaceService.Engine engine = bind(holder, true, false);
        engine.onVisibilityChanged(false);
        zone = TimeZone.getTimeZone("Pacific/Kiritimati");
        TimeZone.setDefault(zone);
        // The face must reread the default zone on becoming visible, because the zone changed
        // while it was hidden.
        engine.onVisibilityChanged(true);
        assertEquals(1, shadowOf(application).getReceiversForIntent(changed).size());
        assertDay(engine, frame(engine));

        zone = TimeZone.getTimeZone("Etc/GMT+12");
        // The default stays Kiritimati, so the day can only move back if the face uses the
        // broadcast's extra; idle delivers it before the frame.
        application.sendBroadcast(changed.putExtra(Intent.EXTRA_TIMEZONE, zone.getID()));
        shadowOf(getMainLooper()).idle();
        long time = frame(engine);
        assertHands(time, HOUR, MINUTE);
        assertDay(engine, time);

        engine.onVisibilityChanged(false);
        // Hiding the face must unregister the receiver registered on showing it.
        assertEquals(0, shadowOf(application).getReceiversForIntent(changed).size());
    }

    @Test
    public void surfaceChangeScalesTheArtToTheNewSurface() {
        WatchFaceService.Engine engine = bind(holder, true, false);
        frame(engine);
        screen.reconfigure(200, 200, Bitmap.Config.ARGB_8888);
        // The ring at radius 150 now lies at 150 * 200 / 320 = 93.75, hence 94.
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 200, 200);
        assertHands(frame(engine), HOUR, MINUTE);
        assertTrue(near(at(45, 94), RING));
        engine.onAmbientModeChanged(true);
        frame(engine);
        assertTrue(near(at(45, 94), AMB_RING));
    }

    @Test
    public void styleHidesTheSystemTimeBehindShortPeekCards() {
        WatchFaceStyle style = bind(holder, true, false).getWatchFaceStyle();
        assertFalse(style.showSystemUiTime);
        assertEquals(WatchFaceStyle.PEEK_MODE_SHORT, style.cardPeekMode);
        assertEquals(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE, style.backgroundVisibility);
        assertEquals(Gravity.CENTER_VERTICAL, style.statusBarGravity);
    }

    /** Runs the next frame and returns the time it shows, again when it straddles a minute. */
    private static long frame(WatchFaceService.Engine engine) {
        while (true) {
            long before = System.currentTimeMillis();
            shadowOf(getMainLooper()).runToNextTask();
            long after = System.currentTimeMillis();
            // A frame straddling a minute could show either minute; for example, before 59,990 and
            // after 60,006 give minutes 0 and 1, so another frame is posted and run.
            if (before / 60000 == after / 60000) {
                return (before + after) / 2;
            }
            ((CanvasWatchFaceService.Engine) engine).invalidate();
        }
    }

    private static boolean framePosted() {
        // A zero time means no task is queued on the main looper.
        return !shadowOf(getMainLooper()).getNextScheduledTaskTime().isZero();
    }

    private static double second(long time) {
        // Six degrees per second of the minute; 15,500 ms in gives 93 degrees.
        return time % 60000 / 1000.0 * 6;
    }

    /** The hour and minute hands of these colours show the time in the zone. */
    private void assertHands(long time, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(time);
        double scale = screen.getWidth() / 320.0;
        // Thirty degrees per hour plus the minute's fraction; 14:30 gives 435 degrees, which sin
        // and cos wrap to 75. The minute angle ignores seconds.
        assertHand((calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) / 60.0) * 30, 70 * scale, hour);
        assertHand(calendar.get(Calendar.MINUTE) * 6, 110 * scale, minute);
    }

    /** The date drawn is the day of the month in the zone. */
    private void assertDay(WatchFaceService.Engine engine, long time) throws Exception {
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(time);
        assertEquals(calendar.get(Calendar.DAY_OF_MONTH), ((Calendar) field(engine, "mDate")).get(Calendar.DAY_OF_MONTH));
    }

    /** The hand of this colour points at the angle, and not 20 degrees to either side. */
    private void assertHand(double degrees, double radius, int color) {
        assertTrue(near(at(degrees, radius), color));
        // Checking 20 degrees to each side proves the colour is a narrow hand and not a wider
        // area.
        assertFalse(near(at(degrees - 20, radius), color));
        assertFalse(near(at(degrees + 20, radius), color));
    }

    /** The pixel at the radius from the centre, turned clockwise from twelve. */
    private int at(double degrees, double radius) {
        double center = screen.getWidth() / 2.0;
        double angle = Math.toRadians(degrees);
        // Bitmap y grows downward, so twelve o'clock is centre minus the cosine; both coordinates
        // truncate toward zero.
        return screen.getPixel((int) (center + radius * Math.sin(angle)), (int) (center - radius * Math.cos(angle)));
    }

    private static boolean near(int pixel, int color) {
        for (int shift = 0; shift < 24; shift += 8) {
            // Shifts 0, 8 and 16 compare blue, green and red, and ignore alpha; each must differ
            // by under 30.
            if (Math.abs((pixel >> shift & 255) - (color >> shift & 255)) >= 30) {
                return false;
            }
        }
        return true;
    }

    private static Paint paint(WatchFaceService.Engine engine, String name) throws Exception {
        return (Paint) field(engine, name);
    }

    private static Object field(WatchFaceService.Engine engine, String name) throws Exception {
        // getDeclaredField sees only the engine's own class, so these fields must be declared
        // there and not in a superclass.
        Field field = engine.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(engine);
    }
}
