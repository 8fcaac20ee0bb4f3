package ru.dorrovex.app;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertNotNull;

/** Test helpers: views found by their text, as a user finds them, and the WebView's requests. */
final class Screen
{
    /**
     * Robolectric gives each test a new application, while ReminderStore's singleton is static:
     * the store is built again on it. Exact alarms are allowed, as the reminders screen asks.
     */
    static ReminderStore freshStore() throws Exception
    {
        java.lang.reflect.Field singleton = ReminderStore.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true);
        return ReminderStore.get(org.robolectric.RuntimeEnvironment.getApplication());
    }

    static <T extends View> List<T> all(View view, Class<T> type, List<T> found)
    {
        if (type.isInstance(view) && view.isShown()) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    static TextView find(Activity activity, String text) { return find(activity.getWindow().getDecorView(), text); }
    static void tap(Activity activity, String text) { tap(activity.getWindow().getDecorView(), text); }

    static TextView find(View root, String text)
    {
        for (TextView view : all(root, TextView.class, new ArrayList<>())) if (view.getText().toString().startsWith(text)) return view;
        return null;
    }

    static void tap(View root, String text)
    {
        TextView view = find(root, text);
        assertNotNull("no view shows " + text, view);
        // A tap on a plain text lands on the nearest clickable view around it, such as a list row.
        View target = view;
        while (!target.isClickable()) target = (View) target.getParent();
        target.performClick();
    }

    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture)
    {
        return new WebResourceRequest()
        {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
