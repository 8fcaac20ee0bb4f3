package ru.dorrovex.app;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.os.*;
import android.print.*;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.Spooler.class, MainActivityTest.Chooser.class})
public class MainActivityTest
{
    private static final String HOME = "https://dorrovex.ru/crm/";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowActivity shadow;
    private WebView web;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before public void setUp() { start(null); }

    private void start(Bundle saved)
    {
        controller = Robolectric.buildActivity(MainActivity.class);
        if (saved == null) controller.setup(); else controller.setup(saved);
        activity = controller.get();
        shadow = shadowOf(activity);
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        client = shadowOf(web).getWebViewClient();
        chrome = shadowOf(web).getWebChromeClient();
    }

    private boolean open(String url, boolean mainFrame, boolean gesture) { return client.shouldOverrideUrlLoading(web, Screen.request(url, mainFrame, gesture)); }
    private Intent started() { return shadow.getNextStartedActivity(); }

    @Test public void opensCrmKeepsTrustedLinksInsideAndSendsOthersOut()
    {
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        Bundle saved = new Bundle();
        shadowOf(web).pushEntryToHistory(HOME + "deals/7");
        controller.saveInstanceState(saved);
        start(saved);
        assertEquals(HOME + "deals/7", shadowOf(web).getLastLoadedUrl());

        assertFalse(open("https://dorrovex.ru:443/crm/tasks", true, true));
        for (String out : new String[]{"https://example.com/a", "mailto:boss@dorrovex.ru", "tel:+74950000000"})
        {
            assertTrue(open(out, true, true));
            assertEquals(out, started().getDataString());
        }
        for (String blocked : new String[]{"http://dorrovex.ru/crm/", "https://sub.dorrovex.ru/", "https://dorrovex.ru:8443/"}) assertTrue(open(blocked, false, true));
        assertTrue(open("intent://x#Intent;end", true, true));
        assertNull(started());

        // Popups: only with a gesture; the popup's first URL loads inside when trusted.
        assertFalse(chrome.onCreateWindow(web, false, false, null));
        for (String target : new String[]{HOME + "report", "https://example.com/popup"})
        {
            Message message = Message.obtain(new Handler(), 1, web.new WebViewTransport());
            assertTrue(chrome.onCreateWindow(web, false, true, message));
            WebView popup = ((WebView.WebViewTransport) message.obj).getWebView();
            shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, Screen.request(target, true, true));
        }
        assertEquals(HOME + "report", shadowOf(web).getLastLoadedUrl());
        assertEquals("https://example.com/popup", started().getDataString());

        // Back: the page is asked first; only its "false" goes back in the history.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("baHandleBack"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        client.onReceivedSslError(web, new SslErrorHandler(), null);
        assertEquals("Ошибка HTTPS. Проверьте адрес и соединение.", ShadowToast.getTextOfLatestToast());
        client.onReceivedError(web, Screen.request(HOME + "logo.png", false, false), null);
        assertEquals(1, ShadowToast.shownToastCount());
        client.onReceivedError(web, Screen.request(HOME, true, false), null);
        assertEquals("Нет соединения с CRM. Проверьте интернет и откройте приложение снова.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void remindersEntryIsInjectedAndOpensReminders()
    {
        client.onPageFinished(web, "https://example.com/");
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        client.onPageFinished(web, HOME);
        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(script.contains("ba-native://reminders") && script.contains("data:image/png;base64,") && !script.contains("__REMINDER_ICON__"));

        assertTrue(open("ba-native://reminders", true, false));
        assertNull(started());
        assertTrue(open("ba-native://reminders", true, true));
        assertEquals(ReminderActivity.class.getName(), started().getComponent().getClassName());
        web.loadUrl("https://example.com/");
        assertTrue(open("ba-native://reminders", true, true));
        assertNull(started());
    }

    /** Android's print spooler and the WebView's file chooser result, which Robolectric lacks. */
    @Implements(PrintManager.class) public static class Spooler
    {
        static final List<String> jobs = new ArrayList<>();
        @Implementation protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) { jobs.add(name); return null; }
    }
    @Implements(WebChromeClient.FileChooserParams.class) public static class Chooser
    {
        @Implementation protected static Uri[] parseResult(int result, Intent data) { return result != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[]{data.getData()}; }
    }

    @Test public void printsTrustedPageOnGesture()
    {
        Spooler.jobs.clear();
        assertTrue(open("ba-native://print", true, false));
        assertTrue(Spooler.jobs.isEmpty());
        assertTrue(open("ba-native://print", true, true));
        assertEquals(List.of("Бизнес Ассистент"), Spooler.jobs);
        web.loadUrl("https://example.com/");
        assertTrue(open("ba-native://print", true, true));
        assertEquals(1, Spooler.jobs.size());
    }

    @Test public void downloadsTrustedFilesWithCookies()
    {
        CookieManager.getInstance().setCookie(HOME, "sid=42");
        shadowOf(web).getDownloadListener().onDownloadStart(HOME + "files/build.apk?v=2", "agent", "attachment", "application/vnd.android.package-archive", 10);
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "sid=42")));
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/BusinessAssistant.apk"));
        shadowOf(web).getDownloadListener().onDownloadStart("https://example.com/a.pdf", "agent", null, "application/pdf", 10);
        assertEquals("https://example.com/a.pdf", started().getDataString());
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    private static WebChromeClient.FileChooserParams chooser()
    {
        return new WebChromeClient.FileChooserParams()
        {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return null; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    @Test public void uploadsOnlyContentFilesFromTrustedPages()
    {
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        for (String picked : new String[]{"content://media/external/file/5", "file:///sdcard/secret"})
        {
            assertTrue(chrome.onShowFileChooser(web, callback, chooser()));
            ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
            assertEquals(10, picker.requestCode);
            shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
        }
        assertEquals("content://media/external/file/5", answers.get(0)[0].toString());
        assertNull(answers.get(1));
        web.loadUrl("https://example.com/");
        assertFalse(chrome.onShowFileChooser(web, callback, chooser()));
        assertNull(shadow.getNextStartedActivityForResult());
    }

    private static final class Request extends PermissionRequest
    {
        final String origin; final String[] resources; String[] granted; boolean denied;
        Request(String origin, String... resources) { this.origin = origin; this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test public void microphoneOnlyForTrustedAudioRequests()
    {
        Request asked = new Request(HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(asked);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadow.getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(11, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertEquals(List.of(PermissionRequest.RESOURCE_AUDIO_CAPTURE), List.of(asked.granted));

        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Request held = new Request("https://dorrovex.ru", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(held);
        assertEquals(List.of(PermissionRequest.RESOURCE_AUDIO_CAPTURE), List.of(held.granted));
        for (Request refused : new Request[]{new Request("https://example.com", PermissionRequest.RESOURCE_AUDIO_CAPTURE), new Request(HOME, PermissionRequest.RESOURCE_VIDEO_CAPTURE)})
        {
            chrome.onPermissionRequest(refused);
            assertTrue(refused.denied);
            assertNull(refused.granted);
        }
    }
}
