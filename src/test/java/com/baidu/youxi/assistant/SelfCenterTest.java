/*
 * Tests the self center screen, reached from a logged-in main screen, against the test API server:
 * the profile fields and cached avatar, the bound phone row, logging out through a confirm dialog,
 * and replacing the portrait from the camera or the album. Small helpers read an ImageView's
 * bitmap or the resource it was created from, write solid-colour JPEGs where the camera, crop or
 * picker would leave them, and register a content provider under the MediaStore authority. The
 * portrait tests answer each started camera, crop or picker intent with receiveResult, so the
 * results arrive in the order a device would deliver them.
 */
package com.baidu.youxi.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.sapi2.SapiHelper;
import com.baidu.youxi.assistant.activity.LoginActivity;
import com.baidu.youxi.assistant.activity.MainActivity;
import com.baidu.youxi.assistant.activity.MobileUpdateActivity;
import com.baidu.youxi.assistant.activity.SelfCenterActivity;
import com.baidu.youxi.assistant.db.UserDBHelper;
import com.baidu.youxi.assistant.util.ImageCacheNameUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import apiserver.ApiServer;

/** The self center's profile, bound phone row, portrait upload and log out. */
public class SelfCenterTest extends AppTestCase {

    /**
     * Taps the logged-in header on the main screen and follows the intent it starts into the self
     * center.
     */
    static SelfCenterActivity openSelfCenter(MainActivity main) throws Exception {
        main.findViewById(R.id.main_layout_user_info_login).performClick();
        return (SelfCenterActivity) follow(main);
    }

    /**
     * The ImageView has to hold a BitmapDrawable; any other drawable fails the cast.
     */
    static Bitmap icon(Activity a, int id) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
    }

    /**
     * Samples only the centre pixel, for a 90x90 bitmap pixel (45,45), and accepts a loose red so
     * that JPEG rounding still passes.
     */
    static boolean red(Activity a, int id) {
        Bitmap b = icon(a, id);
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60;
    }

    /**
     * Compares the resource the drawable was created from with the id of the named drawable;
     * getIdentifier gives 0 for a name it does not know.
     */
    static void assertIcon(Activity a, int id, String name) {
        assertEquals(a.getResources().getIdentifier(name, "drawable", a.getPackageName()),
                shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void profileShowsTheCachedUserAndTheBoundPhone() throws Exception {
        MainActivity main = LoginFlowTest.logIn();
        String avatar = ApiServer.IMG + "/avatar/" + ApiServer.SEED_USER_ID + ".jpg";
        // The avatar is downloaded in the background; the request count is read only after the
        // small cached file exists, so an unchanged count later shows the self center used that
        // file.
        File cached = new File(ImageCacheNameUtil.getSmallImageFileName(avatar));
        waitFor(cached::isFile);
        int downloads = server.requestCount(avatar);

        SelfCenterActivity self = openSelfCenter(main);
        // These values must match the test server's account for SEED_USER_ID.
        assertEquals("游戏玩家", text(self, R.id.self_center_tv_nick_name));
        assertIcon(self, R.id.self_center_iv_vip_level, "icon_vip3");
        assertIcon(self, R.id.self_center_iv_gold_level, "icon_gold2_annual");
        assertEquals("1200", text(self, R.id.self_center_tv_growth_value));
        assertEquals("350", text(self, R.id.self_center_tv_score_value));
        // sameAs compares pixels, so the portrait must be the decoded cached file, and the count
        // check below rules out a second download.
        assertTrue(icon(self, R.id.self_center_iv_user_icon).sameAs(BitmapFactory.decodeFile(cached.getPath())));
        assertEquals(downloads, server.requestCount(avatar));

        // The phone number comes in after the screen opens, so the test waits for it.
        waitFor(() -> ApiServer.SEED_PHONE.equals(text(self, R.id.self_center_tv_mobile)));
        self.findViewById(R.id.self_center_rl_mobile).performClick();
        assertEquals(MobileUpdateActivity.class.getName(),
                shadowOf(self).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unboundPhoneShowsUnboundAndAPhoneRegisteredUserCannotChangeIt() throws Exception {
        // An account created with a null phone, logged in through the normal login screen.
        server.addAccount("nophone", "secret1", null);
        MainActivity main = launch(MainActivity.class);
        LoginActivity login = LoginFlowTest.openLogin(main);
        LoginFlowTest.submit(login, "nophone", "secret1");
        waitFor(() -> "nophone".equals(text(main, R.id.main_tv_user_name)));
        SelfCenterActivity self = openSelfCenter(main);
        // The row shows the unbound message but stays visible.
        waitFor(() -> self.getString(R.string.error_msg_unbind_mobile).equals(text(self, R.id.self_center_tv_mobile)));
        assertEquals(View.VISIBLE, self.findViewById(R.id.self_center_rl_mobile).getVisibility());
        // Logs out directly so the next login starts again from the main screen.
        main.logOut();

        // registered with a phone number (type 1): the number shows but its row opens nothing
        SapiHelper.reset();
        login = LoginFlowTest.openLogin(main);
        login.findViewById(R.id.login_btn_register).performClick();
        Activity register = follow(login);
        String phone = "13700137000";
        ProfileEditTest.enter(register, R.id.register_et_phone, phone);
        ProfileEditTest.enter(register, R.id.register_et_password, "secret22");
        register.findViewById(R.id.register_rl_register).performClick();
        // The SMS step starts only after registration sends its request, so the test waits for the
        // started intent before following it.
        waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
        Activity sms = follow(register);
        // lastSmsCode gives the code sent to this phone; entering it completes registration and
        // logs the new user in.
        ProfileEditTest.enter(sms, R.id.sms_code_et_sms_code, SapiHelper.lastSmsCode(phone));
        sms.findViewById(R.id.sms_code_rl_complete).performClick();
        waitFor(() -> text(main, R.id.main_tv_user_name).length() > 0);
        SelfCenterActivity passUser = openSelfCenter(main);
        waitFor(() -> phone.equals(text(passUser, R.id.self_center_tv_mobile)));
        passUser.findViewById(R.id.self_center_rl_mobile).performClick();
        // For a user registered with a phone, tapping the row starts no activity.
        assertNull(shadowOf(passUser).getNextStartedActivity());
    }

    @Test
    public void logOutAsksFirstThenLogsTheMainScreenOutAndClosesTheOthers() throws Exception {
        MainActivity main = LoginFlowTest.logIn();
        // Kept so the test can check at the end that the server no longer accepts this token.
        String token = UserDBHelper.getInstance().getLoginInfoBody().getLoginToken();
        SelfCenterActivity self = openSelfCenter(main);
        self.findViewById(R.id.self_center_rl_nick_name).performClick();
        // Opens a screen on top of the self center, to check that log out closes it too.
        Activity nick = follow(self);

        self.findViewById(R.id.self_center_btn_logout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(self.getString(R.string.dialog_msg_logout),
                ((TextView) dialog.findViewById(R.id.dialog_tv_message)).getText().toString());
        dialog.findViewById(R.id.dialog_btn_cancel).performClick();
        // Cancel closes the dialog and leaves the self center open.
        assertFalse(dialog.isShowing() || self.isFinishing());

        self.findViewById(R.id.self_center_btn_logout).performClick();
        // The second tap shows the same dialog object again, which is why the variable from the
        // first tap still works.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_btn_confirm).performClick();
        // Confirming finishes the self center and the screen above it, while the main screen stays
        // and switches to its logged-out layout.
        assertTrue(self.isFinishing() && nick.isFinishing());
        assertFalse(main.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout_user_info_logout).getVisibility());
        // The token is ended on the server in the background, so the test polls for it.
        waitFor(() -> !server.isTokenLive(token));
    }

    /** Writes a solid red JPEG where the camera, crop or album puts the picture. */
    static void placePicture(String path, int size) throws Exception {
        // An ARGB_8888 square filled with red, which red() still recognises after JPEG
        // compression.
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality 95 keeps the colour well inside red()'s thresholds.
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** The device's media scanner: Intent has it turn the camera's file:// output into a content URI. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Every call returns the same content URI under EXTRA_STREAM, whatever method or
            // argument is passed.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
            return out;
        }

        /**
         * The other operations are not used by these tests and return empty results.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void cameraPictureIsCroppedUploadedAndShownOnBothScreens() throws Exception {
        // Registers MediaScanner under the MediaStore authority so the app's calls to that
        // authority reach the class above.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        MainActivity main = LoginFlowTest.logIn();
        SelfCenterActivity self = openSelfCenter(main);
        self.findViewById(R.id.self_center_rl_user_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_open_camera).performClick();
        // The camera is started for a result; the test then writes a 640x640 picture to the big
        // portrait path before answering it.
        Intent camera = shadowOf(self).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        String big = ImageCacheNameUtil.getPortritImageFileName(true);
        placePicture(big, 640);

        // RESULT_OK with no data, the way a camera that wrote to an output file answers.
        shadowOf(self).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(self).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop works on the same big portrait file the camera wrote.
        assertEquals(big, crop.getData().getPath());
        // Overwrites the file with a 180x180 crop result before answering the crop.
        placePicture(big, 180);
        shadowOf(self).receiveResult(crop, Activity.RESULT_OK, null);

        // The success toast comes after the upload, and the server then records a portrait for the
        // account.
        waitFor(() -> self.getString(R.string.string_portrit_upload_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.account(ApiServer.SEED_USER_ID).get("portrait").getAsBoolean());
        BitmapFactory.Options small = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size: the small cached portrait is 90x90, half of the
        // 180 crop.
        small.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(ImageCacheNameUtil.getPortritImageFileName(false), small);
        assertEquals("90x90", small.outWidth + "x" + small.outHeight);

        // The self center's portrait is not red straight after the toast and turns red after one
        // second of main-looper time; the main screen's icon follows.
        assertFalse(red(self, R.id.self_center_iv_user_icon));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(red(self, R.id.self_center_iv_user_icon));
        waitFor(() -> red(main, R.id.main_iv_user_icon));
    }

    /** Taps the portrait, then the album button, and returns the picker's intent. */
    static Intent openAlbum(SelfCenterActivity self) {
        self.findViewById(R.id.self_center_rl_user_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_open_album).performClick();
        return shadowOf(self).getNextStartedActivityForResult().intent;
    }

    @Test
    public void albumPickerThatIgnoresTheOutputHasThePickedPictureCutAndUploaded() throws Exception {
        SelfCenterActivity self = openSelfCenter(LoginFlowTest.logIn());
        Intent album = openAlbum(self);
        String big = ImageCacheNameUtil.getPortritImageFileName(true);
        // Puts the old red 180 square at the output path; if the app uploaded that instead of the
        // pick, the blue check below would fail.
        placePicture(big, 180);
        // the picker leaves the (old, red) output alone and returns its own blue 300x200 picture
        File picked = new File(self.getCacheDir(), "picked.jpg");
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }

        // Unlike the camera's, this result carries the picked file's URI as its data.
        shadowOf(self).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> self.getString(R.string.string_portrit_upload_success).equals(ShadowToast.getTextOfLatestToast()));
        Bitmap uploaded = BitmapFactory.decodeFile(big);
        // The 300x200 pick ends up as a 180x180 blue square at the big portrait path, so it was
        // cut from the pick and not taken from the stale output; the centre pixel (90,90) is
        // checked.
        assertEquals("180x180", uploaded.getWidth() + "x" + uploaded.getHeight());
        assertTrue(Color.blue(uploaded.getPixel(90, 90)) > 200 && Color.red(uploaded.getPixel(90, 90)) < 60);
    }

    @Test
    public void albumPictureTheServerRefusesShowsTheFailure() throws Exception {
        SelfCenterActivity self = openSelfCenter(LoginFlowTest.logIn());
        Intent album = openAlbum(self);
        // The album uses ACTION_GET_CONTENT with an output extra; the picture is placed at that
        // path and the result carries no data.
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        placePicture(((Uri) album.getParcelableExtra("output")).getPath(), 180);

        // a restarted server has forgotten the session and refuses the upload
        server.stop();
        // A new server on a free port; the proxy port is pointed at it so the app's upload reaches
        // it.
        server = ApiServer.start(0);
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        shadowOf(self).receiveResult(album, Activity.RESULT_OK, null);
        waitFor(() -> self.getString(R.string.error_msg_portrit_upload_failure).equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one upload reached the new server, which refused it, so the account's portrait
        // flag stays false.
        assertEquals(1, server.requestCount(ApiServer.API + "/api/updatePortrit"));
        assertFalse(server.account(ApiServer.SEED_USER_ID).get("portrait").getAsBoolean());
    }
}
