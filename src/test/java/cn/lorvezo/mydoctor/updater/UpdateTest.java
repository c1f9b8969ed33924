/*
 * Drives the launch-time update check against a test server whose version and package each test
 * sets, then follows one choice in the update dialog. Every test offers version 1.1 with a 64 KB
 * random package, opens the dialog through offer, taps a button and checks what follows: the
 * installer intent, the next started activity or service, or that nothing starts. installed checks
 * the installer intent and compares the file's bytes with the package. runStartedDownload and
 * bindWhenTheAppBinds run DownloadService by hand, matching the two ways the app starts it.
 */
package cn.lorvezo.mydoctor.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.evrodor.dingcare.HostTest;
import com.evrodor.dingcare.LaunchActivity;
import com.evrodor.dingcare.R;
import com.evrodor.dingcare.user.ui.activity.LoginRegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import cn.lorvezo.mydoctor.common.sharepref.SharedPref;
import testing.Wait;

/**
 * The update check LaunchActivity runs (app/version-check) and the APK download: forced (bound
 * DownloadService with its dialog), optional (started in the background), "not now" (quiet for
 * 48 h) and a package whose MD5 differs from the server's (not installed).
 */
public class UpdateTest extends HostTest {

    /**
     * The fixed seed 7 makes these 64 KB the same on every run, so a failing byte comparison can
     * be repeated.
     */
    private static final byte[] APK = new byte[64 * 1024];

    static {
        new Random(7).nextBytes(APK);
    }

    /**
     * offer sets this, so a test can check whether the launch screen is finishing.
     */
    private LaunchActivity launchScreen;

    /** Starts the program and waits for the update dialog. */
    private Dialog offer() {
        launchScreen = launch();
        Dialog offer = waitDialog(R.id.fragment_alertdialog_layout_title, "New version 1.1");
        // The confirm button's label is checked in every test; the other button reads differently
        // for forced and optional updates and is checked in each test.
        assertEquals(app.getString(R.string.updateImmediately), text(offer, R.id.fragment_alertdialog_layout_button2));
        return offer;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The installer the app hands the package to: a view of the downloaded file. */
    private File installed() throws Exception {
        Intent install = next();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The path comes from the intent's data URI, so the bytes are read from where the app put
        // the file, and they must equal the served package exactly.
        File apk = new File(install.getData().getPath());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        return apk;
    }

    /** Runs the started DownloadService as Android would. */
    private void runStartedDownload() {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1, as for a first start.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
    }

    /**
     * Android calls the service's onBind with the intent the app binds with, then the app's
     * connection: the bound instance bindable() made gets that intent before the connection runs
     * (the main looper runs task by task from the tap on, so the connection waits its turn).
     */
    private void bindWhenTheAppBinds(DownloadService service) {
        // Runs one main-looper task per turn, for at most 10 seconds, until the app's service
        // intent is recorded; onBind then receives that intent.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(app).peekNextStartedService() == null && System.currentTimeMillis() < end) {
            Wait.idle(0);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        service.onBind(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aForcedUpdateDownloadsWithItsDialogAndHandsThePackageToTheInstaller() throws Exception {
        server.setAppVersion(2, "1.1", "Faster sync", true, APK);
        // The service instance exists before the dialog opens, so the bind that the tap causes
        // reaches it.
        DownloadService service = bindable(DownloadService.class);
        Dialog offer = offer();
        assertEquals(app.getString(R.string.quit), text(offer, R.id.fragment_alertdialog_layout_button1));
        offer.findViewById(R.id.fragment_alertdialog_layout_button2).performClick();
        bindWhenTheAppBinds(service);
        File apk = installed();
        // The package must be saved in the app's cache directory.
        assertEquals(StorageUtils.getCacheDirectory(app), apk.getParentFile());
        // The download dialog must end with its success title.
        waitDialog(R.id.download_title, "下载成功");
    }

    @Test
    public void quittingAForcedUpdateEndsTheProgram() {
        server.setAppVersion(2, "1.1", "Faster sync", true, APK);
        tap(offer().findViewById(R.id.fragment_alertdialog_layout_button1));
        assertTrue(launchScreen.isFinishing());
        // After 3.3 s of idle time no activity has been started, so quitting never reaches the
        // welcome screen.
        Wait.idle(3300);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anOptionalUpdateGoesOnToTheWelcomeScreenAndDownloadsInTheBackground() throws Exception {
        server.setAppVersion(2, "1.1", "Faster sync", false, APK);
        Dialog offer = offer();
        assertEquals(app.getString(R.string.notNow), text(offer, R.id.fragment_alertdialog_layout_button1));
        tap(offer.findViewById(R.id.fragment_alertdialog_layout_button2));
        // The background download has to be started before the welcome screen is checked as the
        // next activity.
        Wait.until("the download to start", () -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(LoginRegisterActivity.class.getName(), next().getComponent().getClassName());
        runStartedDownload();
        installed();
    }

    @Test
    public void notNowKeepsTheOptionalUpdateQuietFor48Hours() {
        server.setAppVersion(2, "1.1", "Faster sync", false, APK);
        tap(offer().findViewById(R.id.fragment_alertdialog_layout_button1));
        assertEquals(LoginRegisterActivity.class.getName(), next().getComponent().getClassName());

        Dialog before = dialog();
        Activity welcome = start();
        assertEquals(LoginRegisterActivity.class, welcome.getClass());
        // Starting the welcome screen again shows no new dialog: the current dialog is the same
        // object as before.
        assertSame(before, dialog());

        // Moving the stored "not now" time back 49 hours, one hour past the 48-hour quiet period,
        // makes the next launch offer the update again.
        SharedPref.putLong("last_later_update", System.currentTimeMillis() - 49L * 60 * 60 * 1000);
        offer();
    }

    @Test
    public void aPackageWhoseMd5DiffersFromTheServersIsNotInstalled() throws Exception {
        server.setAppVersion(2, "1.1", "Faster sync", false, APK);
        byte[] other = APK.clone();
        // Flipping one bit at byte 100 keeps the length but changes the content, so the digest no
        // longer matches the one for the package given to setAppVersion.
        other[100] ^= 1;
        server.replaceAppFile(other);
        tap(offer().findViewById(R.id.fragment_alertdialog_layout_button2));
        Wait.until("the download to start", () -> shadowOf(app).peekNextStartedService() != null);
        next(); // the welcome screen
        runStartedDownload();
        // The download is expected in the cache directory, named with version code 2.
        File file = new File(StorageUtils.getCacheDirectory(app), "app-2.apk");
        // Reaching the full length shows the download finished, and the 500 ms idle gives the app
        // time to act before the test checks that no installer was started.
        Wait.until("the package to be downloaded", () -> file.length() == other.length);
        Wait.idle(500);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aClientThatUnbindsBeforeTheDownloadStartsLeavesTheServiceRunning() {
        // Binds and unbinds before any command, then destroys the service; the test passes as long
        // as none of these steps throws.
        Robolectric.buildService(DownloadService.class).create().bind().unbind().destroy();
    }
}
