/*
 * Runs the app under Robolectric and drives it from text commands, keeping its own stack of
 * activity controllers and making the lifecycle calls that Android would make as activities start
 * and finish.
 */
package com.norravan.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.norravan.bluex.MainActivity;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the phone that the app runs on: Robolectric is the phone, this class its user's
 * fingers and eyes. It turns Bluetooth on, grants the manifest's permissions as the user once did,
 * puts scales (ScaleStandIn) in range, starts MainActivity and plays the activity stack as Android
 * does. main() reads commands from stdin, one a line: tap ID [ROW], type ID TEXT, back, wait MS,
 * load KG, scale LINE, screen, shot FILE, start.
 */
public class Phone {
    static final int STEP_MS = 5;

    public final List<ScaleStandIn> scales = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrintStream out;

    public Phone(PrintStream out) throws Exception {
        this.out = out;
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public ScaleStandIn inRange(String address, int rssi) {
        ScaleStandIn scale = new ScaleStandIn(address, rssi);
        scales.add(scale);
        return scale;
    }

    /** The scale that the app is connected to, or null. */
    public ScaleStandIn connected() {
        for (ScaleStandIn scale : scales) {
            if (scale.isConnected()) {
                return scale;
            }
        }
        return null;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public void start() {
        launch(new Intent(app, MainActivity.class).setAction(Intent.ACTION_MAIN));
    }

    public <T extends Activity> T start(Class<T> activity, Intent intent) {
        launch(intent.setClass(app, activity));
        return activity.cast(top());
    }

    private void launch(Intent intent) {
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.pause();
        }
        Class<? extends Activity> activity;
        try {
            activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        stack.add(Robolectric.buildActivity(activity, intent).setup());
        if (below != null) {
            below.stop();
        }
        settle();
    }

    /** Starts what the app asked for and closes what it finished, as Android does. */
    public void settle() {
        ShadowLooper.idleMainLooper();
        for (int i = stack.size() - 1; i >= 0; i--) {
            Intent next = shadowOf(stack.get(i).get()).getNextStartedActivity();
            if (next != null) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    launch(next);
                } else {
                    // An intent for another package, or one with no component, is only printed
                    // here; Android would resolve it and start the matching activity, which would
                    // then cover the app's screen.
                    out.println("system: " + next.getAction());
                }
                return;
            }
        }
        if (!stack.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
            finished.pause();
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).restart().resume();
            }
            finished.stop().destroy();
            if (stack.isEmpty()) {
                out.println("app quit");
            }
            settle();
        }
    }

    /** Closes every screen of the app, top first. */
    public void closeAll() {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        while (!stack.isEmpty()) {
            stack.remove(stack.size() - 1).destroy();
        }
    }

    /** Lets ms pass for the app's handlers, its heartbeat thread and the scales. */
    public void waitMs(int ms) {
        for (int passed = 0; passed < ms; passed += STEP_MS) {
            ShadowLooper.idleMainLooper(STEP_MS, TimeUnit.MILLISECONDS);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException quitting) {
                        // The app has just quit this looper.
                    }
                }
            }
            ShadowLooper.idleMainLooper();
        }
        settle();
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public View find(String id) {
        Resources resources = app.getResources();
        int resId = resources.getIdentifier(id, "id", app.getPackageName());
        if (resId == 0) {
            resId = resources.getIdentifier(id, "id", "android");
        }
        Dialog dialog = dialog();
        View view = dialog != null ? dialog.findViewById(resId) : null;
        if (view == null && top() != null) {
            view = top().findViewById(resId);
        }
        return view;
    }

    /** A tap lands only on a shown, enabled and clickable view. */
    public boolean tap(String id) {
        View view = find(id);
        boolean tapped = view != null && view.isShown() && view.isEnabled() && view.isClickable();
        if (tapped) {
            view.performClick();
        } else {
            // The stub drops a tap on a view that is hidden, disabled or not clickable; on Android
            // the touch would still land there and pass up to any parent that handles it.
            out.println("nothing to tap at " + id);
        }
        settle();
        return tapped;
    }

    public void tapRow(String id, int row) {
        ListView list = (ListView) find(id);
        Adapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(row, null, list), row, adapter.getItemId(row));
        settle();
    }

    public void type(String id, String text) {
        ((TextView) find(id)).setText(text);
        settle();
    }

    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            // The stub cancels even a dialog that was made not cancelable; Android's back key
            // cancels a dialog only when it is cancelable.
            dialog.cancel();
        } else if (top() != null) {
            top().onBackPressed();
        } else {
            out.println("no app to go back from");
        }
        settle();
    }

    /** The top screen as its user reads it. */
    public String screen() {
        StringBuilder text = new StringBuilder();
        if (top() == null) {
            return "(no app)\n";
        }
        text.append("== ").append(top().getClass().getSimpleName()).append(" ==\n");
        describe(top().getWindow().getDecorView(), text);
        Dialog dialog = dialog();
        if (dialog != null) {
            text.append("dialog:\n");
            describe(dialog.getWindow().getDecorView(), text);
        }
        ScaleStandIn scale = connected();
        if (scale != null) {
            text.append("connected to the scale at ").append(scale.address).append('\n');
        }
        return text.toString();
    }

    private void describe(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        String name = view.getId() == View.NO_ID ? null : entryName(view.getId());
        if (view instanceof ListView) {
            Adapter adapter = ((ListView) view).getAdapter();
            for (int row = 0; adapter != null && row < adapter.getCount(); row++) {
                StringBuilder line = new StringBuilder();
                texts(adapter.getView(row, null, (ListView) view), line);
                text.append(name).append('[').append(row).append("]:").append(line).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), text);
            }
        } else if (view instanceof TextView) {
            text.append(name == null ? "text" : name).append(": ").append(((TextView) view).getText().toString().replace("\n", "\\n"));
            if (view instanceof Button) {
                text.append(String.format(" (#%06X)", ((Button) view).getCurrentTextColor() & 0xFFFFFF));
            }
            text.append('\n');
        } else if (name != null && view instanceof ImageView) {
            text.append(name).append(": [").append(drawableName(((ImageView) view).getDrawable())).append("]\n");
        }
    }

    private void texts(View view, StringBuilder line) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), line);
            }
        } else if (view instanceof TextView) {
            line.append(' ').append(((TextView) view).getText());
        }
    }

    private String entryName(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    public String drawableName(Drawable drawable) {
        if (drawable == null) {
            return "none";
        }
        int resId = shadowOf(drawable).getCreatedFromResId();
        String name = resId == 0 ? null : entryName(resId);
        return name == null ? "drawable" : name;
    }

    public void shot(File file) throws Exception {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    /** One command line; false when it is not known. */
    public boolean run(String line) throws Exception {
        String[] word = line.trim().split(" ", 3);
        switch (word[0]) {
            case "tap":
                if (word.length == 3) {
                    tapRow(word[1], Integer.parseInt(word[2]));
                } else {
                    tap(word[1]);
                }
                return true;
            case "type":
                type(word[1], word.length == 3 ? word[2] : "");
                return true;
            case "back":
                back();
                return true;
            case "wait":
                // The app's own threads sleep in real time, so the user's wait lasts as long.
                int ms = Integer.parseInt(word[1]);
                long until = System.currentTimeMillis() + ms;
                waitMs(ms);
                Thread.sleep(Math.max(0, until - System.currentTimeMillis()));
                return true;
            case "load":
            case "scale":
                ScaleStandIn scale = connected();
                if (scale == null) {
                    out.println("no scale is connected");
                } else if (word[0].equals("load")) {
                    scale.setLoad(Double.parseDouble(word[1]));
                } else {
                    scale.send(line.trim().substring(6));
                }
                return true;
            case "screen":
                out.print(screen());
                return true;
            case "shot":
                shot(new File(word[1]));
                return true;
            case "start":
                start();
                return true;
            default:
                return line.trim().isEmpty() || line.startsWith("#");
        }
    }

    /** The session: two scales in range, the app started, then the user's commands from stdin. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        @Test
        public void run() throws Exception {
            Phone phone = new Phone(System.out);
            phone.inRange("C0:FF:EE:00:00:01", -67);
            phone.inRange("C0:FF:EE:00:00:02", -80);
            phone.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                System.out.println("> " + line);
                int toasts = ShadowToast.shownToastCount();
                if (!phone.run(line)) {
                    System.out.println("unknown command: " + line);
                }
                if (ShadowToast.shownToastCount() > toasts) {
                    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                }
            }
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
