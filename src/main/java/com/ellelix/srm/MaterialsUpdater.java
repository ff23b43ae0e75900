/*
 * Checks whether a newer build of the running app is available, asks the user, downloads the
 * package and hands it to the system installer. A check first queries a content provider under
 * MATERIALS_AUTHORITY and falls back to an HTTP relay; both give the same JSON shape. That result
 * is filtered by its flag, by version comparison and by changelog text. An accepted update goes
 * from showPrompt to downloadAndInstall, which copies the file into app storage, checks an
 * optional SHA-256 and calls installApk. Three static flags, shared by every caller, allow at most
 * one prompt or download at a time and stop further checks once the user declines.
 */
package com.ellelix.srm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public final class MaterialsUpdater {
    /**
     * Reports the outcomes that do not open a dialog; a shown prompt calls neither method.
     */
    public interface Callback {
        void onNoUpdate();
        void onError(Exception error);
    }

    /**
     * Set while the update dialog is open; cleared by its dismiss listener or its download button.
     */
    private static boolean promptVisible = false;
    /**
     * Set when the user declines an optional update. Nothing in this class clears it, so it blocks
     * every later check until the process restarts.
     */
    private static boolean dismissedThisRun = false;
    /**
     * True from the download button press until the download task's onPostExecute runs, so no
     * second prompt appears while a file is being fetched.
     */
    private static boolean downloadActive = false;

    private static final String MATERIALS_AUTHORITY = "com.materialsmanager.mobile.updates";
    private static final String SHARE_AUTHORITY = "SRM.First.showcase.update.share";

    private MaterialsUpdater() {}

    public static void checkInstalledWithRetry(final Activity activity, final String relayBaseUrl, final String appId,
                                               final String channel, final Callback callback) {
        // Starts at attempt 0, so failures are retried up to twice before the caller's onError
        // runs.
        checkInstalledWithRetry(activity, relayBaseUrl, appId, channel, callback, 0);
    }

    private static void checkInstalledWithRetry(final Activity activity, final String relayBaseUrl, final String appId,
                                                final String channel, final Callback callback, final int attempt) {
        // Read again on every attempt rather than once before the retries.
        final String current = installedVersion(activity);
        check(activity, relayBaseUrl, appId, current, channel, new Callback() {
            @Override
            public void onNoUpdate() {
                if (callback != null) callback.onNoUpdate();
            }

            @Override
            public void onError(Exception error) {
                // Retries are delayed on the main looper: attempt 0 fails and waits 1400 ms,
                // attempt 1 fails and waits 2800 ms, and an error on attempt 2 is passed to the
                // caller.
                if (attempt < 2) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> checkInstalledWithRetry(activity, relayBaseUrl, appId, channel, callback, attempt + 1), 1400L * (attempt + 1));
                } else if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    public static void check(final Activity activity, final String relayBaseUrl, final String appId,
                             final String currentVersion, final String channel, final Callback callback) {
        // Returns without calling the callback when a prompt, a decline or a download is already
        // in place, so a retrying caller gets no answer in that case.
        if (promptVisible || dismissedThisRun || downloadActive) return;

        new AsyncTask<Void, Void, JSONObject>() {
            // Written on the background thread and read in onPostExecute, which runs after
            // doInBackground finishes.
            Exception error;

            @Override
            protected JSONObject doInBackground(Void... voids) {
                try {
                    // The local materials manager app is asked first, the relay server is the fallback.
                    JSONObject provider = checkMaterialsProvider(activity, appId, currentVersion, channel);
                    // checkMaterialsProvider swallows its own exceptions, so only the relay
                    // request below can set error.
                    if (provider != null) return provider;

                    // Trailing slashes are stripped so "relay///" becomes "relay" before
                    // "/api/check" is appended; a null or empty base ends the check with no error,
                    // which leads to onNoUpdate.
                    String base = relayBaseUrl == null ? "" : relayBaseUrl.replaceAll("/+$", "");
                    if (base.length() == 0) return null;
                    // Every query value goes through enc, a null channel becomes "Stable" as in
                    // the provider query, and the device model is sent as deviceId.
                    String url = base + "/api/check?appId=" + enc(appId) + "&version=" + enc(currentVersion) +
                            "&channel=" + enc(channel == null ? "Stable" : channel) + "&deviceId=" + enc(Build.MODEL);
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(4000);
                    connection.setReadTimeout(8000);
                    try (InputStream input = connection.getInputStream()) {
                        return new JSONObject(read(input));
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception ex) {
                    error = ex;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                // Only a failed relay request reaches onError; a null result without an error
                // counts as no update.
                if (error != null && result == null) {
                    if (callback != null) callback.onError(error);
                    return;
                }
                // An update needs all three tests: the flag is true, the offered version is
                // strictly newer than currentVersion, and the changelog is not a registration
                // notice.
                boolean available = result != null &&
                        result.optBoolean("updateAvailable") &&
                        isVersionNewer(result.optString("version"), currentVersion) &&
                        !isRegistrationStatus(result);
                if (!available) {
                    if (callback != null) callback.onNoUpdate();
                    return;
                }
                // The flags are tested again because another check may have opened a prompt while
                // this task was in the background.
                if (!promptVisible && !dismissedThisRun && !downloadActive) {
                    showPrompt(activity, result);
                }
            }
        }.execute();
    }

    private static void showPrompt(final Activity activity, final JSONObject update) {
        promptVisible = true;
        boolean mandatory = update.optBoolean("mandatory");
        // An empty changelog is replaced with fixed text so the message is never blank.
        String changelog = update.optString("changelog").length() == 0 ? "Улучшения и исправления приложения." : update.optString("changelog");
        // A one-element array, because the button and dismiss lambdas need an effectively final
        // holder they can both change.
        final boolean[] downloadStarted = new boolean[] { false };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(mandatory ? "Обязательное обновление" : "Доступно обновление")
                .setMessage((mandatory ? "Для обязательной версии нужно установить обновление.\n\n" : "") + "Версия: " + update.optString("version") + "\n\n" + changelog)
                .setCancelable(!mandatory);

        if (mandatory) {
            builder.setNegativeButton("Закрыть приложение", (dialog, which) -> closeApp(activity));
        } else {
            builder.setNegativeButton("Позже", (dialog, which) -> dismissedThisRun = true);
        }

        builder.setPositiveButton("Скачать и установить", (dialog, which) -> {
            downloadStarted[0] = true;
            promptVisible = false;
            downloadActive = true;
            downloadAndInstall(activity, update);
        }).show().setOnDismissListener(dialog -> {
            promptVisible = false;
            // The downloadStarted guard keeps an accepted download from counting as a decline;
            // mandatory prompts never set dismissedThisRun.
            if (!downloadStarted[0] && !mandatory) dismissedThisRun = true;
        });
    }

    private static void downloadAndInstall(final Activity activity, final JSONObject update) {
        // Horizontal style so setProgress shows a determinate 0–100 bar filled from
        // onProgressUpdate.
        final ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setPadding(dp(activity, 18), dp(activity, 18), dp(activity, 18), dp(activity, 8));
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Загрузка обновления")
                .setMessage("Загружаем файл...")
                .setView(progress)
                .setCancelable(false)
                .show();

        new AsyncTask<Void, Integer, File>() {
            Exception error;

            @Override
            protected File doInBackground(Void... voids) {
                try {
                    File dir = new File(activity.getExternalFilesDir(null), "updates");
                    if (!dir.exists()) dir.mkdirs();
                    // The name falls back to "update.apk", and the stream below opens with append
                    // false, so an earlier file with the same name is overwritten.
                    File file = new File(dir, update.optString("fileName", "update.apk"));
                    String contentUri = update.optString("contentUri");
                    // A provider result carries contentUri and is read through the content
                    // resolver with the provider's fileSize; relay results are downloaded from
                    // downloadUrl.
                    if (contentUri.length() > 0) {
                        try (InputStream input = activity.getContentResolver().openInputStream(Uri.parse(contentUri));
                             FileOutputStream output = new FileOutputStream(file, false)) {
                            copyWithProgress(input, output, update.optLong("fileSize", 0L));
                        }
                    } else {
                        HttpURLConnection connection = (HttpURLConnection) new URL(update.optString("downloadUrl")).openConnection();
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(60000);
                        try (InputStream input = connection.getInputStream();
                             FileOutputStream output = new FileOutputStream(file, false)) {
                            // getContentLengthLong gives -1 when the length is unknown, which
                            // turns off intermediate progress in copyWithProgress.
                            copyWithProgress(input, output, connection.getContentLengthLong());
                        }
                    }

                    String expected = update.optString("sha256");
                    // The local hash is lower-case hex, so an upper-case expected value still
                    // matches; an empty sha256 field skips the comparison.
                    if (expected.length() > 0 && !expected.equalsIgnoreCase(sha256(file))) {
                        throw new IllegalStateException("Контрольная сумма обновления не совпала.");
                    }
                    return file;
                } catch (Exception ex) {
                    error = ex;
                    return null;
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                if (values != null && values.length > 0) progress.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(File file) {
                // Cleared before any result handling, so a failed download allows a new check.
                downloadActive = false;
                // Exceptions from dismissing are ignored so the result below is still reported.
                try { dialog.dismiss(); } catch (Exception ignored) {}
                if (file == null || error != null) {
                    // The toast shows the exception message, such as the checksum text, or fixed
                    // text when no error was recorded.
                    Toast.makeText(activity, error == null ? "Не удалось скачать обновление" : error.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                installApk(activity, file);
            }

            private void copyWithProgress(InputStream input, FileOutputStream output, long fileSize) throws Exception {
                if (input == null) throw new IllegalStateException("Файл обновления недоступен.");
                byte[] buffer = new byte[65536];
                long total = 0L;
                int read;
                // Example: with fileSize 200000, the first 65536-byte chunk publishes
                // 65536*100/200000 = 32; Math.min caps the value at 100 if more bytes arrive than
                // declared.
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                    total += read;
                    if (fileSize > 0) {
                        publishProgress((int) Math.min(100L, (total * 100L) / fileSize));
                    }
                }
                // Sent even when the size was unknown, so the bar always ends full.
                publishProgress(100);
            }
        }.execute();
    }

    private static void installApk(Activity activity, File file) {
        // From API 26 the app needs install permission. Without it the settings screen opens and
        // the method returns, leaving the downloaded file in place for a later try.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
            Toast.makeText(activity, "Разрешите установку APK для этого приложения, затем запустите обновление снова.", Toast.LENGTH_LONG).show();
            return;
        }

        // The file name is URI-encoded into a content URI under SHARE_AUTHORITY so the installer
        // reads it through a provider rather than a file path.
        Uri uri = Uri.parse("content://" + SHARE_AUTHORITY + "/" + Uri.encode(file.getName()));
        Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
        intent.setData(uri);
        // Both the ClipData and the read flag are set so the receiving installer gets read
        // permission on the URI.
        intent.setClipData(ClipData.newUri(activity.getContentResolver(), "update.apk", uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, false);
        try {
            activity.startActivity(intent);
        } catch (Exception installError) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            viewIntent.setClipData(ClipData.newUri(activity.getContentResolver(), "update.apk", uri));
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(viewIntent);
        }
    }

    private static JSONObject checkMaterialsProvider(Activity activity, String appId, String version, String channel) {
        Cursor cursor = null;
        try {
            Uri uri = new Uri.Builder()
                    .scheme("content")
                    .authority(MATERIALS_AUTHORITY)
                    .appendPath("check")
                    .appendPath(appId)
                    .appendQueryParameter("version", version)
                    .appendQueryParameter("channel", channel == null ? "Stable" : channel)
                    .build();
            cursor = activity.getContentResolver().query(uri, null, null, null, null);
            // A missing provider, an empty cursor or any exception gives null, which makes check
            // fall back to the relay.
            if (cursor == null || !cursor.moveToFirst()) return null;
            JSONObject object = new JSONObject();
            // Copies known columns into the relay's JSON key names; a missing column becomes
            // false, 0 or "", so later optString and optBoolean calls behave as they do for relay
            // data.
            putBool(object, cursor, "updateAvailable");
            putBool(object, cursor, "mandatory");
            putString(object, cursor, "version");
            putString(object, cursor, "changelog");
            putString(object, cursor, "fileName");
            putString(object, cursor, "sha256");
            putString(object, cursor, "contentUri");
            putLong(object, cursor, "fileSize");
            return object;
        } catch (Exception ignored) {
            return null;
        } finally {
            // Closed in finally so the cursor is released on every return path.
            if (cursor != null) cursor.close();
        }
    }

    private static void putBool(JSONObject object, Cursor cursor, String key) throws Exception {
        int index = cursor.getColumnIndex(key);
        // Only an integer value of exactly 1 counts as true.
        object.put(key, index >= 0 && cursor.getInt(index) == 1);
    }

    private static void putLong(JSONObject object, Cursor cursor, String key) throws Exception {
        int index = cursor.getColumnIndex(key);
        object.put(key, index >= 0 ? cursor.getLong(index) : 0L);
    }

    private static void putString(JSONObject object, Cursor cursor, String key) throws Exception {
        int index = cursor.getColumnIndex(key);
        object.put(key, index >= 0 && !cursor.isNull(index) ? cursor.getString(index) : "");
    }

    private static String installedVersion(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // "0.0.0" parses to [0,0,0], so any offered version with a non-zero part is newer.
            return info.versionName == null ? "0.0.0" : info.versionName;
        } catch (Exception ignored) {
            return "0.0.0";
        }
    }

    private static String read(InputStream input) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] bytes = new byte[8192];
        int read;
        while ((read = input.read(bytes)) > 0) buffer.write(bytes, 0, read);
        // The whole response is buffered and decoded as UTF-8 before JSON parsing.
        return new String(buffer.toByteArray(), "UTF-8");
    }

    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        int read;
        try (FileInputStream input = new FileInputStream(file)) {
            while ((read = input.read(buffer)) > 0) digest.update(buffer, 0, read);
        }
        StringBuilder builder = new StringBuilder();
        // Each digest byte becomes two lower-case hex digits, giving 64 characters.
        for (byte current : digest.digest()) builder.append(String.format("%02x", current));
        return builder.toString();
    }

    private static String enc(String value) throws Exception {
        // URLEncoder writes spaces as "+"; replacing those with "%20" does not touch a literal
        // plus, which is already encoded as "%2B".
        return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20");
    }

    private static int dp(Activity activity, int value) {
        // Rounds to the nearest pixel: 18 at density 2.0 gives 36.5, which truncates to 36.
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static void closeApp(Activity activity) {
        try {
            // Finishes every activity of this task; if that throws, only the current activity is
            // finished.
            activity.finishAffinity();
        } catch (Exception ignored) {
            activity.finish();
        }
    }

    // A changelog that only reports the registered current version is not treated as an update.
    private static boolean isRegistrationStatus(JSONObject data) {
        // Lower-cased with Locale.US so the phrase checks ignore case.
        String text = data.optString("changelog", "").toLowerCase(Locale.US);
        return text.contains("зарегистрирована текущая версия")
                || text.contains("текущая версия приложения")
                || text.contains("registered current version")
                || text.contains("current version registered");
    }

    private static boolean isVersionNewer(String candidate, String currentVersion) {
        int[] candidateParts = versionParts(candidate);
        int[] installedParts = versionParts(currentVersion);
        // The shorter version is padded with zeros, so "1.2" and "1.2.0" compare equal and give
        // false; "1.10" against "1.9" compares 10 with 9 and gives true.
        int count = Math.max(candidateParts.length, installedParts.length);
        for (int index = 0; index < count; index++) {
            int candidateValue = index < candidateParts.length ? candidateParts[index] : 0;
            int installedValue = index < installedParts.length ? installedParts[index] : 0;
            if (candidateValue > installedValue) return true;
            if (candidateValue < installedValue) return false;
        }
        return false;
    }

    private static int[] versionParts(String value) {
        String text = value == null ? "" : value.trim();
        // One leading "v" or "V" is dropped, so "v2.3" is read as "2.3".
        if (text.toLowerCase(Locale.US).startsWith("v")) text = text.substring(1);
        StringBuilder clean = new StringBuilder();
        for (int index = 0; index < text.length(); index++) {
            char current = text.charAt(index);
            // Parsing stops at the first character that is neither a digit nor a dot: "2.3-beta"
            // keeps "2.3".
            if ((current >= '0' && current <= '9') || current == '.') clean.append(current);
            else break;
        }
        String[] rawParts = clean.toString().split("\\.");
        // split drops trailing empty strings, so "" or ".." can give no parts; at least one slot
        // is kept, which holds 0.
        int[] parts = new int[Math.max(1, rawParts.length)];
        for (int index = 0; index < parts.length; index++) {
            // Empty or non-numeric parts, including numbers too large for int, become 0.
            try { parts[index] = rawParts.length > index && rawParts[index].length() > 0 ? Integer.parseInt(rawParts[index]) : 0; }
            catch (Exception ignored) { parts[index] = 0; }
        }
        return parts;
    }
}
