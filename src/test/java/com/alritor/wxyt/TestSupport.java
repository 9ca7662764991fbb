package com.alritor.wxyt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import butterknife.internal.DebouncingOnClickListener;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests share: waiting on the app's threads while the main looper runs. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper and lets the app's threads work until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Wall-clock deadline: real time also has to pass for background threads to finish their
        // work.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Main-looper time only advances here, 50 ms per round, so delayed posts become due
            // step by step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            // This real sleep gives worker threads time to run between looper rounds.
            Thread.sleep(50);
        }
        // One final check after the deadline, so a condition that became true during the last
        // sleep still counts.
        return condition.getAsBoolean();
    }

    /** Calls in from a thread of its own, as a WebView's bridge or a worker does, then runs what it posted. */
    public static void onOtherThread(Runnable call) throws InterruptedException {
        Thread other = new Thread(call);
        other.start();
        other.join();
        // join() first, so everything the other thread posted is already queued when the looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Butterknife lets a click through again from a post that the end of the last test dropped: do it now. */
    public static void enableClicks() throws ReflectiveOperationException {
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        // The field is static, so no instance is needed.
        enabled.setBoolean(null, true);
    }
}
