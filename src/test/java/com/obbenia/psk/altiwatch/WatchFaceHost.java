/*
 * Plays the watch host's part so that AltiWatchFace's engine can run off-device: holder() gives a
 * surface backed by a bitmap, and bind() makes the host's startup calls in order. start() uses
 * both to render one frame chosen by system properties. The tests reuse holder() and bind() to get
 * their engines.
 */
package com.obbenia.psk.altiwatch;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.wearable.watchface.WatchFaceService;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (see README.md): does the Wear OS host's part for AltiWatchFace under Robolectric and
 * writes the watch screen to a PNG. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchFaceHost {

    /** A surface holder whose surface is the given screen. */
    static SurfaceHolder holder(Bitmap screen) {
        // Only lockCanvas and getSurfaceFrame answer; every other call returns null, so
        // unlockCanvasAndPost does nothing and the bitmap keeps the drawing. A proxy returning
        // null for a primitive result throws, so the engine may call only methods returning
        // objects or void.
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("lockCanvas")
                        ? new Canvas(screen) : method.getName().equals("getSurfaceFrame")
                        ? new Rect(0, 0, screen.getWidth(), screen.getHeight()) : null);
    }

    /** Binds AltiWatchFace and hands its engine the surface, as the host does, until it shows. */
    static WatchFaceService.Engine bind(SurfaceHolder holder, boolean round, boolean lowBit) {
        WatchFaceService.Engine engine =
                (WatchFaceService.Engine) Robolectric.setupService(AltiWatchFace.class).onCreateEngine();
        // onCreate comes first so the engine holds the holder before any frame; shape, properties
        // and surface size then follow, and visibility comes last.
        engine.onCreate(holder);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(round).build());
        Bundle properties = new Bundle();
        properties.putBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, lowBit);
        engine.onPropertiesChanged(properties);
        Rect frame = holder.getSurfaceFrame();
        // The size comes from the holder's frame, which matches the bitmap.
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, frame.width(), frame.height());
        engine.onVisibilityChanged(true);
        return engine;
    }

    @Test
    public void start() throws Exception {
        // Read from system properties, for example -Dsize=400 -Dsquare=true -Dzone=Asia/Tokyo.
        int size = Integer.getInteger("size", 320);
        boolean square = Boolean.getBoolean("square");
        boolean ambient = Boolean.getBoolean("ambient");
        boolean lowBit = Boolean.getBoolean("lowbit");
        boolean mute = Boolean.getBoolean("mute");
        String zone = System.getProperty("zone");
        String out = System.getProperty("out", "target/altiwatch.png");
        Bitmap screen = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        WatchFaceService.Engine engine = bind(holder(screen), !square, lowBit);
        if (zone != null) {
            // The broadcast reaches the face only when the looper idles below.
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra(Intent.EXTRA_TIMEZONE, zone));
        }
        if (ambient) {
            engine.onAmbientModeChanged(true);
            // Ambient posts no frame by itself, so the tick asks for one.
            engine.onTimeTick();
        }
        if (mute) {
            engine.onInterruptionFilterChanged(WatchFaceService.INTERRUPTION_FILTER_NONE);
        }
        shadowOf(getMainLooper()).idle();
        long now = System.currentTimeMillis();
        // idle delivers the broadcast and runs ready tasks; runToNextTask then runs the delayed
        // frame, which is drawn after now is read.
        shadowOf(getMainLooper()).runToNextTask();
        try (FileOutputStream file = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 is ignored.
            screen.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println((square ? "square" : "round") + (ambient ? ", ambient" : "")
                + (lowBit ? ", low-bit" : "") + (mute ? ", mute" : "") + (zone != null ? ", zone " + zone : "")
                + ", " + size + " x " + size + ", host clock "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz").format(new Date(now)) + ", " + out);
    }
}
