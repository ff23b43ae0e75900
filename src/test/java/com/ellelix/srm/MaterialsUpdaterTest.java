package com.ellelix.srm;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.MaterialsManagerProvider;
import stubs.Phone;
import stubs.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class MaterialsUpdaterTest {
    private static final String DOWNLOAD = "Скачать и установить";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by release(); published keeps the bytes last written to apk so a test can alter and
     * rewrite them or compare them with what the installer reads.
     */
    private File apk;
    private byte[] published;

    @Before
    public void newRun() throws Exception {
        // setBoolean(null, …) only works on static fields, so these flags live for the whole class
        // loader; a value left true by an earlier test would carry into the next one.
        for (String name : new String[] { "promptVisible", "dismissedThisRun", "downloadActive" }) {
            Field field = MaterialsUpdater.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
        // Installs are allowed by default; the settings-redirect test switches this off itself
        // after launching.
        allowInstalls(true);
    }

    private static void allowInstalls(boolean allowed) {
        shadowOf(getApplication().getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    private RelayServer.Release release(String version, boolean mandatory, String changelog) throws Exception {
        apk = folder.newFile(version + ".apk");
        // The size is random between 4096 and 8191 bytes and the content is random, so every
        // release has its own SHA-256 and a stale file cannot match by chance.
        published = new byte[4096 + new Random().nextInt(4096)];
        new Random().nextBytes(published);
        Files.write(apk.toPath(), published);
        // The spec is appId, channel, version, absolute APK path, mandatory flag and changelog;
        // Release splits on at most 6 fields, so a changelog with spaces stays whole.
        return new RelayServer.Release("com.ellelix.srm Stable " + version + " " + apk + " " + mandatory + " " + changelog);
    }

    private ActivityController<MainActivity> launch(String relayVersion, boolean mandatory, String changelog) throws Exception {
        // Port 0 lets the system pick a free port, which is read back and written into the
        // manifest meta-data that MainActivity reads on resume.
        Phone.pointRelayAt("http://127.0.0.1:" + RelayServer.start(0, release(relayVersion, mandatory, changelog)).getAddress().getPort());
        ActivityController<MainActivity> app = Phone.launch();
        // Settling runs the background check and any retries until the app waits for input, so the
        // assertions see the finished state.
        Phone.settle();
        return app;
    }

    private static ShadowAlertDialog prompt() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static List<String> logs() {
        return ShadowLog.getLogsForTag("SRM").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static Intent started() {
        return shadowOf(getApplication()).getNextStartedActivity();
    }

    private static byte[] installed() throws Exception {
        Intent intent = started();
        assertEquals("android.intent.action.INSTALL_PACKAGE", intent.getAction());
        assertEquals("SRM.First.showcase.update.share", intent.getData().getAuthority());
        try (InputStream input = getApplication().getContentResolver().openInputStream(intent.getData())) {
            return input.readAllBytes();
        }
    }

    /**
     * Takes the first declared method with this name, whatever its parameters, and calls it as
     * static; args must fit that method's parameter types, and the result must be a boolean or the
     * cast fails.
     */
    private static boolean rule(String name, Object... args) throws Exception {
        for (Method method : MaterialsUpdater.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return (Boolean) method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void startAsksRelayAndPromptsForNewerRelease() throws Exception {
        launch("1.1.0", false, "Новые материалы");
        assertEquals("Доступно обновление", prompt().getTitle());
        assertEquals("Версия: 1.1.0\n\nНовые материалы", prompt().getMessage().toString());
        assertTrue(prompt().isCancelable());
    }

    @Test
    public void installedVersionOrRegistrationStatusIsNoUpdate() throws Exception {
        // The first relay publishes 1.0.0, the second a higher version whose changelog reads as a
        // registration status; each launch must end in onNoUpdate, so exactly two lines are logged
        // and no dialog is shown.
        launch("1.0.0", false, "");
        launch("1.1.0", false, "Зарегистрирована текущая версия приложения");
        assertEquals(List.of("No update available", "No update available"), logs());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void failedCheckIsTriedAgainTwiceThenReported() throws Exception {
        // Binding port 0 and closing the socket leaves a port with nothing listening, so every
        // connection attempt is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            Phone.pointRelayAt("http://127.0.0.1:" + closed.getLocalPort());
        }
        long start = SystemClock.uptimeMillis();
        Phone.launch();
        Phone.settle();
        // Two retries, after 1400 ms and then 2800 ms, add 4200 ms of looper clock (±100 ms);
        // settle moves the clock forward, so no real time passes. Only the final failure is
        // logged.
        assertEquals(1400 + 2800, SystemClock.uptimeMillis() - start, 100);
        assertEquals(1, logs().size());
        assertTrue(logs().get(0).startsWith("Update check failed: java.net.ConnectException"));
    }

    @Test
    public void laterPromptsNoMoreInThisRun() throws Exception {
        ActivityController<MainActivity> app = launch("1.1.0", false, "");
        Phone.tap("Позже");
        // Resuming runs the check again; the shown-dialog count staying at 1 proves no second
        // prompt was built after "Позже".
        app.pause().resume();
        Phone.settle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void mandatoryPromptCannotBeDismissedAndClosesApp() throws Exception {
        ActivityController<MainActivity> app = launch("1.1.0", true, "");
        assertEquals("Обязательное обновление", prompt().getTitle());
        assertFalse(prompt().isCancelable());
        Phone.tap("Закрыть приложение");
        assertTrue(app.get().isFinishing());
    }

    @Test
    public void downloadIsHandedToInstallerThroughShareProviderOnceInstallsAreAllowed() throws Exception {
        ActivityController<MainActivity> app = launch("1.1.0", false, "");
        // Installs are disallowed only after the prompt is already up, so the tap leads to the
        // unknown-sources settings screen and a toast instead of a download.
        allowInstalls(false);
        Phone.tap(DOWNLOAD);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().getAction());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Разрешите установку APK"));
        allowInstalls(true);
        // Resuming runs the check again and brings the prompt back, so the download button can be
        // tapped a second time now that installs are allowed.
        app.pause().resume();
        Phone.settle();
        Phone.tap(DOWNLOAD);
        // installed() reads the APK back through UpdateShareProvider, so this compares the
        // delivered bytes with the relay's file byte for byte.
        assertArrayEquals(published, installed());
    }

    @Test
    public void checksumMismatchIsReportedAndNotInstalled() throws Exception {
        launch("1.1.0", false, "");
        // The relay computes the checksum when the check is answered, so after launch the app
        // already holds the old SHA-256; rewriting the file changes only what /download serves.
        published[0]++;
        Files.write(apk.toPath(), published);
        Phone.tap(DOWNLOAD);
        assertEquals("Контрольная сумма обновления не совпала.", ShadowToast.getTextOfLatestToast());
        // A null next intent means no installer was started.
        assertNull(started());
    }

    @Test
    public void materialsManagerIsAskedBeforeRelayAndServesTheDownload() throws Exception {
        Robolectric.setupContentProvider(MaterialsManagerProvider.class, MaterialsManagerProvider.AUTHORITY).release =
                release("1.2.0", false, "Из Materials Manager");
        // launch() below replaces published with the relay's APK, so the provider's bytes are
        // saved first.
        byte[] fromMaterialsManager = published;
        launch("1.1.0", false, "С сервера");
        // The provider offers 1.2.0 and the relay 1.1.0; the provider's version and changelog in
        // the prompt show it was consulted first and its answer used.
        assertEquals("Версия: 1.2.0\n\nИз Materials Manager", prompt().getMessage().toString());
        Phone.tap(DOWNLOAD);
        assertArrayEquals(fromMaterialsManager, installed());
    }

    @Test
    public void newerVersionAndRegistrationStatusRules() throws Exception {
        // The versions are compared part by part as numbers: 10 beats 9 even though "1.10" sorts
        // below "1.9" as text. A leading v is accepted, missing parts count as equal (1.0 is not
        // newer than 1.0.0), and a -beta suffix does not make 1.0.0 newer.
        assertTrue(rule("isVersionNewer", "1.10.0", "1.9.9"));
        assertTrue(rule("isVersionNewer", "v1.0.1", "1.0"));
        assertFalse(rule("isVersionNewer", "1.0", "1.0.0"));
        assertFalse(rule("isVersionNewer", "1.0.0-beta", "1.0.0"));
        assertFalse(rule("isVersionNewer", "0.9.9", "1.0.0"));
        // The registration phrase is recognised in the changelog in Russian, with trailing text,
        // or in English; ordinary changelog text is not treated as a status.
        assertTrue(rule("isRegistrationStatus", new JSONObject().put("changelog", "Зарегистрирована текущая версия 1.0.0")));
        assertTrue(rule("isRegistrationStatus", new JSONObject().put("changelog", "Registered current version")));
        assertFalse(rule("isRegistrationStatus", new JSONObject().put("changelog", "Новые материалы")));
    }
}
