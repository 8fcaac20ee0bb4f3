/*
 * Hosts the CRM site in one WebView and connects it to native printing, the reminders screen, file
 * picking, microphone access, downloads and back navigation. The WebViewClient keeps trusted pages
 * in place and sends other top-level links to external(); ba-native links start printing or the
 * reminders activity only on a user gesture from a trusted page. File chooser and microphone
 * requests wait in the chooser and microphone fields until onActivityResult (code 10) or
 * onRequestPermissionsResult (code 11) answers them, and onDestroy answers any still waiting.
 * After each trusted page finishes, a script built from an asset with an embedded icon is run in
 * the page, and lifecycle events are passed on to the updater.
 */
package ru.dorrovex.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class MainActivity extends Activity
{
    /**
     * Start page, loaded only when there is no saved WebView state to restore.
     */
    private static final String HOME = "https://dorrovex.ru/crm/";
    private WebView web;
    /**
     * Pending file chooser callback from the page; only one is held, and it is cleared once
     * answered.
     */
    private ValueCallback<Uri[]> chooser;
    /**
     * WebView microphone request waiting on the RECORD_AUDIO dialog; a newer request denies and
     * replaces it.
     */
    private PermissionRequest microphone;
    private AppUpdater updater;
    /**
     * Injection script, built on first use and reused after every later trusted page load.
     */
    private String reminderHook;

    /**
     * Only https on host dorrovex.ru counts as the app's own site, with no port or port 443
     * (getPort() is -1 when none is given). Subdomains, http and other ports all fail the check.
     */
    private boolean trusted(Uri uri)
    {
        return uri != null && "https".equals(uri.getScheme()) && "dorrovex.ru".equalsIgnoreCase(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * Opens a non-app link in another app. Only https, mailto and tel are passed on; any other
     * scheme, such as http, is dropped silently, and a failed launch shows a toast instead of
     * crashing.
     */
    private void external(Uri uri)
    {
        if (uri == null || !("https".equals(uri.getScheme()) || "mailto".equals(uri.getScheme()) || "tel".equals(uri.getScheme()))) return;
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (Exception ignored) { Toast.makeText(this, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show(); }
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        updater = new AppUpdater(this);
        web = new WebView(this);
        web.setBackgroundColor(0xFF0D1117);
        setContentView(web);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        // Pages loaded over https cannot pull in http subresources.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setMediaPlaybackRequiresUserGesture(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // With multiple windows on, target=_blank links and window.open reach onCreateWindow below
        // instead of navigating in place.
        s.setSupportMultipleWindows(true);
        web.setWebViewClient(new WebViewClient()
        {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                if ("ba-native".equals(request.getUrl().getScheme()) && "print".equals(request.getUrl().getHost()))
                {
                    // getUrl() is null before the first load; the empty string then parses to a
                    // Uri with no scheme, which trusted() rejects.
                    if (request.hasGesture() && trusted(Uri.parse(view.getUrl() == null ? "" : view.getUrl())))
                    {
                        PrintManager pm = (PrintManager)getSystemService(PRINT_SERVICE);
                        pm.print("Бизнес Ассистент", web.createPrintDocumentAdapter("Заметка"), new PrintAttributes.Builder().build());
                    }
                    return true;
                }
                if ("ba-native".equals(request.getUrl().getScheme()) && "reminders".equals(request.getUrl().getHost()))
                {
                    if (request.isForMainFrame() && request.hasGesture() && trusted(Uri.parse(view.getUrl() == null ? "" : view.getUrl()))) startActivity(new Intent(MainActivity.this, ReminderActivity.class));
                    return true;
                }
                // Returning false lets trusted URLs load in the WebView. Everything else is
                // blocked, and only top-level navigations go to external(), so subframe loads to
                // other hosts just fail.
                if (trusted(request.getUrl())) return false;
                if (request.isForMainFrame()) external(request.getUrl());
                return true;
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // Every certificate error cancels the load; no path lets it continue.
                handler.cancel();
                Toast.makeText(MainActivity.this, "Ошибка HTTPS. Проверьте адрес и соединение.", Toast.LENGTH_LONG).show();
            }
            @Override public void onPageFinished(WebView view, String url)
            {
                // Cookies are flushed to disk so the session survives the process being killed.
                CookieManager.getInstance().flush();
                // The script runs again after every trusted page because a new page load discards
                // earlier page JavaScript.
                if (trusted(Uri.parse(url))) injectReminderMenu();
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                // Failed subresources are ignored; only a main-frame failure shows the toast.
                if (request.isForMainFrame()) Toast.makeText(MainActivity.this, "Нет соединения с CRM. Проверьте интернет и откройте приложение снова.", Toast.LENGTH_LONG).show();
            }
        });
        web.setWebChromeClient(new WebChromeClient()
        {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params)
            {
                // Returning false on an untrusted page makes the WebView treat the request as
                // cancelled.
                if (!trusted(Uri.parse(view.getUrl() == null ? "" : view.getUrl()))) return false;
                // An earlier callback gets null before it is replaced, so the earlier input is not
                // left waiting.
                if (chooser != null) chooser.onReceiveValue(null);
                chooser = callback;
                try
                {
                    Intent i = params.createIntent();
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(i, 10);
                }
                catch (Exception ex) { chooser.onReceiveValue(null); chooser = null; }
                return true;
            }
            @Override public void onPermissionRequest(PermissionRequest request)
            {
                runOnUiThread(() ->
                {
                    // The requesting origin and the page currently shown must both be trusted.
                    if (!trusted(request.getOrigin()) || !trusted(Uri.parse(web.getUrl() == null ? "" : web.getUrl()))) { request.deny(); return; }
                    boolean audio = false;
                    // A request without audio capture is denied; one that also asks for video is
                    // granted audio only.
                    for (String r : request.getResources()) if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) audio = true;
                    if (!audio) { request.deny(); return; }
                    // If RECORD_AUDIO is already held, the request is granted at once. Otherwise
                    // it is kept and the user is asked with code 11.
                    if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED) request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                    else { if (microphone != null) microphone.deny(); microphone = request; requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 11); }
                });
            }
            // Dropping the reference stops onRequestPermissionsResult from answering a request the
            // WebView has withdrawn.
            @Override public void onPermissionRequestCanceled(PermissionRequest request) { if (microphone == request) microphone = null; }
            // Only popup views are destroyed here; the main WebView lives until onDestroy.
            @Override public void onCloseWindow(WebView window) { if (window != web) window.destroy(); }
            @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean user, Message msg)
            {
                // Windows opened without a user gesture are refused.
                if (!user) return false;
                final WebView popup = new WebView(MainActivity.this);
                // The popup is never shown. It only catches the first URL the new window navigates
                // to, loads it in the main WebView if trusted or passes it to external(), then
                // destroys itself. For example, window.open on /crm/report at the home host opens
                // that page in the main view.
                popup.setWebViewClient(new WebViewClient() { @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { Uri u = r.getUrl(); if (trusted(u)) web.loadUrl(u.toString()); else external(u); v.destroy(); return true; } });
                ((WebView.WebViewTransport)msg.obj).setWebView(popup); msg.sendToTarget(); return true;
            }
        });
        web.setDownloadListener((url, userAgent, disposition, mime, length) -> download(url, mime, disposition));
        // restoreState returns null when the bundle holds no usable state, and HOME loads in that
        // case.
        if (savedInstanceState == null || web.restoreState(savedInstanceState) == null) web.loadUrl(HOME);
    }

    /**
     * Any failure, such as a missing asset or an icon that fails to decode, is swallowed, so the
     * page still loads without the script.
     */
    private void injectReminderMenu()
    {
        try {
            if (reminderHook == null) {
                BitmapFactory.Options iconOptions = new BitmapFactory.Options();
                // inSampleSize 8 decodes the icon at one eighth of its width and height (1/64 of
                // the pixels), which keeps the data URL short.
                iconOptions.inSampleSize = 8;
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.reminder_icon, iconOptions);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value has no effect; the bitmap is recycled
                // because only its bytes are needed.
                icon.compress(Bitmap.CompressFormat.PNG, 100, out); icon.recycle();
                // NO_WRAP keeps the base64 on one line so it can sit inside a JavaScript string.
                String iconData = "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                try (InputStream input = getAssets().open("native-reminders.js"); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] data = new byte[4096];
                    int count;
                    while ((count = input.read(data)) != -1) output.write(data, 0, count);
                    // Every occurrence of the placeholder is replaced with the icon data URL.
                    reminderHook = output.toString("UTF-8").replace("__REMINDER_ICON__", iconData);
                }
            }
            web.evaluateJavascript(reminderHook, null);
        } catch (Exception ignored) {}
    }

    /**
     * Called by the WebView download listener. URLs that are not trusted go to external(), which
     * opens only https, mailto and tel.
     */
    private void download(String url, String mime, String disposition)
    {
        Uri uri = Uri.parse(url);
        if (!trusted(uri)) { external(uri); return; }
        try
        {
            DownloadManager.Request r = new DownloadManager.Request(uri);
            // The session cookies and the WebView user agent are copied because DownloadManager
            // fetches the file outside the WebView.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) r.addRequestHeader("Cookie", cookies);
            r.addRequestHeader("User-Agent", web.getSettings().getUserAgentString());
            if (mime != null) r.setMimeType(mime);
            String path = uri.getPath(); String name;
            // Any path ending in .apk is saved under one fixed name. Other files get a name
            // guessed from the URL, Content-Disposition and MIME type, with application/pdf
            // assumed when no MIME type is given.
            if (path != null && path.endsWith(".apk")) name = "BusinessAssistant.apk";
            else name = URLUtil.guessFileName(url, disposition, mime == null ? "application/pdf" : mime);
            r.setTitle(name); r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager)getSystemService(DOWNLOAD_SERVICE)).enqueue(r);
            Toast.makeText(this, "Скачивание началось", Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex) { Toast.makeText(this, "Не удалось скачать файл", Toast.LENGTH_LONG).show(); }
    }

    @Override protected void onResume()
    {
        super.onResume();
        if (updater != null) updater.resume();
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (updater != null) updater.resize();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the kept request is answered. Granting also needs the page to still be trusted,
        // since the user may have navigated away while the dialog was open.
        if (requestCode == 11 && microphone != null)
        {
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED && trusted(Uri.parse(web.getUrl() == null ? "" : web.getUrl())))
                microphone.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            else microphone.deny();
            microphone = null;
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data)
    {
        super.onActivityResult(request, result, data);
        // Every result goes to the updater first, whatever its code; this class handles only code
        // 10 here.
        if (updater != null) updater.activityResult(request, result);
        if (request == 10 && chooser != null)
        {
            // parseResult returns null when the picker is cancelled.
            Uri[] out = WebChromeClient.FileChooserParams.parseResult(result, data);
            // Only content:// results are handed to the page
            if (out != null) for (Uri item : out) if (!"content".equals(item.getScheme())) out = null;
            // A single non-content URI rejects the whole selection, so the page receives null, the
            // same as a cancel.
            chooser.onReceiveValue(out); chooser = null;
        }
    }

    /**
     * An untrusted page gets native back handling without any page script. A trusted page is asked
     * through window.baHandleBack first, and only a result of exactly "true" counts as handled.
     * Otherwise the WebView goes back in history or, with no history left, moves the task to the
     * background instead of finishing.
     */
    @Override public void onBackPressed()
    {
        if (!trusted(Uri.parse(web.getUrl() == null ? "" : web.getUrl())))
        {
            if (web.canGoBack()) web.goBack();
            else moveTaskToBack(true);
            return;
        }
        // Let the page consume the back press first
        web.evaluateJavascript("(function(){try{return typeof window.baHandleBack==='function'&&window.baHandleBack()===true}catch(e){return false}})()", value -> { if (!"true".equals(value)) { if (web.canGoBack()) web.goBack(); else moveTaskToBack(true); } });
    }

    /**
     * The saved WebView state is what onCreate passes to restoreState.
     */
    @Override protected void onSaveInstanceState(Bundle outState) { web.saveState(outState); super.onSaveInstanceState(outState); }
    @Override protected void onPause() { if (updater != null) updater.pause(); CookieManager.getInstance().flush(); super.onPause(); }
    @Override protected void onDestroy()
    {
        if (updater != null) updater.destroy();
        // Pending chooser and microphone requests are answered before the WebView is destroyed.
        if (chooser != null) chooser.onReceiveValue(null);
        if (microphone != null) microphone.deny();
        web.destroy();
        super.onDestroy();
    }
}
