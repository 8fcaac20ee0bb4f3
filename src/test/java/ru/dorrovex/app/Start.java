package ru.dorrovex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric stands for Android. The launcher activity is resolved from the manifest
 * as Android's launcher does, started, and the reminders entry of the CRM page is tapped; each
 * screen prints what it shows. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test public void launch() throws Exception
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        System.out.println("Launcher activity: " + info.activityInfo.name);
        Activity main = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        WebView web = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("CRM screen loads: " + shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Screen.request("ba-native://reminders", true, true));
        Activity screen = Robolectric.buildActivity(ReminderActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        System.out.println("Reminders screen shows:");
        for (TextView view : Screen.all(screen.getWindow().getDecorView(), TextView.class, new ArrayList<>())) System.out.println("  " + view.getText());
    }
}
