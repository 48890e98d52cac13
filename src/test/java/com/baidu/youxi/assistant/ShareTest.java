/*
 * Tests the About screen, opened from Settings, and its share sheet, whose targets start
 * WXEntryActivity. install registers a package so the installed and version checks find WeChat or
 * QQ; share taps Share and a target, follows into WXEntryActivity and expects it to finish
 * straight away. Each test then reads the intent that WXEntryActivity or the About screen started
 * to check what was handed over, and one test launches WXEntryActivity with a reply intent to
 * check the cancel toast.
 */
package com.baidu.youxi.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import com.baidu.youxi.assistant.activity.AboutActivity;
import com.baidu.youxi.assistant.activity.SettingActivity;
import com.baidu.youxi.assistant.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The About screen and sharing the app to WeChat and QQ. */
public class ShareTest extends AppTestCase {

    /** Installs an app on the phone; WeChat's versionCode is the share API level it supports. */
    private static void install(String packageName, int versionCode) {
        // Only the package name and versionCode are set; the shadow package manager then reports
        // the package as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static AboutActivity openAbout() throws Exception {
        SettingActivity setting = launch(SettingActivity.class);
        setting.findViewById(R.id.setting_rl_about).performClick();
        return (AboutActivity) follow(setting);
    }

    /** Share on the About screen, then a target in the share sheet: returns the share screen started. */
    private static Activity share(AboutActivity about, int targetButton) throws Exception {
        about.findViewById(R.id.about_tv_share).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(targetButton).performClick();
        Activity entry = follow(about);
        assertTrue(entry instanceof WXEntryActivity);
        assertTrue(entry.isFinishing());
        return entry;
    }

    @Test
    public void aboutShowsTheVersionAndAFriendShareHandsWeChatTheMessageThenItsCancelIsToasted() throws Exception {
        // A level high enough for the friend share; 0x21010001 in the next test is too low for the
        // circle.
        install(IWXAPI.WX_PACKAGE, 0x21020001);
        AboutActivity about = openAbout();
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        // The version label is V followed by the package's versionName.
        assertEquals("V" + version, ((TextView) about.findViewById(R.id.about_tv_version_name)).getText().toString());

        Activity entry = share(about, R.id.dialog_btn_share_wx_friend);
        Intent sent = shadowOf(entry).getNextStartedActivity();
        // The message goes to WeChat's package with the app name as title, the name and version as
        // description, the fixed web page and scene 0 for the friend target.
        assertEquals(IWXAPI.WX_PACKAGE, sent.getPackage());
        assertEquals(about.getString(R.string.app_name), sent.getStringExtra(IWXAPI.EXTRA_TITLE));
        assertEquals(about.getString(R.string.app_name) + " V" + version, sent.getStringExtra(IWXAPI.EXTRA_DESCRIPTION));
        assertEquals("http://youxi.example/", sent.getStringExtra(IWXAPI.EXTRA_WEBPAGE_URL));
        assertEquals(0, sent.getIntExtra(IWXAPI.EXTRA_SCENE, -1));
        byte[] thumb = sent.getByteArrayExtra(IWXAPI.EXTRA_THUMB_DATA);
        // The thumbnail bytes must decode to an image.
        assertNotNull(BitmapFactory.decodeByteArray(thumb, 0, thumb.length));

        // WeChat answers that the user cancelled: only the toast, no new share is sent.
        Intent reply = new Intent().setClassName(about, WXEntryActivity.class.getName())
                .putExtra(IWXAPI.EXTRA_APP_ID, sent.getStringExtra(IWXAPI.EXTRA_APP_ID))
                .putExtra(IWXAPI.EXTRA_TRANSACTION, sent.getStringExtra(IWXAPI.EXTRA_TRANSACTION))
                .putExtra(IWXAPI.EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
        // The reply copies the app id and transaction from the sent request, so it answers that
        // share.
        WXEntryActivity answered = launch(WXEntryActivity.class, reply);
        assertEquals(about.getString(R.string.string_share_cancel), ShadowToast.getTextOfLatestToast());
        // The cancel answer starts nothing.
        assertNull(shadowOf(answered).getNextStartedActivity());
    }

    @Test
    public void weChatMissingOrTooOldForTheCircleSendsNothingAndSaysWhy() throws Exception {
        AboutActivity about = openAbout();
        Activity entry = share(about, R.id.dialog_btn_share_wx_friend);
        // With WeChat not installed, the friend share only toasts and starts nothing.
        assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(entry).getNextStartedActivity());

        // Installed now, but at a level too low for the circle share.
        install(IWXAPI.WX_PACKAGE, 0x21010001);
        entry = share(about, R.id.dialog_btn_share_wx_circle);
        assertEquals("为新版本过低，不支持朋友圈", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(entry).getNextStartedActivity());
    }

    @Test
    public void qqShareHandsTheBundleToQqFromTheAboutScreen() throws Exception {
        // QQ is installed with version code 1.
        install(Tencent.QQ_PACKAGE, 1);
        AboutActivity about = openAbout();
        share(about, R.id.dialog_btn_share_qq);
        // The QQ share is started from the About screen, not from WXEntryActivity.
        Intent sent = shadowOf(about).getNextStartedActivity();
        assertEquals(Tencent.QQ_PACKAGE, sent.getPackage());
        assertEquals("qq", sent.getStringExtra(Tencent.EXTRA_TARGET));
        assertEquals(about.getString(R.string.app_name), sent.getStringExtra("title"));
        assertEquals(about.getString(R.string.app_name), sent.getStringExtra("appName"));
        assertEquals("http://youxi.example/", sent.getStringExtra("targetUrl"));
        // The summary begins with the app name and V, followed by the version.
        assertTrue(sent.getStringExtra("summary").startsWith(about.getString(R.string.app_name) + " V"));
    }
}
