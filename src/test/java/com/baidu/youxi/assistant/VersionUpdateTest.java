/*
 * Tests the version update flow against the test API server: the quiet check the main screen
 * makes, the manual check in Settings, and the download behind the offer dialog. The update
 * manager is a singleton cleared before each test, and the download's progress is kept in
 * SpUpdate, so a later launch can resume it. cutOff relays one connection through a local socket
 * and cuts the answer short, waitOffMain polls without running the main looper so a finished file
 * can be examined before its check runs, and installIntent drains the started intents looking for
 * the installer.
 */
package com.baidu.youxi.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.youxi.assistant.activity.MainActivity;
import com.baidu.youxi.assistant.activity.SettingActivity;
import com.baidu.youxi.assistant.config.CachePathConstants;
import com.baidu.youxi.assistant.manager.VersionUpdateManager;
import com.baidu.youxi.assistant.model.pojo.UpdateInfo;
import com.baidu.youxi.assistant.sharepreference.SpUpdate;
import com.baidu.youxi.assistant.view.CustomDialog;
import com.baidu.youxi.assistant.view.CustomProgressDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/** The update check (main screen, Settings) and the download with its resume and package check. */
public class VersionUpdateTest extends AppTestCase {

    /**
     * The update check endpoint; its request count shows how many checks ran.
     */
    private static final String CHECK_URL = ApiServer.API + "/api/versionUpdate";
    private static final String NEWEST = "已经是最新版本了";
    private static final String FAILED = "更新失败";
    /**
     * Where the 2.0.0 download is expected, inside the shared version cache folder.
     */
    private final File apkFile = new File(CachePathConstants.VERSION_CACHE_PATH, "youxi_assistant_2.0.0.apk");

    @Before
    public void mountStorage() {
        // Mounted storage and a cleared singleton give each test a fresh manager with a usable
        // download folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReflectionHelpers.setStaticField(VersionUpdateManager.class, "mInstance", null);
        // CachePathConstants keeps the first test's folder for the whole run: drop a file another test left there
        apkFile.delete();
    }

    /** Confirms the update dialog the last check showed; the download's progress dialog opens. */
    private static void confirmOffer() {
        // The offer's message ends with the new-version text; confirming it replaces the offer
        // with the download's ProgressDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        CustomDialog offer = (CustomDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) offer.findViewById(R.id.dialog_tv_message)).getText().toString().endsWith("有新版本啦"));
        offer.getConfirmBtn().performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    /** Waits without running the main looper, so results posted to it stay queued. */
    private static void waitOffMain(BooleanSupplier condition) throws InterruptedException {
        // Ten-second limit with 20 ms polls; unlike waitFor, the main looper stays paused.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** Passes one connection on to the stand-in and drops the line after limit bytes of its answer. */
    private void cutOff(ServerSocket relay, int limit) {
        // Reads the app's request headers byte by byte up to the blank line, forwards them
        // unchanged, then passes on at most limit bytes of the answer and closes both sockets.
        try (Socket app = relay.accept(); Socket api = new Socket("127.0.0.1", server.getPort())) {
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            // ISO-8859-1 maps each byte to one char, so the CRLF CRLF that ends the headers is
            // found on the raw bytes.
            while (!request.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                request.write(app.getInputStream().read());
            }
            api.getOutputStream().write(request.toByteArray());
            byte[] buf = new byte[limit];
            // readNBytes blocks until limit bytes or end of stream, so at most 20000 bytes reach
            // the app in the test, response headers included.
            int n = api.getInputStream().readNBytes(buf, 0, limit);
            app.getOutputStream().write(buf, 0, n);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Intent installIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // Takes started intents until one is ACTION_VIEW; the others are dropped, and null means
        // none was started.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void mainScreenChecksQuietlyAndOffersANewerVersion() {
        // Code 1 and name 1.0.0 match the installed app, so the check stays silent.
        server.setLatestVersion(1, "1.0.0", new byte[64]);
        MainActivity main = launch(MainActivity.class);
        // The check is over once the manager holds update info; no toast or dialog comes from it.
        waitFor(() -> ReflectionHelpers.getField(VersionUpdateManager.getInstance(main), "mUpdateInfo") != null);
        assertEquals(1, server.requestCount(CHECK_URL));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // With code 2, the next main screen launch shows the offer dialog.
        server.setLatestVersion(2, "2.0.0", new byte[64]);
        launch(MainActivity.class);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingsShowsTheVersionAndSaysNewestForTheSameOne() {
        server.setLatestVersion(1, "1.0.0", new byte[64]);
        SettingActivity setting = launch(SettingActivity.class);
        assertEquals("V1.0.0", ((TextView) setting.findViewById(R.id.setting_tv_version_name)).getText().toString());

        setting.findViewById(R.id.setting_rl_version_update).performClick();
        // The manual check toasts the newest message, and its loading dialog is closed by then.
        waitFor(() -> NEWEST.equals(ShadowToast.getTextOfLatestToast()));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof CustomProgressDialog);
        assertFalse(loading.isShowing());
    }

    @Test
    public void anInterruptedDownloadResumesWhereItStoppedAndAFileNotOfThisAppIsRefused() throws Exception {
        byte[] apk = new byte[64 * 1024];
        // 64 KB of seeded random bytes, so both parts of the download can be compared byte for
        // byte.
        new Random(9).nextBytes(apk);
        server.setLatestVersion(2, "2.0.0", apk);
        launch(MainActivity.class);
        // Loopback relay on a free port; the check already went to the server, so its one accepted
        // connection is the download.
        try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(relay.getLocalPort()));
            new Thread(() -> cutOff(relay, 20000)).start();
            confirmOffer();
            waitFor(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Points the app back at the server whether or not the cut-off run passed.
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        }
        long stoppedAt = SpUpdate.getNewVersionDownloadSize();
        // The saved size and the file length agree and lie between 0 and the 20000-byte cut, which
        // also held the response headers.
        assertTrue(stoppedAt > 0 && stoppedAt < 20000);
        assertEquals(stoppedAt, apkFile.length());
        // marks the kept part: fetched again, it would lose the mark
        try (RandomAccessFile f = new RandomAccessFile(apkFile, "rw")) {
            f.write(~apk[0]);
        }

        // A new launch offers again; confirming continues from the saved size, which goes back to
        // 0 once the file is whole.
        launch(MainActivity.class);
        confirmOffer();
        waitOffMain(() -> apkFile.length() == apk.length && SpUpdate.getNewVersionDownloadSize() == 0);
        byte[] got = Files.readAllBytes(apkFile.toPath());
        // The first byte keeps the mark and the rest matches, so only the missing part was
        // fetched.
        assertEquals((byte) ~apk[0], got[0]);
        assertArrayEquals(Arrays.copyOfRange(apk, 1, apk.length), Arrays.copyOfRange(got, 1, got.length));

        // a finished file that is no package of this app: deleted, "update failed", no installer
        int toasts = ShadowToast.shownToastCount();
        // Running the queued main-looper work delivers the finished download's check, which
        // waitOffMain held back; it adds exactly one toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        assertFalse(apkFile.exists());
        assertNull(installIntent());
    }

    @Test
    public void aPartialFileWithNoSizeInTheUpdateInfoIsFetchedWhole() throws Exception {
        byte[] apk = new byte[8 * 1024];
        new Random(3).nextBytes(apk);
        server.setLatestVersion(2, "2.0.0", apk);
        apkFile.getParentFile().mkdirs();
        // An 8 KB package with its first 100 bytes already on disk and 100 recorded as downloaded.
        Files.write(apkFile.toPath(), Arrays.copyOf(apk, 100));
        SpUpdate.setNewVersionDownloadSize(100);

        MainActivity main = launch(MainActivity.class);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        UpdateInfo info = ReflectionHelpers.getField(VersionUpdateManager.getInstance(main), "mUpdateInfo");
        // Size 0 in the update info, set before the offer is confirmed.
        ReflectionHelpers.setField(info.getBody(), "size", "0");
        confirmOffer();
        waitOffMain(() -> apkFile.length() == apk.length);
        // The finished file equals the package byte for byte.
        assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));
    }

    @Test
    public void onlyAPackageOfThisAppWithItsSignaturesGoesToTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Signature mine = new Signature(new byte[] { 1, 2, 3 });
        // Gives the installed app a single signature.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { mine };
        // what the system's package parser reads from the downloaded file
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] { new Signature(new byte[] { 9, 9, 9 }) };
        // The package manager reports this info for the downloaded file's path: the same package
        // name but a different signature.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apkFile.getAbsolutePath(), archive);
        server.setLatestVersion(2, "2.0.0", new byte[4096]);

        launch(MainActivity.class);
        confirmOffer();
        // A signature that differs fails: the file is deleted, the failure toast shows and no
        // installer starts.
        waitFor(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(apkFile.exists());
        assertNull(installIntent());

        // Changes the already registered info, so the same download now matches the app's
        // signature.
        archive.signatures = new Signature[] { mine };
        launch(MainActivity.class);
        confirmOffer();
        Intent[] install = new Intent[1];
        waitFor(() -> (install[0] = installIntent()) != null);
        // The installer gets an ACTION_VIEW with the file URI and the package archive MIME type,
        // and the file is kept for it.
        assertEquals(Uri.fromFile(apkFile), install[0].getData());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue(apkFile.exists());
    }
}
