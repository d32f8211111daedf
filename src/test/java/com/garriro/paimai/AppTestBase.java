package com.garriro.paimai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.garriro.paimai.model.User;
import com.garriro.paimai.ui.LoginActivity;
import com.garriro.paimai.ui.MainActivity;
import com.garriro.paimai.ui.SpalshActivity;
import com.garriro.paimai.ui.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import paimai.server.Server;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server replacement on the manifest's host port for each test and drives the app as
 * its host does: the launch intent, started activities, the main looper.
 */
public abstract class AppTestBase {
    protected Server server;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        User.user = null;
        server = Server.start(18080);
    }

    /**
     * The host's part: the JDK has neither libimagepipeline.so nor the native JPEG transcoder, so
     * Fresco is set up again as LApplication does, but with Java heap chunks and the Java transcoder.
     */
    @Before
    public void frescoWithoutNativeLibraries() {
        Context ctx = RuntimeEnvironment.getApplication();
        Fresco.shutDown();
        Fresco.initialize(ctx, ImagePipelineConfig.newBuilder(ctx).setBitmapsConfig(Bitmap.Config.RGB_565)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).build());
    }

    @After
    public void stopAll() {
        for (ActivityController<?> c : controllers) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed by the app itself
            }
        }
        server.stop();
    }

    /** Starts the app from its launch intent, as the host does, and lets the splash fade end. */
    protected Activity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.garriro.paimai");
        assertEquals(SpalshActivity.class.getName(), launch.getComponent().getClassName());
        Activity splash = start(SpalshActivity.class, launch);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        return follow(splash, StartActivity.class);
    }

    /** Pages the guide to its last page and taps its enter button. */
    protected static void enterFromGuide(Activity start) {
        ViewPager pager = (ViewPager) start.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2, false);
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View enter = pager.getChildAt(i).findViewById(R.id.sdv_enter_app);
            if (enter.getVisibility() == View.VISIBLE) {
                enter.performClick();
                return;
            }
        }
        throw new AssertionError("no enter button on the last guide page");
    }

    /** First start through the guide to the home screen. */
    protected MainActivity openHome() {
        Activity start = launch();
        enterFromGuide(start);
        return follow(start, MainActivity.class);
    }

    /** Taps the Me tab, which asks to log in, logs in there and comes back to the home screen. */
    protected MainActivity login(MainActivity main, String phone, String password) {
        tap(main, R.id.btn_me);
        return logIn(follow(main, LoginActivity.class), phone, password);
    }

    /** Logs in on the login screen and comes back to the home screen once it has logged in again. */
    protected MainActivity logIn(LoginActivity login, String phone, String password) {
        type(login, R.id.et_username, phone);
        type(login, R.id.et_password, password);
        tap(login, R.id.btn_login);
        waitFor("login", login::isFinishing);
        MainActivity home = follow(login, MainActivity.class);
        // the new home screen logs in again with the saved credentials
        waitFor("auto-login", () -> User.getInstance().isLogin());
        return home;
    }

    /** Idles the main looper until the condition holds, failing after 10 s. */
    protected void waitFor(String what, Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(10);
            } catch (Exception e) {
                // not there yet
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Starts an activity of the app with the given intent and keeps it for clean-up. */
    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        }
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /** Idles the main looper for a second, so that every answer on its way has come in. */
    protected void settle() throws InterruptedException {
        long until = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < until) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Hands a finished screen's result to the one that asked for it, then resumes that one, as the host does. */
    protected void returnResult(Activity to, Intent request, Activity finished) {
        ActivityController<?> c = controllerOf(to);
        c.pause();
        shadowOf(to).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        c.resume().postResume();
    }

    /** Destroys a screen that has finished, as the host does. */
    protected void destroy(Activity a) {
        ActivityController<?> c = controllerOf(a);
        if (c != null) {
            controllers.remove(c);
            c.pause().stop().destroy();
        }
    }

    /** The controller that started the given screen, or null. */
    protected ActivityController<?> controllerOf(Activity a) {
        for (ActivityController<?> c : controllers) {
            if (c.get() == a) return c;
        }
        return null;
    }

    /** Starts the activity that the given one started last, as the host would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return start(expected, next);
    }

    /** A pull on the refresh layout: its registered listener runs. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }

    /** Requests the server holds: their threads wait for the store, which the test holds. */
    static int heldRequests() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("paimai-server") && t.getState() == Thread.State.BLOCKED) n++;
        }
        return n;
    }

    /**
     * Pulls a paged list to refresh while its next page is on its way. The server is held while the
     * first pull asks for page 1, lets that page be answered, and is held again while the list shows
     * it and asks for page 2; the second pull comes before page 2 is answered.
     */
    protected void pullWhileNextPageWaits(SwipeRefreshLayout list, Callable<Boolean> page1Shown) throws Exception {
        synchronized (server.store) {
            pull(list);
            waitFor("page 1 asked for", () -> heldRequests() > 0);
        }
        // answered, but not yet shown: the list shows it only when the test runs the main looper
        while (heldRequests() > 0) {
            Thread.sleep(5);
        }
        synchronized (server.store) {
            waitFor("page 2 asked for", () -> page1Shown.call() && heldRequests() > 0);
            pull(list);
        }
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static void tap(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
    }
}
