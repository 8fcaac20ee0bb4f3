/*
 * Offers, downloads, checks and hands off an in-place update of the running app. The host activity
 * drives it by calling resume, pause, resize, destroy and activityResult from the matching
 * lifecycle callbacks. check fetches release metadata on a worker thread and, for a newer build,
 * shows a dialog whose button enqueues the archive with DownloadManager. The download is recorded
 * in the "app-update" preferences, so a later resume, even after a process restart, picks it up
 * again. A once-a-second poll on the main looper feeds inspect, which reports progress, verifies
 * the finished file on a worker thread and, when the auto flag is set, opens the permission screen
 * or the system installer. The active, dead, verifying, installerOpen and permissionOpen flags
 * stop polling and inspection while the host is away or a check or outside screen is in progress.
 */
package ru.dorrovex.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * One instance per host activity. In the private preference file, a positive "download" value
 * means a download is in flight, and the other keys describe it.
 */
final class AppUpdater {
    /**
     * Serves both as the metadata host and as the download source, so the announced hash and the
     * archive come from one origin.
     */
    private static final String ORIGIN = "https://updates.example";
    /**
     * Request codes that let activityResult tell a return from the install-permission settings
     * screen apart from a return from the system installer.
     */
    private static final int INSTALL_PERMISSION = 12;
    private static final int INSTALL_RESULT = 13;

    private final Activity activity;
    private final DownloadManager downloads;
    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs inspect once, then re-queues itself after 1000 ms only while a download is still
     * recorded and no verification, installer or permission screen is pending. pause, clear and
     * the Later button cancel it, and callers remove it before posting so only one chain runs.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (active && !dead && pending() > 0) {
                inspect();
                if (pending() > 0 && !verifying && !installerOpen && !permissionOpen) handler.postDelayed(this, 1000);
            }
        }
    };

    private Dialog dialog;
    private Button primary;
    private TextView heading, body, foot;
    private ReleaseVersion release;
    /**
     * Lowercase 64-hex SHA-256 announced by the metadata; begin copies it into prefs and the
     * verifier compares against that copy.
     */
    private String hash;
    /**
     * lastCheck is the elapsedRealtime of the latest metadata request, or 0 before the first one;
     * size is the announced archive length in bytes.
     */
    private long lastCheck, size;
    /**
     * Version code last offered in a dialog, so a release the user dismissed is not offered again
     * by later checks of this instance.
     */
    private int offered;
    /**
     * pendingDeferred lives only in memory: after Later or an unfinished install, resume stops
     * reopening the dialog until a new instance is created.
     */
    private boolean active, checking, verifying, pendingDeferred;
    private boolean installerOpen, permissionOpen, dead;

    AppUpdater(Activity source) {
        activity = source;
        prefs = source.getSharedPreferences("app-update", Activity.MODE_PRIVATE);
        downloads = (DownloadManager) source.getSystemService(Activity.DOWNLOAD_SERVICE);
    }

    /**
     * A recorded download is resumed only while its stored version code exceeds the installed one.
     * Otherwise the record is stale, for example after the update was installed, so it is cleared
     * and a fresh metadata check runs.
     */
    void resume() {
        active = true;
        if (pending() > 0) {
            if (prefs.getInt("code", 0) > installed()) {
                // Rebuilds release, hash and size from prefs, because the in-memory fields are
                // empty after a process restart.
                restore();
                if (pendingDeferred) return;
                if (!installerOpen && !permissionOpen) show();
                // Removing before posting keeps a single poll chain when resume runs twice in a
                // row.
                handler.removeCallbacks(poll);
                handler.post(poll);
                return;
            }
            clear();
        }
        check();
    }

    /**
     * Stops polling; inspect, show and the posted worker results all check active, so nothing
     * drives the dialog while the host is in the background.
     */
    void pause() { active = false; handler.removeCallbacks(poll); }

    void resize() {
        if (dialog == null || !dialog.isShowing() || dialog.getWindow() == null) return;
        // Dialog width is the screen width minus 32 dp, capped at 400 dp. For example, 1080 px at
        // density 3 gives min(1080 − 96, 1200) = 984 px.
        int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(32), dp(400));
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * dead is never reset, and every posted callback checks it, so worker results arriving after
     * destroy are dropped.
     */
    void destroy() { dead = true; pause(); if (dialog != null) dialog.dismiss(); }

    void activityResult(int request, int result) {
        if (request == INSTALL_PERMISSION) {
            permissionOpen = false;
            // auto mirrors whether the permission is now granted, so the following inspect
            // re-verifies the file and installs right away only when the user allowed it.
            prefs.edit().putBoolean("auto", activity.getPackageManager().canRequestPackageInstalls()).apply();
            if (active) inspect();
        } else if (request == INSTALL_RESULT) {
            installerOpen = false;
            // Success is judged by comparing the installed version code with the recorded one, not
            // by the result code.
            if (pending() > 0) {
                if (prefs.getInt("code", 0) <= installed()) {
                    clear();
                    if (dialog != null) dialog.dismiss();
                } else {
                    // Keeps the file and the record but turns off auto-install and defers, so a
                    // later instance's resume offers the update again.
                    prefs.edit().putBoolean("auto", false).apply();
                    pendingDeferred = true;
                    handler.removeCallbacks(poll);
                    if (dialog != null) dialog.dismiss();
                    Toast.makeText(activity, "Установка не завершена. Текущая версия сохранена. Повторить можно при следующем запуске приложения.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returning Long.MAX_VALUE on lookup failure makes every "stored code > installed" test false,
     * so resume and activityResult clear a pending record and verification never passes.
     */
    private long installed() {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception error) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * 0 means no download is recorded; every caller treats a value above 0 as a download in
     * flight.
     */
    private long pending() { return prefs.getLong("download", 0); }
    private void restore() {
        // The third argument is fixed at 26, the same default check uses when the metadata omits
        // min_sdk.
        release = new ReleaseVersion(prefs.getInt("code", 0), prefs.getString("name", ""), 26);
        hash = prefs.getString("hash", ""); size = prefs.getLong("size", 0);
    }

    private void check() {
        long now = SystemClock.elapsedRealtime();
        // && binds tighter than ||, so this skips while a request runs, or when the last one
        // started under 60 s ago. For example, lastCheck 100000 and now 130000 gives 30000 <
        // 60000, so no request.
        if (checking || lastCheck > 0 && now - lastCheck < 60_000) return;
        checking = true;
        lastCheck = now;
        new Thread(() -> {
            HttpsURLConnection connection = null;
            ReleaseVersion loaded = null;
            String loadedHash = ""; long loadedSize = 0;
            try {
                // Redirects are refused, so only a 200 from this exact URL counts. Any other
                // status, any exception or a failed filter leaves loaded null, and nothing is
                // shown.
                connection = (HttpsURLConnection) new URL(ORIGIN + "/api/app-release").openConnection();
                connection.setConnectTimeout(8000); connection.setReadTimeout(8000);
                connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                if (connection.getResponseCode() == 200) try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[2048]; int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Caps the JSON body at 16 KB; going past it throws into the silent catch.
                        if (output.size() + read > 16 * 1024) throw new IOException("Metadata too large");
                        output.write(buffer, 0, read);
                    }
                    JSONObject result = new JSONObject(output.toString("UTF-8"));
                    loadedHash = result.optString("sha256", ""); loadedSize = result.optLong("size", 0);
                    // Accepts a release only with exactly 64 lowercase hex characters and a size
                    // from 1 byte to 200 MiB. The verifier later compares this text with its own
                    // lowercase digest.
                    if (result.optBoolean("available", false) && loadedHash.matches("[0-9a-f]{64}") && loadedSize > 0 && loadedSize <= 200L * 1024 * 1024) {
                        loaded = new ReleaseVersion(result.getInt("version_code"), result.getString("version"), result.optInt("min_sdk", 26));
                    }
                }
            } catch (Exception ignored) {
            } finally { if (connection != null) connection.disconnect(); }
            ReleaseVersion found = loaded; String foundHash = loadedHash; long foundSize = loadedSize;
            // State is re-checked on the main thread, since the host may have paused, been
            // destroyed or started a download while the request ran.
            handler.post(() -> {
                checking = false;
                if (!active || dead || pending() > 0 || found == null ||
                        !found.newerThan(installed(), Build.VERSION.SDK_INT) || found.code == offered) return;
                release = found; hash = foundHash; size = foundSize; offered = found.code;
                show();
            });
        }, "app-release").start();
    }

    /**
     * Converts dp to pixels, rounding half up. For example, 16 dp at density 2.625 is 42.0, plus
     * 0.5, truncated to 42 px.
     */
    private int dp(int value) { return (int) (value * activity.getResources().getDisplayMetrics().density + .5f); }
    private GradientDrawable background(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill); drawable.setCornerRadius(dp(radius));
        // A stroke colour of 0 means no border.
        if (stroke != 0) drawable.setStroke(dp(1), stroke); return drawable;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView result = new TextView(activity); result.setText(value); result.setTextSize(size);
        result.setTextColor(color); result.setGravity(Gravity.CENTER); if (bold) result.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return result;
    }

    private void add(LinearLayout parent, View child, int height, int gap) {
        // Negative heights are layout constants such as WRAP_CONTENT and are passed through;
        // positive ones are dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height < 0 ? height : dp(height));
        params.topMargin = dp(gap); parent.addView(child, params);
    }

    private void show() {
        if (dead || !active || release == null || activity.isFinishing() || activity.isDestroyed()) return;
        // Only one dialog exists at a time. The dismiss listener nulls the dialog and its view
        // fields, after which state does nothing.
        if (dialog != null && dialog.isShowing()) return;
        dialog = new Dialog(activity); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(false);
        LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(24), dp(26), dp(24), dp(18)); layout.setGravity(Gravity.CENTER_HORIZONTAL);
        scroll.addView(layout);

        ImageView logo = new ImageView(activity); logo.setImageResource(R.drawable.brand_mark);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER); layout.addView(logo, new LinearLayout.LayoutParams(dp(118), dp(64)));
        add(layout, heading = text("Доступно обновление", 24, 0xFFF3F5F7, true), LinearLayout.LayoutParams.WRAP_CONTENT, 18);
        TextView version = text("", 17, 0xFFF3F5F7, true);
        String versionText = "Бизнес Ассистент · " + release.name;
        SpannableString colored = new SpannableString(versionText);
        // Offsets 7 and 16 bound the second word of the fixed prefix (a six-letter word plus a
        // space, then nine letters), which is coloured amber. From 16 on, the separator and
        // release.name are grey.
        colored.setSpan(new ForegroundColorSpan(0xFFFFB32C), 7, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        colored.setSpan(new ForegroundColorSpan(0xFF9CABB9), 16, colored.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        version.setText(colored); add(layout, version, LinearLayout.LayoutParams.WRAP_CONTENT, 8);
        body = text("Новая версия готова к установке.\nВаши данные и аккаунт сохранятся.", 16, 0xFFAAB5C2, false);
        body.setLineSpacing(dp(3), 1.0f); add(layout, body, LinearLayout.LayoutParams.WRAP_CONTENT, 20);

        primary = new Button(activity); primary.setText("Обновить приложение"); primary.setTextSize(16);
        primary.setTypeface(Typeface.DEFAULT, Typeface.BOLD); primary.setTextColor(0xFF171A20); primary.setAllCaps(false);
        GradientDrawable buttonColor = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFFFC54D, 0xFFEEA321});
        buttonColor.setCornerRadius(dp(12)); primary.setBackground(buttonColor); add(layout, primary, 54, 24);
        // With a download already recorded, the button re-enables auto and re-inspects, which
        // installs once the file verifies; otherwise it starts a new download.
        primary.setOnClickListener(clicked -> {
            pendingDeferred = false;
            if (pending() > 0) { prefs.edit().putBoolean("auto", true).apply(); inspect(); } else begin();
        });
        Button later = new Button(activity); later.setText("Позже"); later.setTextSize(15); later.setAllCaps(false);
        later.setTextColor(0xFFAAB5C2); later.setBackgroundColor(Color.TRANSPARENT); add(layout, later, 48, 3);
        // Later turns off auto-install and stops polling. The download, if any, keeps running in
        // DownloadManager and stays recorded.
        later.setOnClickListener(clicked -> { pendingDeferred = true; handler.removeCallbacks(poll); prefs.edit().putBoolean("auto", false).apply(); dialog.dismiss(); });
        foot = text("После скачивания подтвердите установку в Android", 12, 0xFF7F8C99, false);
        add(layout, foot, LinearLayout.LayoutParams.WRAP_CONTENT, 3);

        dialog.setContentView(scroll);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(background(0xFF111A22, 0xFF7C6233, 22));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attributes = window.getAttributes(); attributes.dimAmount = .75f; window.setAttributes(attributes);
        }
        dialog.setOnDismissListener(ignored -> { dialog = null; primary = null; body = null; heading = null; foot = null; });
        // Calling inspect immediately replaces the default text with the real download state when
        // one is already recorded.
        dialog.show(); resize(); if (pending() > 0) inspect();
    }

    /**
     * Updates the open dialog; a disabled button is also drawn at 65% opacity.
     */
    private void state(String title, String message, String action, boolean ready) {
        if (dialog == null) return;
        heading.setText(title); body.setText(message); primary.setText(action);
        primary.setEnabled(ready); primary.setAlpha(ready ? 1 : .65f);
    }

    private void begin() {
        // Re-checks the release against the installed build, since the dialog may outlive the
        // check that opened it.
        if (release == null || !release.newerThan(installed(), Build.VERSION.SDK_INT)) return;
        try {
            File root = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (root == null) throw new IOException("No download storage");
            File file = new File(root, "update-" + release.code + ".apk");
            // A leftover file with the same name is deleted first, and a failed delete ends in the
            // retry state instead of enqueueing.
            if (file.exists() && !file.delete()) throw new IOException("Cannot replace file");
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(ORIGIN + "/app/app.apk"));
            request.setTitle("Обновление Бизнес Ассистент"); request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationUri(Uri.fromFile(file));
            long id = downloads.enqueue(request);
            // commit writes synchronously, so the record is on disk before polling starts. "path"
            // is later required to resolve to exactly this update-<code>.apk.
            prefs.edit().putLong("download", id).putInt("code", release.code).putString("name", release.name)
                    .putString("hash", hash).putLong("size", size).putString("path", file.getAbsolutePath())
                    .putBoolean("auto", true).commit();
            state("Скачиваем обновление", "Можно продолжить работу — загрузка сохранится.", "Скачивание…", false);
            handler.removeCallbacks(poll); handler.post(poll);
        } catch (Exception error) {
            state("Не удалось скачать", "Проверьте интернет и свободное место. Попробуйте ещё раз.", "Повторить", true);
        }
    }

    private void inspect() {
        if (!active || dead || verifying || installerOpen || permissionOpen) return;
        long activeId = pending();
        if (activeId <= 0) return;
        try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(activeId))) {
            if (cursor == null || !cursor.moveToFirst()) { failed("Файл обновления не найден. Скачайте его повторно."); return; }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_FAILED) { failed("Загрузка прервана. Проверьте интернет и свободное место."); return; }
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                long done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                String label = status == DownloadManager.STATUS_PAUSED ? "Загрузка приостановлена. Ожидаем соединение." : "Можно продолжить работу — загрузка сохранится.";
                // Progress is done × 100 / total, clamped to 0..100; for example, 3,000,000 of
                // 12,000,000 bytes shows "25%". An unknown total (0 or less) shows the plain
                // downloading label.
                state("Скачиваем обновление", label, total > 0 ? Math.min(100, Math.max(0, done * 100 / total)) + "%" : "Скачивание…", false);
                return;
            }

            state("Проверяем обновление", "Проверяем целостность файла перед установкой.", "Проверка…", false);
            // Expected values are read from prefs on the main thread before the worker starts, and
            // activeId is captured so a result for a replaced or cleared download is dropped.
            verifying = true; String path = prefs.getString("path", ""); String expectedHash = prefs.getString("hash", "");
            long expectedSize = prefs.getLong("size", 0); int expectedCode = prefs.getInt("code", 0);
            new Thread(() -> {
                boolean safe = false;
                try {
                    File file = new File(path); File root = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    // Comparing canonical paths rejects a stored path that resolves anywhere but
                    // this version's file in the app's downloads folder. The length must equal the
                    // announced size before any hashing.
                    if (root == null || !file.getCanonicalPath().equals(new File(root, "update-" + expectedCode + ".apk").getCanonicalPath()) || file.length() != expectedSize) throw new IOException("Wrong file");
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    try (InputStream input = new FileInputStream(file)) { byte[] buffer = new byte[65536]; int read; while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read); }
                    // item & 255 turns each signed byte into 0..255, so %02x yields two lowercase
                    // digits, matching the format check requires.
                    StringBuilder actualHash = new StringBuilder(); for (byte item : digest.digest()) actualHash.append(String.format(Locale.ROOT, "%02x", item & 255));
                    PackageManager manager = activity.getPackageManager();
                    PackageInfo apk = manager.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
                    PackageInfo current = manager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
                    long apkCode = apk == null ? 0 : Build.VERSION.SDK_INT >= 28 ? apk.getLongVersionCode() : apk.versionCode;
                    // The archive must match the announced hash, be a newer build of this package and carry the same signatures.
                    safe = expectedHash.equals(actualHash.toString()) && apk != null && activity.getPackageName().equals(apk.packageName) &&
                            apkCode == expectedCode && apkCode > installed() && apk.signatures != null && Arrays.equals(apk.signatures, current.signatures);
                } catch (Exception ignored) {}
                boolean ready = safe;
                handler.post(() -> {
                    // verifying is reset before any return so polling and inspect can run again. A
                    // failed check is reported through failed even when paused, which clears the
                    // record.
                    verifying = false; if (dead || pending() != activeId) return;
                    if (!ready) { failed("Файл не прошёл проверку. Скачайте обновление заново."); return; }
                    if (!active) return;
                    state("Готово к установке", "Ваши данные и аккаунт сохранятся.\nПодтвердите обновление в Android.", "Установить обновление", true);
                    // Installs automatically only when auto is set; otherwise the enabled button
                    // waits for the user.
                    if (prefs.getBoolean("auto", false)) install(activeId);
                });
            }, "verify-update").start();
        } catch (Exception error) { failed("Не удалось прочитать обновление. Скачайте его повторно."); }
    }

    private void install(long id) {
        try {
            // Without the per-app install permission, auto is turned off and the settings screen
            // opens. activityResult then sets auto from the new permission state.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                prefs.edit().putBoolean("auto", false).apply();
                state("Разрешите обновление", "В настройках Android разрешите установку из «Бизнес Ассистента», затем вернитесь в приложение.", "Продолжить установку", true);
                permissionOpen = true; activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())), INSTALL_PERMISSION);
                return;
            }
            Uri uri = downloads.getUriForDownloadedFile(id);
            // The installer receives the content URI from DownloadManager; the read-grant flag
            // together with ClipData carries read access to it.
            if (uri == null || !"content".equals(uri.getScheme())) throw new IOException("No content URI");
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE).setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true);
            intent.setClipData(ClipData.newRawUri("APK", uri));
            // auto is turned off before launching, so an inspect after returning does not reopen
            // the installer on its own.
            prefs.edit().putBoolean("auto", false).apply();
            installerOpen = true; activity.startActivityForResult(intent, INSTALL_RESULT);
            if (dialog != null) dialog.dismiss();
        } catch (Exception error) {
            installerOpen = false; permissionOpen = false;
            state("Не удалось открыть установку", "Попробуйте ещё раз. Установку необходимо подтвердить в Android.", "Установить обновление", true);
        }
    }

    private void clear() {
        // Wipes the whole preference file, including auto, synchronously, then removes the
        // download from DownloadManager; a failed removal is ignored.
        long id = pending(); prefs.edit().clear().commit();
        if (id > 0) try { downloads.remove(id); } catch (Exception ignored) {}
        handler.removeCallbacks(poll);
    }

    private void failed(String notice) {
        // release stays in memory, so the reopened dialog's Retry button goes through begin and
        // starts a fresh download.
        clear(); if (!active) return;
        show(); state("Обновление не установлено", notice, "Повторить", true);
    }
}
