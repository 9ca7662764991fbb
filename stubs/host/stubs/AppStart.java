// The README start (not a test): the app against the stand-in servers, from StartActivity as a launcher starts it.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alritor.wxyt.activity.StartActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Run with -Dtest=AppStart. -Dstart.seconds=N (default 20) runs the app that long;
 * -Dstart.agree=true agrees to the consent dialog and grants the permissions the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** A launched activity, the intent that started it and the requestCode it was started with. */
    static class Screen {
        ActivityController<? extends Activity> controller;
        IntentForResult start;
        boolean stopped;
    }

    private final Deque<Screen> screens = new ArrayDeque<>();
    private final Set<Dialog> seenDialogs = Collections.newSetFromMap(new IdentityHashMap<>());
    private int toasts;
    /** The top activity, or the last one when all have finished. */
    private Activity last;

    @Test
    public void start() throws Exception {
        StandInServer.start();
        long seconds = Long.getLong("start.seconds", 20);
        boolean agree = Boolean.getBoolean("start.agree");
        Application app = RuntimeEnvironment.getApplication();
        launch(StartActivity.class, null);
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs())) {
                if (d.isShowing() && seenDialogs.add(d)) {
                    System.out.println("[start] dialog: " + texts(d.getWindow().getDecorView(), new ArrayList<>())
                            .toString().replace("\n", " / "));
                    View ok = d.findViewById(app.getResources().getIdentifier("ok", "id", app.getPackageName()));
                    if (agree && ok != null) {
                        System.out.println("[start] click ok");
                        ok.performClick();
                    }
                }
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("[start] toast: " + ShadowToast.getTextOfLatestToast());
            }
            do {
                IntentForResult next;
                while ((next = shadowOf(last).getNextStartedActivityForResult()) != null) {
                    Intent intent = next.intent;
                    if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                        String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                        System.out.println("[start] permission request: " + Arrays.toString(names) + (agree ? " -> granted" : ""));
                        // Without agree nothing answers the request, so the asking activity gets
                        // no result; Android always returns one.
                        if (agree) {
                            shadowOf(app).grantPermissions(names);
                            int[] results = new int[names.length];
                            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                            shadowOf(last).receiveResult(intent, Activity.RESULT_OK, new Intent()
                                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
                        }
                    } else if (intent.getComponent() == null) {
                        // An intent without a component is only logged here; Android would resolve
                        // it through intent filters and could start an activity.
                        System.out.println("[start] intent (no activity here): " + intent);
                    } else {
                        launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), next);
                    }
                }
            } while (finishOne());
        }
        screenshot(new File("target/start-screenshot.png"));
    }

    /** Starts the activity on top of the current one, which pauses and stops unless it is finishing. */
    private void launch(Class<? extends Activity> cls, IntentForResult start) {
        Screen previous = screens.peek();
        if (previous != null && !previous.stopped && !previous.controller.get().isFinishing()) {
            previous.controller.pause().stop();
            previous.stopped = true;
        }
        Screen screen = new Screen();
        screen.start = start;
        screen.controller = start == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, start.intent);
        screens.push(screen);
        last = screen.controller.get();
        System.out.println("[start] activity: " + cls.getSimpleName());
        screen.controller.setup();
    }

    /** Destroys the top-most finished activity; a result goes back to the one below, which comes to the top again. */
    private boolean finishOne() {
        for (Screen screen : screens) {
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            boolean wasTop = screens.peek() == screen;
            screens.remove(screen);
            if (!screen.stopped) {
                screen.controller.pause().stop();
            }
            screen.controller.destroy();
            System.out.println("[start] finished: " + activity.getClass().getSimpleName());
            Screen below = screens.peek();
            if (below != null && wasTop) {
                last = below.controller.get();
                if (screen.start != null && screen.start.requestCode >= 0) {
                    shadowOf(last).receiveResult(screen.start.intent,
                            shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                if (below.stopped && !last.isFinishing()) {
                    below.controller.restart().resume();
                    below.stopped = false;
                    System.out.println("[start] back to: " + last.getClass().getSimpleName());
                }
            }
            return true;
        }
        return false;
    }

    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The top activity's window, with a dialog still showing drawn over it in the middle. */
    private void screenshot(File file) throws Exception {
        Activity top = last;
        View decor = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View v = d.getWindow().getDecorView();
            if (d.isShowing() && v.getWidth() > 0) {
                canvas.save();
                canvas.translate((decor.getWidth() - v.getWidth()) / 2f, (decor.getHeight() - v.getHeight()) / 2f);
                v.draw(canvas);
                canvas.restore();
            }
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] top: " + top.getClass().getSimpleName() + ", screenshot " + file.getAbsolutePath());
    }
}
