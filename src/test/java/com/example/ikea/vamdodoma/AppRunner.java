package com.example.ikea.vamdodoma;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.ikea.vamdodoma.api.newApi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as its host would under Robolectric: starts MainActivity, follows the activity it
 * starts for a result, lets the looper and the network tasks settle (bounded), and finds views.
 */
public final class AppRunner {
    private AppRunner() {
    }

    /**
     * Runs the main looper until done() holds or ms pass; returns done(). The looper's clock moves
     * on with real time, so delayed messages and animations (image fades) run as on a device.
     */
    public static boolean settle(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Lets pending network work finish: idles for a while even when nothing is awaited. */
    public static void pause(long ms) {
        settle(() -> false, ms);
    }

    /** Holds the app's AsyncTasks, which run one at a time, until the latch is counted down. */
    public static CountDownLatch holdTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        return hold;
    }

    /** Saves a chosen city as a finished first run does, so MainActivity starts without Intro. */
    public static void presetCity(String key, String name, boolean obi, boolean zara) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("cityName", name).putString("cityKey", key)
                .putBoolean("obi", obi).putBoolean("zara", zara).commit();
    }

    /**
     * Starts MainActivity; first installs Picasso's provider, which the host starts from the manifest,
     * and gives the shown window the focus, as the system does (key events reach only a focused window).
     */
    public static ActivityController<MainActivity> launch(Intent intent) {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        return (intent == null ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent)).setup().windowFocusChanged(true);
    }

    /** Delivers the result of an activity that main started for a result, as the host does. */
    public static void deliverResult(Activity main, Intent request, Activity finished) {
        ShadowActivity s = shadowOf(finished);
        shadowOf(main).receiveResult(request, s.getResultCode(), s.getResultIntent());
    }

    public static Fragment current(Activity a) {
        return a.getFragmentManager().findFragmentById(R.id.flContent);
    }

    /** All views below root that are of the given type. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** The first shown TextView whose text contains s, or null. */
    public static TextView text(View root, String s) {
        for (TextView t : views(root, TextView.class))
            if (t.isShown() && t.getText().toString().contains(s)) return t;
        return null;
    }

    /** Taps the list row that holds this view (or the view itself when it is in no list). */
    public static void tapRow(View v) {
        View row = v;
        while (row.getParent() instanceof View && !(row.getParent() instanceof android.support.v7.widget.RecyclerView))
            row = (View) row.getParent();
        (row.getParent() instanceof View ? row : v).performClick();
    }

    /** Draws the activity's window into target/<name>.png. */
    public static File screenshot(Activity a, String name) throws Exception {
        View decor = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        File f = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /**
     * Taps v with a finger: a down and an up at its centre, given to the list that holds it (or to
     * v itself), then lets the double-tap wait pass so that single taps are confirmed.
     */
    public static void touch(View v) {
        View target = v;
        while (!(target instanceof android.support.v7.widget.RecyclerView) && target.getParent() instanceof View)
            target = (View) target.getParent();
        if (!(target instanceof android.support.v7.widget.RecyclerView)) target = v;
        int[] a = new int[2], b = new int[2];
        v.getLocationInWindow(a);
        target.getLocationInWindow(b);
        float x = a[0] - b[0] + v.getWidth() / 2f, y = a[1] - b[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
    }

    /** The first shown TextView whose whole text is s, or null. */
    public static TextView textIs(View root, String s) {
        for (TextView t : views(root, TextView.class))
            if (t.isShown() && t.getText().toString().equals(s)) return t;
        return null;
    }

    /**
     * Back with a non-empty back stack, as the platform's Activity.onBackPressed does it (it pops
     * the framework fragments' back stack; Robolectric's shadow of it only finishes the activity).
     */
    public static void pressBack(Activity a) {
        a.getFragmentManager().popBackStackImmediate();
    }

    /** Starts the app with the city already chosen (as after the first run) and waits for the main screen. */
    public static MainActivity startApp() {
        // An earlier test's tasks finish and deliver first, as they would in a process of their own.
        java.util.concurrent.FutureTask<Void> quiet = new java.util.concurrent.FutureTask<>(() -> null);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(quiet);
        try {
            quiet.get(30, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        presetCity("msk", "Москва", true, true);
        MainActivity main = launch(null).get();
        if (!settle(() -> current(main) instanceof com.example.ikea.vamdodoma.fragment.main.FragmentMain
                && com.example.ikea.vamdodoma.object.User.isToken(), 30000))
            throw new AssertionError("main screen did not come");
        return main;
    }

    /** Picks a drawer item as a user does. */
    public static void drawerItem(MainActivity main, int id) {
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Focuses the field and types s one character at a time at the cursor, as a keyboard does. */
    public static void type(android.widget.EditText e, String s) {
        e.requestFocus();
        for (char c : s.toCharArray()) e.getText().insert(Math.max(0, e.getSelectionEnd()), String.valueOf(c));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown view with this id below the current screen, found by id and cast. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Activity a, int id) {
        return (T) current(a).getView().findViewById(id);
    }

    /** On the shown profile login form: types the phone (10 digits after +7) and password, taps "Войти". */
    public static void login(MainActivity main, String digits, String password) {
        type(find(main, R.id.editText_profile_login), digits);
        type(find(main, R.id.editText_profile_password), password);
        find(main, R.id.profile_button).performClick();
    }

    /** The error that the TextInputLayout with this id shows on the current screen, or null. */
    public static String error(Activity a, int layoutId) {
        CharSequence e = ((android.support.design.widget.TextInputLayout) find(a, layoutId)).getError();
        return e == null ? null : e.toString();
    }

    /** True once the profile screen shows the logged-in user's data. */
    public static boolean profileShown(Activity a) {
        return current(a) instanceof com.example.ikea.vamdodoma.fragment.profile.FragmentProfile
                && current(a).getView() != null && find(a, R.id.LayoutProfile).isShown();
    }

    /** Calls the shop API directly (as the app would) and returns the reply's text. */
    public static String api(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** The count that the toolbar's basket badge draws ("" when it draws none). */
    public static String badge(Activity a) throws Exception {
        android.support.v7.widget.Toolbar bar = a.findViewById(R.id.toolbar);
        android.graphics.drawable.Drawable d = ((android.graphics.drawable.LayerDrawable) bar.getMenu()
                .findItem(R.id.menu_basket).getIcon()).findDrawableByLayerId(R.id.ic_badge);
        java.lang.reflect.Field draw = d.getClass().getDeclaredField("draw"), text = d.getClass().getDeclaredField("text");
        draw.setAccessible(true);
        text.setAccessible(true);
        return draw.getBoolean(d) ? (String) text.get(d) : "";
    }

    /** Picks the item with this title in the popup menu shown last. */
    public static void popupItem(String title) {
        android.widget.ListView list = views(shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView(), android.widget.ListView.class).get(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (String.valueOf(list.getAdapter().getItem(i)).equals(title)) {
                list.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no popup item " + title);
    }

    /** Runs r with the network lost: the app's requests go to a closed port. */
    public static void offline(Runnable r) {
        String port = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyPort", "1");
        try {
            r.run();
        } finally {
            System.setProperty("https.proxyPort", port);
        }
    }

    /**
     * Makes the app's Retrofit call `method` answer with HTTP `status`, or fail as without a
     * network (0); a null method gives the app its real client back.
     */
    @SuppressWarnings("unchecked")
    public static void answer(String method, int status) throws Exception {
        newApi real = MyApplication.getApi();
        Field api = MyApplication.class.getDeclaredField("api");
        api.setAccessible(true);
        api.set(null, method == null ? null : Proxy.newProxyInstance(newApi.class.getClassLoader(), new Class<?>[]{newApi.class},
                (p, m, a) -> !m.getName().equals(method) ? m.invoke(real, a)
                        : Proxy.newProxyInstance(Call.class.getClassLoader(), new Class<?>[]{Call.class}, (call, cm, ca) -> {
                    if (cm.getName().equals("enqueue")) new Handler(Looper.getMainLooper()).post(() -> {
                        Callback<Object> back = (Callback<Object>) ca[0];
                        if (status == 0) back.onFailure((Call<Object>) call, new IOException("no network"));
                        else back.onResponse((Call<Object>) call, Response.error(status, ResponseBody.create(null, "")));
                    });
                    return null;
                })));
    }
}
