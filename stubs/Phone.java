// Stand-in for a phone: Robolectric runs the app. It installs the Materials Manager stand-in when given a release,
// launches MainActivity, runs the main looper and its clock until the app waits for the user, taps the named button,
// then brings the app to the front again, and prints what a person would see. Plain `mvn test` does not run it:
// mvn test -Dtest=Phone [-Drelay=<url>] [-Dmaterials="<appId> <channel> <version> <apk> [mandatory] [changelog]"]
//          [-Dtap=<button>] [-DallowInstalls=true]
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ellelix.srm.MainActivity;

import java.io.InputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public final class Phone {
    private static final int[] BUTTONS = { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE };
    /**
     * AsyncTask background work is queued on this paused executor and runs only when settle calls
     * runAll. On a device it would start running as soon as it is submitted.
     */
    private static final PausedExecutorService BACKGROUND = new PausedExecutorService();
    private final Application application = RuntimeEnvironment.getApplication();
    private int dialogs, toasts, logs;

    @Test
    public void run() throws Exception {
        if (System.getProperty("materials") != null) {
            Robolectric.setupContentProvider(MaterialsManagerProvider.class, MaterialsManagerProvider.AUTHORITY).release =
                    new RelayServer.Release(System.getProperty("materials"));
        }
        if (System.getProperty("relay") != null) pointRelayAt(System.getProperty("relay"));
        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(Boolean.getBoolean("allowInstalls"));
        ActivityController<MainActivity> app = launch();
        settle();
        report();
        if (System.getProperty("tap") != null) {
            System.out.println("tap: " + System.getProperty("tap"));
            tap(System.getProperty("tap"));
            report();
            if (!app.get().isFinishing()) {
                System.out.println("the app comes to the front again");
                app.pause().resume();
                settle();
                report();
            }
        }
        System.out.println(app.get().isFinishing() ? "the app closed" : "the app waits for the user");
    }

    public static void pointRelayAt(String url) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData.putString("relayBaseUrl", url);
    }

    /** Starts MainActivity with the background work of its AsyncTasks held for settle(). */
    public static ActivityController<MainActivity> launch() {
        ShadowPausedAsyncTask.overrideExecutor(BACKGROUND);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper and the background work, moving the clock on to delayed tasks, until nothing is left. */
    public static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            main.idle();
            if (BACKGROUND.runAll() > 0) continue;
            if (main.getNextScheduledTaskTime().equals(Duration.ZERO)) return;
            // This moves the looper clock straight to the next delayed task, so a delay that a
            // device spends waiting in real time passes here at once.
            main.runToNextTask();
        }
    }

    /** Taps the button of the latest dialog that says text, then settles. */
    public static void tap(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int which : BUTTONS) {
            if (dialog != null && dialog.isShowing() && text.contentEquals(dialog.getButton(which).getText())) {
                dialog.getButton(which).performClick();
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no button on the screen says " + text);
    }

    private void report() throws Exception {
        for (; dialogs < ShadowDialog.getShownDialogs().size(); dialogs++) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(dialogs);
            ShadowAlertDialog shadow = shadowOf(dialog);
            System.out.println("dialog: " + shadow.getTitle() + (shadow.isCancelable() ? "" : " (cannot be dismissed)"));
            System.out.println("  " + String.valueOf(shadow.getMessage()).replace("\n", "\n  "));
            for (int which : BUTTONS) {
                if (dialog.getButton(which).getVisibility() == View.VISIBLE) System.out.println("  [" + dialog.getButton(which).getText() + "]");
            }
        }
        for (Intent intent; (intent = shadowOf(application).getNextStartedActivity()) != null; ) {
            System.out.println("intent: " + intent.getAction() + " " + intent.getData());
            if (!"content".equals(intent.getData().getScheme())) continue;
            try (InputStream input = application.getContentResolver().openInputStream(intent.getData())) {
                byte[] bytes = input.readAllBytes();
                System.out.println("  the installer reads " + bytes.length + " bytes, SHA-256 "
                        + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (; logs < ShadowLog.getLogsForTag("SRM").size(); logs++) {
            System.out.println("log: " + ShadowLog.getLogsForTag("SRM").get(logs).msg);
        }
    }
}
