package ru.dorrovex.app;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.os.Looper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.URL;
import java.nio.file.*;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 7 against the update server stand-in (stubs/UpdateServer.java) serving a versionCode 2 build. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppUpdaterTest.Signed.class)
public class AppUpdaterTest
{
    private static final Signature[] SIGNED = {new Signature("0a0b0c")};
    private static Process server;
    private ActivityController<MainActivity> controller;
    private Activity activity;

    /**
     * Robolectric can't read an archive: aapt reads its package and version as Android would, and
     * it carries the installed app's signature, as a signed build would.
     */
    @Implements(className = "android.app.ApplicationPackageManager") public static class Signed extends ShadowApplicationPackageManager
    {
        @Implementation @Override protected PackageInfo getPackageArchiveInfo(String path, int flags)
        {
            try
            {
                Process dump = new ProcessBuilder("aapt", "dump", "badging", path).redirectErrorStream(true).start();
                Matcher badging = Pattern.compile("package: name='([^']+)' versionCode='(\\d+)'").matcher(new String(dump.getInputStream().readAllBytes()));
                if (dump.waitFor() != 0 || !badging.find()) return null;
                PackageInfo info = new PackageInfo();
                info.packageName = badging.group(1); info.setLongVersionCode(Long.parseLong(badging.group(2))); info.signatures = SIGNED;
                return info;
            }
            catch (Exception error) { return null; }
        }
    }

    @BeforeClass public static void startServer() throws Exception
    {
        server = new ProcessBuilder("java", "stubs/UpdateServer.java", "target/update/app.apk", System.getProperty("javax.net.ssl.trustStore")).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        for (String line = output.readLine(); !line.startsWith("ready"); line = output.readLine()) System.out.println(line);
    }
    @AfterClass public static void stopServer() { server.destroy(); }

    private static PackageManager packages() { return RuntimeEnvironment.getApplication().getPackageManager(); }
    private static PackageInfo installed() { return shadowOf(packages()).getInternalMutablePackageInfo("ru.dorrovex.app"); }
    private void resume() { controller = Robolectric.buildActivity(MainActivity.class).setup(); activity = controller.get(); }

    @Before public void setUp()
    {
        installed().signatures = SIGNED;
        shadowOf(packages()).setCanRequestPackageInstalls(true);
        // Android's download ids start at 1, Robolectric's at 0: id 0 is taken first.
        RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class).enqueue(new DownloadManager.Request(android.net.Uri.parse("https://updates.example/")));
    }

    private void await(BooleanSupplier done) throws InterruptedException
    {
        boolean reached = false;
        for (int i = 0; i < 200 && !(reached = done.getAsBoolean()); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }
        assertTrue(reached);
    }
    private Dialog dialog() { Dialog dialog = ShadowDialog.getLatestDialog(); return dialog != null && dialog.isShowing() ? dialog : null; }
    private boolean shows(String text) { return dialog() != null && Screen.find(dialog().getWindow().getDecorView(), text) != null; }
    private void tap(String text) { Screen.tap(dialog().getWindow().getDecorView(), text); }
    private android.content.SharedPreferences prefs() { return activity.getSharedPreferences("app-update", 0); }

    /** Resumes the app, waits for the dialog and taps "Обновить приложение"; returns the queued download. */
    private DownloadManager.Request offered() throws Exception
    {
        resume();
        await(() -> shows("Доступно обновление"));
        assertTrue(shows("Бизнес Ассистент · 1.1"));
        tap("Обновить приложение");
        DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(prefs().getLong("download", 0));
        assertEquals("https://updates.example/app/app.apk", shadowOf(request).getUri().toString());
        return request;
    }

    /** DownloadManager's part: fetch the request's URI to its destination and mark it done. */
    private static void download(DownloadManager.Request request) throws Exception
    {
        try (InputStream input = new URL(shadowOf(request).getUri().toString()).openStream())
        { Files.copy(input, Paths.get(shadowOf(request).getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING); }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    private Intent installer() throws Exception
    {
        ShadowActivity.IntentForResult[] started = {null};
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(13, started[0].requestCode);
        return started[0].intent;
    }

    @Test public void downloadsVerifiesAndInstallsNewerBuild() throws Exception
    {
        download(offered());
        Intent install = installer();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content", install.getData().getScheme());
        shadowOf(activity).receiveResult(install, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Установка не завершена."));
        assertFalse(prefs().getBoolean("auto", true));
        controller.pause().stop().destroy();

        // The next start resumes the stored download: its dialog installs on a tap.
        resume();
        await(() -> shows("Установить обновление"));
        tap("Установить обновление");
        install = installer();
        installed().setLongVersionCode(2);
        shadowOf(activity).receiveResult(install, Activity.RESULT_OK, null);
        assertFalse(prefs().contains("download"));
    }

    @Test public void corruptFileLaterAndNoNewerRelease() throws Exception
    {
        DownloadManager.Request request = offered();
        download(request);
        File file = new File(shadowOf(request).getDestination().getPath());
        Files.write(file.toPath(), new byte[(int) file.length()]);
        await(() -> shows("Файл не прошёл проверку"));
        assertFalse(prefs().contains("download"));
        controller.pause().stop().destroy();

        request = offered();
        tap("Позже");
        assertNull(dialog());
        download(request);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(prefs().getBoolean("auto", true));
        controller.pause().stop().destroy();

        installed().setLongVersionCode(2);
        resume();
        for (int i = 0; i < 40; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        assertNull(dialog());
    }
}
