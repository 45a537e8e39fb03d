package com.renrerex.print;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.renrerex.print.ui.main.MyService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run: MainActivity launched, the service it starts created and started, and
 * the main looper run while the app's background threads work.
 */
public final class AppHost {
    private AppHost() {
    }

    /** Clears what the app keeps in statics, which outlive one test's application. */
    public static void reset() throws ReflectiveOperationException {
        MainActivity.connected = false;
        Field instance = Class.forName("com.renrerex.print.ui.main.ReceiptDbHelper").getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started != null) {
            Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
        }
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }
}
