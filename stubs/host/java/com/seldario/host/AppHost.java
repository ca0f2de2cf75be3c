package com.seldario.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldario.stubs.server.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android host: plays the part of the device and of Android's activity and
 * service managers for the start command and the tests, which Robolectric alone does not
 * (it only records started activities and services). Starts the API server replacement where
 * the app's server setting, the system property com.seldario.small.server, points (pom.xml sets
 * it to 127.0.0.1).
 */
public class AppHost {
    /** The server's clock; the tests may move it. */
    public static long serverTime = 1797387600000L; // 2026-12-16 10:20 in China, a Wednesday
    public static final String DEVICE_ID = "860000000000001";
    private static ApiServer server;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** The server replacement, started once on the port of the app's server setting. */
    public static synchronized ApiServer server() {
        if (server == null) {
            try {
                server = new ApiServer(new File("stubs/server/data"), () -> serverTime);
                server.start(java.net.URI.create(System.getProperty("com.seldario.small.server")).getPort());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return server;
    }

    /** Gives the stand-in phone its device id; the application itself comes from the manifest. */
    public AppHost() {
        server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
    }

    /** Ends the app's run, as a process dies: its activities and services are destroyed. */
    public void close() {
        clearAbove(-1);
        services.values().forEach(ServiceController::destroy);
        services.clear();
    }

    /** Starts MainActivity from the launcher intent, as the home screen would. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launcher, -1);
    }

    /** The activity in front. */
    public Activity front() {
        settle();
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T front(Class<T> type) {
        Activity a = front();
        if (!type.isInstance(a)) {
            throw new AssertionError("in front: " + (a == null ? "nothing" : a.getClass().getSimpleName())
                    + ", expected " + type.getSimpleName());
        }
        return (T) a;
    }

    /** Runs the main looper until the condition holds or 10 s pass, handling what the app started. */
    public boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
            // the device's clock moves on while the user waits, so delayed work comes due
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
    }

    /** Lets pending work and answers already back run, and carries out what the app asked for. */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!step()) {
                return;
            }
        }
    }

    private boolean step() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean changed = false;
        // Robolectric records binds among the started services; a new connection marks one of them
        List<Intent> started = new ArrayList<>();
        Intent service;
        while ((service = app.getNextStartedService()) != null) {
            started.add(service);
        }
        // the bound list drops a connection when it unbinds, so new ones are told by identity
        for (ServiceConnection connection : app.getBoundServiceConnections()) {
            if (!boundNow.add(connection)) {
                continue;
            }
            Intent bind = started.remove(started.size() - 1);
            ServiceController<? extends Service> c = service(bind);
            if (bindings++ == 0) {
                c.bind();
            }
            changed = true;
        }
        for (Intent intent : started) {
            service(intent).startCommand(0, ++startId);
            changed = true;
        }
        int unbound = app.getUnboundServiceConnections().size();
        for (; unboundSeen < unbound; unboundSeen++) {
            if (boundNow.remove(app.getUnboundServiceConnections().get(unboundSeen)) && --bindings == 0) {
                services.values().forEach(ServiceController::unbind);
            }
        }
        ShadowActivity.IntentForResult next;
        while (probe != null && (next = shadowOf(probe).getNextStartedActivityForResult()) != null) {
            start(next.intent, next.requestCode);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing() || c.get().isDestroyed()) {
                stack.remove(i);
                boolean top = i == stack.size();
                Activity a = c.get();
                if (top) {
                    c.pause();
                }
                Integer request = requestCodes.remove(a);
                // the caller gets the result even when the finished one was not in front
                if (i > 0 && request != null && request >= 0) {
                    shadowOf(stack.get(i - 1).get()).callOnActivityResult(request,
                            shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                }
                if (top && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
                if (!a.isDestroyed()) {
                    c.stop().destroy();
                }
                changed = true;
            }
        }
        return changed;
    }

    private int unboundSeen, bindings, startId;
    private final Set<ServiceConnection> boundNow = new HashSet<>();
    /** Any activity: its shadow reads the starts that Robolectric records for the whole app. */
    private Activity probe;

    private ServiceController<? extends Service> service(Intent intent) {
        ComponentName name = intent.getComponent();
        if (name == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
            name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        ServiceController<? extends Service> c = services.get(name.getClassName());
        if (c == null) {
            try {
                c = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            services.put(name.getClassName(), c);
        }
        c.withIntent(intent);
        return c;
    }

    /** Starts an activity with the app's own intent, honouring its launch mode and the flags the app uses. */
    private Activity start(Intent intent, int requestCode) {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        int flags = intent.getFlags();
        ActivityController<? extends Activity> existing = null;
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getClass().getName().equals(info.name) && !c.get().isFinishing()) {
                existing = c;
            }
        }
        boolean reuse = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || info.launchMode != ActivityInfo.LAUNCH_MULTIPLE;
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            clearAbove(-1);
            existing = null;
        } else if (existing != null && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            clearAbove(stack.indexOf(existing) - (reuse ? 0 : 1));
            existing = reuse ? existing : null;
        }
        // with PREVIOUS_IS_TOP the starter, about to finish, does not count: the one beneath is the top
        int top = stack.size() - ((flags & Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP) != 0 ? 2 : 1);
        if (existing != null && reuse && top >= 0 && existing == stack.get(top)) {
            existing.newIntent(intent);
            if (top == stack.size() - 1) {
                existing.resume();
            }
            return existing.get();
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause();
        }
        ActivityController<? extends Activity> c;
        try {
            c = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        stack.add(c);
        probe = c.get();
        requestCodes.put(c.get(), requestCode);
        c.setup();
        if (stack.size() > 1) {
            ActivityController<? extends Activity> under = stack.get(stack.size() - 2);
            if (!under.get().isFinishing()) {
                under.stop();
            }
        }
        return c.get();
    }

    /** Finishes and destroys every activity above the given index. */
    private void clearAbove(int index) {
        for (int i = stack.size() - 1; i > index; i--) {
            ActivityController<? extends Activity> c = stack.remove(i);
            c.get().finish();
            c.pause().stop().destroy();
        }
    }

    /** The texts on the screen, in layout order, of the visible views. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Saves a PNG of the activity's window (native graphics). */
    public static void screenshot(Activity a, File file) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
