/*
 * Drives the QR scan screen under Robolectric by handing made-up NV21 preview frames to the shadow
 * camera's preview callback and watching which of the screen's two CustomDialog fields comes up.
 * frame draws the picture, openScan reaches the screen from a logged-in main screen and calls
 * surfaceCreated itself so the camera is open before any frame is sent, and scanUntilShown keeps
 * resending a frame until a dialog shows. The tests share the CameraManager singleton, whose
 * camera field camera() reads, and the test server, which issues QR login tokens and records who
 * claimed them.
 */
package com.baidu.youxi.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.SurfaceView;
import android.view.View;

import com.baidu.youxi.assistant.activity.MainActivity;
import com.baidu.youxi.assistant.activity.ScanQRActivity;
import com.baidu.youxi.assistant.db.UserDBHelper;
import com.baidu.youxi.assistant.manager.CameraManager;
import com.baidu.youxi.assistant.view.CustomDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Camera frames go through the decoder to the scan screen's dialogs and the QR login. */
public class ScanQRTest extends AppTestCase {

    /**
     * Frame size in pixels; frame() sizes its buffer from these: 640*480 = 307200 luma bytes plus
     * half as much chroma, 460800 bytes in all.
     */
    private static final int W = 640, H = 480;

    /** The host's media player plays any sound it is given; the beep lasts 200 ms. */
    @Before
    public void playableBeep() {
        // Every data source reports a 200 ms duration with no preparation delay, so the scan
        // screen's MediaPlayer can prepare and play the beep that the login test checks with
        // isPlaying.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /** A 640x480 NV21 preview frame: the text as a QR code in the middle, or a blank frame for null. */
    private static byte[] frame(String text) throws Exception {
        // NV21 is a full-size Y plane followed by interleaved V/U samples at a quarter of the
        // resolution, hence W*H*3/2 bytes.
        byte[] nv21 = new byte[W * H * 3 / 2];
        // 128 is neutral chroma, so the picture has no colour cast.
        Arrays.fill(nv21, (byte) 128);
        // Only the first W*H bytes are luma; 230 gives a light background that contrasts with the
        // dark modules.
        Arrays.fill(nv21, 0, W * H, (byte) 230);
        if (text != null) {
            // The code is drawn into a 240x240 matrix, quiet zone included, half the frame height.
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            // Centres the matrix: for a 240-wide matrix left = (640-240)/2 = 200 and top =
            // (480-240)/2 = 120.
            int left = (W - m.getWidth()) / 2, top = (H - m.getHeight()) / 2;
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    if (m.get(x, y)) {
                        // Dark modules get luma 20; only the Y plane is written and the chroma
                        // stays neutral.
                        nv21[(top + y) * W + left + x] = 20;
                    }
                }
            }
        }
        return nv21;
    }

    /** Opens Scan from the main screen; the system then creates the preview surface. */
    private static ActivityController<ScanQRActivity> openScan(MainActivity main) {
        // Under Robolectric the tap only records the start intent, so the test builds the scan
        // activity itself from that intent.
        main.findViewById(R.id.main_ll_scan_qr).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanQRActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<ScanQRActivity> scan = Robolectric.buildActivity(ScanQRActivity.class, next).setup();
        ScanQRActivity a = scan.get();
        // Robolectric creates no surface, so the holder callback is called by hand; camera() and
        // the preview callbacks below rely on the camera it opens.
        a.surfaceCreated(((SurfaceView) a.findViewById(R.id.preview_view)).getHolder());
        return scan;
    }

    private static Camera camera() {
        // Reads the private mCamera of the CameraManager singleton, so frames go to the same
        // Camera the app opened.
        return ReflectionHelpers.getField(CameraManager.get(), "mCamera");
    }

    private static CustomDialog dialog(ScanQRActivity scan, String field) {
        return ReflectionHelpers.getField(scan, field);
    }

    /** Shows the frame to the camera until the decoder takes it and a dialog comes up. */
    private static void scanUntilShown(byte[] nv21, CustomDialog dialog) {
        // The same frame is sent again on every poll, so a frame that arrives before the decoder
        // takes one does not leave the test waiting for nothing.
        waitFor(() -> {
            shadowOf(camera()).invokePreviewCallback(nv21);
            return dialog.isShowing();
        });
    }

    @Test
    public void loginQrLogsTheOtherDeviceInOnceAndIsRefusedWhenScannedAgain() throws Exception {
        MainActivity main = LoginFlowTest.logIn();
        String qrToken = server.issueQrToken();
        // The login code is a JSON object whose qrToken field holds the token the server issued;
        // the last test shows JSON without that field goes to the other dialog.
        byte[] loginQr = frame("{\"qrToken\":\"" + qrToken + "\"}");

        ActivityController<ScanQRActivity> scan = openScan(main);
        CustomDialog confirm = dialog(scan.get(), "mQRCodeDlg");
        // Only the first scan sends a single frame; the later scans resend theirs through
        // scanUntilShown.
        shadowOf(camera()).invokePreviewCallback(loginQr);
        waitFor(confirm::isShowing);
        assertEquals(scan.get().getString(R.string.dialog_msg_scan_login_confirm),
                confirm.getMessageTV().getText().toString());
        Vibrator vibrator = (Vibrator) scan.get().getSystemService(android.content.Context.VIBRATOR_SERVICE);
        // A recognised login code both vibrates and plays the beep that playableBeep makes
        // playable.
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(scan.get(), "mMediaPlayer")).isPlaying());

        confirm.getConfirmBtn().performClick();
        // Confirming sends the login, and the scan screen finishes once it succeeds while the main
        // screen stays.
        waitFor(scan.get()::isFinishing);
        // The server records which user claimed the token; it must be the user stored locally as
        // logged in.
        assertEquals(Long.valueOf(UserDBHelper.getInstance().getLoginInfoBody().getUserId()),
                server.qrLoginUser(qrToken));
        assertFalse(main.isFinishing());
        // Takes the first scan screen all the way down, so the second openScan works on a fresh
        // activity.
        scan.pause().stop().destroy();

        ActivityController<ScanQRActivity> again = openScan(main);
        CustomDialog confirmAgain = dialog(again.get(), "mQRCodeDlg");
        scanUntilShown(loginQr, confirmAgain);
        confirmAgain.getConfirmBtn().performClick();
        // the screen is left before the answer comes, and scans again when it is back
        again.pause();
        // The token is already used, so the second confirm ends in the invalid-code toast and the
        // screen stays open instead of finishing.
        String invalid = again.get().getString(R.string.error_msg_qr_code_invalid);
        waitFor(() -> invalid.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.get().isFinishing());
        // After resume the same frame brings the confirm dialog back, so scanning has started
        // again.
        again.resume();
        scanUntilShown(loginQr, confirmAgain);
    }

    /** The camera is in use by another app, or not permitted. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Every open throws, as the platform does when the camera service cannot be reached.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aCameraThatCannotBeOpenedIsToldToTheUser() throws Exception {
        // the camera manager outlives a test: drop the camera an earlier one left open
        ReflectionHelpers.setStaticField(CameraManager.class, "cameraManager", null);
        // The surfaceCreated call inside openScan triggers the open that BusyCamera makes fail;
        // the screen has to report it with a toast.
        ScanQRActivity scan = openScan(LoginFlowTest.logIn()).get();
        String cannotOpen = scan.getString(R.string.error_msg_camera_open_failure);
        waitFor(() -> cannotOpen.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void blankFrameIsSkippedUrlOpensTheBrowserAndPlainTextOrOtherJsonOnlyCloses() throws Exception {
        MainActivity main = LoginFlowTest.logIn();
        ScanQRActivity scan = openScan(main).get();
        CustomDialog other = dialog(scan, "mOtherQRCodeDlg");

        // A frame with no code decodes nothing: the decoder asks for the next frame, which holds a URL.
        shadowOf(camera()).invokePreviewCallback(frame(null));
        String url = "http://www.example.com/game?id=7";
        // The URL frame comes up in the other-code dialog, which also shows that the blank frame
        // did not stop the decoding.
        scanUntilShown(frame(url), other);
        assertEquals(url, other.getMessageTV().getText().toString());
        assertEquals(View.VISIBLE, other.getConfirmBtn().getVisibility());
        assertEquals(scan.getString(R.string.string_open), other.getConfirmBtn().getText().toString());
        // A URL is not a login code, so the login confirm dialog stays hidden.
        assertFalse(dialog(scan, "mQRCodeDlg").isShowing());

        other.getConfirmBtn().performClick();
        // The open button starts an ACTION_VIEW intent carrying the URL and closes the dialog.
        Intent browser = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
        assertFalse(other.isShowing());

        // Scanning resumed: plain text is shown with only the close button.
        scanUntilShown(frame("Hello, player"), other);
        assertEquals("Hello, player", other.getMessageTV().getText().toString());
        // Plain text gets no open button, and the cancel button carries the confirm label.
        assertEquals(View.GONE, other.getConfirmBtn().getVisibility());
        assertEquals(scan.getString(R.string.string_confirm), other.getCancelBtn().getText().toString());
        other.getCancelBtn().performClick();
        assertFalse(other.isShowing());
        // Closing a plain-text result starts nothing.
        assertNull(shadowOf(scan).getNextStartedActivity());

        // JSON that is no login code is shown as text too
        scanUntilShown(frame("{\"game\":\"ff14\"}"), other);
        assertEquals("{\"game\":\"ff14\"}", other.getMessageTV().getText().toString());
        // Being valid JSON is not enough to reach the login dialog.
        assertFalse(dialog(scan, "mQRCodeDlg").isShowing());
    }
}
