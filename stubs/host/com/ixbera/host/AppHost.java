/*
 * Stand-in for the Android device that hosts the app: under Robolectric it runs the activities the app starts
 * (results go back to the caller), the services it starts (one running instance each), grants the permissions it asks for, and lets the
 * main looper run while the stand-in server answers. Used by the start command and by the tests.
 */
package com.ixbera.host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        /** Resumed and not yet paused: as on the device, only such a screen is paused and stopped. */
        boolean shown = true;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }

        void hide() {
            if (shown)
                controller.pause().stop();
            shown = false;
        }
    }

    private final Deque<Screen> stack = new ArrayDeque<>();
    private final java.util.Map<String, ServiceController<? extends Service>> running = new java.util.HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private Object lastPermissionRequest;
    /** Told of each screen the app opens, once it is shown. */
    public java.util.function.Consumer<Activity> onScreen = activity -> { };

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** Starts an activity as the launcher would. */
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return cls.cast(open(cls, intent == null ? new Intent(app, cls) : intent, -1));
    }

    private Activity open(Class<? extends Activity> cls, Intent intent, int requestCode) {
        // As the device: CLEAR_TASK finishes every screen, CLEAR_TOP those above an open instance and it too unless SINGLE_TOP,
        // REORDER_TO_FRONT brings an open instance to the top; an instance kept open gets the intent through onNewIntent.
        int flags = intent.getFlags();
        Screen open = null;
        for (Screen screen : stack)
            if (open == null && screen.controller.get().getClass() == cls && !screen.controller.get().isFinishing())
                open = screen;
        boolean clearTask = (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        boolean clearTop = !clearTask && open != null && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        boolean keep = !clearTask && open != null && (flags & (clearTop ? Intent.FLAG_ACTIVITY_SINGLE_TOP : Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0;
        for (java.util.Iterator<Screen> it = stack.iterator(); it.hasNext() && (clearTask || clearTop); ) {
            Screen screen = it.next();
            if (screen == open && keep)
                break;
            it.remove();
            screen.controller.get().finish();
            screen.hide();
            screen.controller.destroy();
            if (screen == open && clearTop)
                break;
        }
        if (!stack.isEmpty())
            stack.peek().hide();
        if (keep) {
            stack.remove(open);
            stack.push(open);
            open.controller.restart().start().newIntent(intent).resume();
            open.shown = true;
            return open.controller.get();
        }
        // Robolectric answers isTaskRoot() true unless told: the task root is the screen opened when no other is open.
        boolean root = true;
        for (Screen screen : stack)
            root &= screen.controller.get().isFinishing();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.push(new Screen(controller, requestCode));
        shadowOf(controller.get()).setIsTaskRoot(root);
        controller.setup();
        onScreen.accept(controller.get());
        return controller.get();
    }

    /**
     * Lets the app run for about ms of real time, as the device would while the server answers. A step that takes
     * over a second (the process stalled, as on a busy machine) does not count.
     */
    public void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        for (long now = System.currentTimeMillis(), step; now < end; now += step) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            grantAskedPermissions();
            runStartedServices();
            while (follow()) ;
            closeFinished();
            step = System.currentTimeMillis() - now;
            if (step > 1000)
                end += step;
        }
    }

    /** Lets the app run until the condition holds (at most 10 s). */
    public void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++)
            settle(250);
    }

    /** Opens the next activity the app started; false when it started none. */
    private boolean follow() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        Intent next = shadowApp.getNextStartedActivity();
        if (next == null)
            return false;
        int requestCode = -1;
        Activity from = current();
        if (from != null) {
            ShadowActivity.IntentForResult forResult = shadowOf(from).peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent == next) {
                shadowOf(from).getNextStartedActivityForResult();
                requestCode = forResult.requestCode;
            }
        }
        ComponentName component = next.getComponent();
        if (component == null)
            component = next.resolveActivity(app.getPackageManager());
        if (component == null || classFor(component) == null) {
            System.out.println("(outside the app: " + next + ")");
            return true;
        }
        open(classFor(component).asSubclass(Activity.class), next, requestCode);
        return true;
    }

    private Class<?> classFor(ComponentName component) {
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void grantAskedPermissions() {
        Activity activity = current();
        if (activity == null)
            return;
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == lastPermissionRequest)
            return;
        lastPermissionRequest = request;
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    /** Runs the services the app started, one instance per service as Android keeps it, until stopped. */
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> stopped = intent.getComponent() == null ? null : running.remove(intent.getComponent().getClassName());
            if (stopped != null)
                stopped.destroy();
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                java.util.List<android.content.pm.ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
                if (found.isEmpty())
                    continue;
                component = new ComponentName(app.getPackageName(), found.get(0).serviceInfo.name);
            }
            ServiceController<? extends Service> controller = running.get(component.getClassName());
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
                running.put(component.getClassName(), controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
            if (shadowOf(controller.get()).isStoppedBySelf())
                running.remove(component.getClassName()).destroy();
        }
        java.util.List<ActivityManager.RunningServiceInfo> infos = new java.util.ArrayList<>();
        for (String name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(infos);
    }

    private void closeFinished() {
        boolean top = true;
        for (java.util.Iterator<Screen> it = stack.iterator(); it.hasNext(); ) {
            Screen done = it.next();
            if (!done.controller.get().isFinishing()) {
                top = false;
                continue;
            }
            it.remove();
            ShadowActivity shadow = shadowOf(done.controller.get());
            done.hide();
            done.controller.destroy();
            if (!top || stack.isEmpty())
                continue;
            Screen below = stack.peek();
            if (done.requestCode >= 0)
                shadowOf(below.controller.get()).receiveResult(done.controller.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
            if (!below.controller.get().isFinishing()) {
                below.controller.restart().start().resume();
                below.shown = true;
            }
        }
    }

    /** The texts on the screen, one line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() == 0 && view instanceof EditText ? tv.getHint() : tv.getText();
            if (text != null && text.length() > 0)
                out.append('[').append(text).append("] ");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Prints the screen and saves a picture of it. */
    public static void show(Activity activity, File dir, int number) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + number + ": " + activity.getClass().getSimpleName() + "  " + texts(root));
        if (root.getWidth() == 0)
            return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, number + "-" + activity.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
