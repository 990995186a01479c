package com.example.ikea.vamdodoma;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as its host would under Robolectric: starts MainActivity, follows the activity it
 * starts for a result, lets the looper and the network tasks settle (bounded), and finds views.
 */
public final class AppRunner {
    private AppRunner() {
    }

    /** Idles the main looper until done() holds or ms pass; returns done(). */
    public static boolean settle(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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

    /** Saves a chosen city as a finished first run does, so MainActivity starts without Intro. */
    public static void presetCity(String key, String name, boolean obi, boolean zara) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("cityName", name).putString("cityKey", key)
                .putBoolean("obi", obi).putBoolean("zara", zara).commit();
    }

    /** Starts MainActivity; first installs Picasso's provider, which the host starts from the manifest. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        return (intent == null ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent)).setup();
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

    /** Taps a RecyclerView row with a down/up touch at its centre, as RecyclerClickListener needs. */
    public static void touchRow(View row) {
        View list = (View) row.getParent();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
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

    /** Picks a drawer item, as a tap on it in the navigation drawer does. */
    public static void drawer(MainActivity main, int itemId) {
        android.support.design.widget.NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(itemId));
    }
}
