/*
 * Checks the server for a newer build, asks the user, downloads the APK with resume support and
 * installs it only if its package and signatures match the running app. updateVersion starts an
 * HTTP request whose callback stores mUpdateInfo and posts a message to mHandler. The handler then
 * drives the dialogs, the prompt and the install on its own thread. The download runs on a worker
 * thread that shares mFile, isCancelDownload and the progress dialog with the UI side. Resume
 * state is the partial file in the cache directory plus the byte count saved in SpUpdate. The two
 * are reconciled before each attempt.
 */
package com.baidu.youxi.assistant.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.baidu.youxi.assistant.R;
import com.baidu.youxi.assistant.api.APIManager;
import com.baidu.youxi.assistant.command.HttpDataRequest;
import com.baidu.youxi.assistant.command.HttpDataResponse;
import com.baidu.youxi.assistant.command.HttpTagDispatch;
import com.baidu.youxi.assistant.config.CachePathConstants;
import com.baidu.youxi.assistant.config.EventId;
import com.baidu.youxi.assistant.http.HttpEngine;
import com.baidu.youxi.assistant.model.pojo.UpdateInfo;
import com.baidu.youxi.assistant.sharepreference.SpUpdate;
import com.baidu.youxi.assistant.task.TaskManager;
import com.baidu.youxi.assistant.util.ApkUtil;
import com.baidu.youxi.assistant.util.DialogUtil;
import com.baidu.youxi.assistant.view.CustomDialog;
import com.baidu.youxi.assistant.view.CustomProgressDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * 新版本检查和更新
 * 
 */
public class VersionUpdateManager implements HttpDataResponse {

    /**
     * Static and overwritten by every getInstance call, so dialogs, toasts and the install use
     * whichever Activity was passed most recently.
     */
    private static Activity mContext;
    private static VersionUpdateManager mInstance = null;
    /**
     * Set on each updateVersion call; when true the loading dialog and the "server error" and
     * "already latest" toasts are suppressed.
     */
    private boolean isBackground;
    private static final int DLG_SHOW = 0;
    private static final int DLG_DISMISS = 1;
    private static final int DOWNLOAD_FAILED = 2;
    private static final int DOWNLOAD_SUCC = 3;
    private static final int SERVER_ERROR = 4;
    private static final int NO_NEED_UPGRADE = 5;
    private static final int NEED_UPGRADE = 6;
    /**
     * Set by the progress dialog's cancel listener and read by the download loop on the worker
     * thread, which stops after its current chunk.
     */
    private boolean isCancelDownload;
    private File mFile;
    /**
     * Filled only by onHttpRecvOK; versionUpgrade, isFileDone and getVersionSize depend on it, so
     * a check must have succeeded first.
     */
    private UpdateInfo mUpdateInfo;
    private ProgressDialog mDownloadProgressDialog;
    private CustomProgressDialog mLoadingDialog;

    private VersionUpdateManager() {
    }

    /**
     * The context is replaced even when the instance already exists, so every caller re-targets
     * the shared singleton.
     */
    public synchronized static VersionUpdateManager getInstance(Activity context) {
        mContext = context;
        if (mInstance == null) {
            mInstance = new VersionUpdateManager();
        }
        return mInstance;
    }

    /**
     * 版本更新
     * 
     * @param isBackground 是否后台
     */
    public void updateVersion(boolean isBackground) {

        this.isBackground = isBackground;
        if (!isBackground) {
            mLoadingDialog = new CustomProgressDialog(mContext);
            mLoadingDialog.setMessage(mContext.getString(R.string.dialog_msg_version_updating));
        }
        // Shown through the handler so the dialog opens on the handler's thread; in background
        // mode the message is ignored.
        mHandler.sendEmptyMessage(DLG_SHOW);
        // The answer comes back through one of the three onHttpRecv callbacks below, and each of
        // them turns it into a handler message.
        HttpDataRequest request = APIManager.getInstance().versionUpdate();
        TaskManager.startHttpDataRequset(request, this);
    }

    /**
     * 版本升级
     * 
     * @param upgradeMode
     */
    public void versionUpgrade(int upgradeMode) {
        String url = mUpdateInfo.getBody().getDownLink();
        // An empty download link is reported the same way as "already up to date".
        if (TextUtils.isEmpty(url)) {
            mHandler.sendEmptyMessage(NO_NEED_UPGRADE);
        } else {
            showUpdateDialog(false, url);
        }
    }

    public void showUpdateDialog(final boolean isForce, final String url) {
        // Closes the "checking" dialog before the update prompt appears.
        mHandler.sendEmptyMessage(DLG_DISMISS);
        final CustomDialog dlg = new CustomDialog(mContext);
        dlg.setConfirmBtnText(mContext.getString(R.string.string_update));
        dlg.getConfirmBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatService.onEvent(mContext, EventId.VERSION_UPDATE_EVENT_CONFIRM, "");
                dlg.cancel();
                downLoadApk(isForce, url);
            }
        });
        dlg.getCancelBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatService.onEvent(mContext, EventId.VERSION_UPDATE_EVENT_CANCEL, "");
                dlg.cancel();
            }
        });
        dlg.setMessage(mContext.getString(R.string.app_name) + "，有新版本啦");
        // A forced update cannot be dismissed and offers only the confirm button, so confirming is
        // the only way out.
        if (isForce) {
            dlg.setCancelable(false);
            dlg.setOnlyConfirmBtn(true);
        }
        dlg.show();
    }

    /**
     * 下载新版本的apk
     * 
     * @param path
     */
    private void downLoadApk(final boolean isForce, final String path) {
        // A file already on disk whose length equals the size in the update info skips the
        // network; isFileDone has then stored it in mFile for the install step.
        if (isFileDone(path)) {
            // 已经下载了
            mHandler.sendEmptyMessage(DOWNLOAD_SUCC);
        } else {
            // 下载
            showDownloadProgressDialog(isForce, path);
            // Results go back through mHandler, which installs the file or shows the failure toast
            // on its own thread.
            new Thread() {
                public void run() {
                    try {
                        mFile = getFileFromServer(path, mDownloadProgressDialog);
                        mDownloadProgressDialog.dismiss();
                        // Null covers missing external storage, an unknown length, a cancel and a
                        // transfer that ended short.
                        if (mFile == null) {
                            // A cancel has already shown the failure toast.
                            if (!isCancelDownload) {
                                mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
                            }
                        } else {
                            mHandler.sendEmptyMessage(DOWNLOAD_SUCC);
                        }
                    } catch (Exception e) {
                        mDownloadProgressDialog.dismiss();
                        mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
                    }
                }
            }.start();
        }
    }

    /**
     * 处理升级信息的 handler
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The no-argument Handler is bound to the looper of the thread that created this
            // manager, so every case here runs there and not on the download thread.
            switch (msg.what) {
                case DLG_SHOW:
                    if (isBackground) {
                        // 后台检查时不显示对话框
                    } else {
                        if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
                            mLoadingDialog.show();
                        }
                    }
                    break;
                case DLG_DISMISS:
                    if (isBackground) {
                        // 后台检查时不显示对话框
                    } else {
                        if (mLoadingDialog != null) {
                            mLoadingDialog.cancel();
                        }

                    }
                    break;
                case DOWNLOAD_FAILED:
                    DialogUtil.showToast(mContext, "更新失败", Toast.LENGTH_SHORT);
                    break;
                case DOWNLOAD_SUCC:
                    // Installs only when the archive carries this app's package name and
                    // signatures. Otherwise the file is deleted and the failure toast is shown, so
                    // the next attempt downloads from scratch.
                    if (mFile != null) {
                        if (isSignedAsInstalledApp(mFile)) {
                            ApkUtil.installApk(mContext, mFile.getAbsolutePath());
                        } else {
                            mFile.delete();
                            mFile = null;
                            mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
                        }
                    }
                    break;
                case SERVER_ERROR:
                    if (!isBackground) {
                        // The dismiss is queued rather than done directly, so the loading dialog
                        // closes just after this message is handled.
                        mHandler.sendEmptyMessage(DLG_DISMISS);
                        DialogUtil.showToast(mContext, "服务器异常", Toast.LENGTH_SHORT);
                    }
                    break;
                case NO_NEED_UPGRADE:
                    if (!isBackground) {
                        mHandler.sendEmptyMessage(DLG_DISMISS);
                        DialogUtil.showToast(mContext, "已经是最新版本了", Toast.LENGTH_SHORT);
                    }
                    break;
                case NEED_UPGRADE:
                    // Leads to the update prompt, or to the "already latest" toast when the
                    // response has no link.
                    versionUpgrade(NEED_UPGRADE);
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * 下载新版本的apk
     * 
     * @param path
     */
    private File getFileFromServer(String path, ProgressDialog progressDialog) throws Exception {
        // 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        // With no mounted external storage there is nowhere to write, so the caller reports a
        // failure.
        if (!sdCardExist) {
            return null;
        }
        // Reset here so that a cancel from an earlier download does not stop this one at once.
        isCancelDownload = false;
        // 已经下载的文件大小
        long downloadSize = 0L;
        File file = createNewVersionFile(path);

        // The resume offset is the saved byte count, corrected against the file's actual length.
        long startPosition = getDownloadStart(file);
        downloadSize = startPosition;

        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5 * 1000);
        // Asks for the bytes from the saved offset to the end of the file. For example, resuming at
        // 4096 sends "bytes=4096-".
        conn.setRequestProperty("Range", "bytes=" + startPosition + "-");

        long fileLength = 0;
        // startPosition == 0表示新文件(或者重新下载)，startPosition ==
        // fileLength 表示下载完成
        if (startPosition == 0) {
            // A fresh download takes its total from the response's Content-Length; reading it
            // makes the connection.
            fileLength = setVersionSize(conn);
        } else {
            fileLength = getVersionSize();
            // When resuming without a known total, completion cannot be detected. The partial file
            // is dropped and the download restarts at 0.
            if (fileLength == 0) {
                // 没有服务器的大小
                file.delete();
                // 重新下载
                startPosition = 0;
                downloadSize = startPosition;
                conn.setRequestProperty("Range", "bytes=" + startPosition + "-");
                fileLength = setVersionSize(conn);
            } else {
                // While resuming, the total comes from the update info and not from the response.
                // A 206 answer's Content-Length counts only the remaining bytes.
                conn.connect();
                // A server that ignores the Range header answers 200 with the whole file, which is
                // then written from the start.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    startPosition = 0;
                    downloadSize = startPosition;
                }
            }
        }

        if (fileLength == 0) {
            // 服务器长度异常
            return null;
        }
        // For example, 1048576 bytes saved against a total of 1048576 returns the file without
        // reading the body.
        if (startPosition != 0 && startPosition == fileLength) {
            // 下载完成
            return file;
        }

        // ProgressDialog takes int values, so lengths are cast here.
        progressDialog.setMax((int) fileLength);
        progressDialog.setProgress((int) downloadSize);

        // The file, the stream and the connection are closed also when reading fails.
        try (RandomAccessFile fos = new RandomAccessFile(file, "rw");
                BufferedInputStream bis = new BufferedInputStream(conn.getInputStream())) {
            // Writing resumes at the offset. After a 200 answer the offset was reset to 0, so the
            // whole body overwrites the file from the start.
            fos.seek(startPosition);
            byte[] buffer = new byte[1024];
            int len;
            // The count is saved after each chunk so a later run can resume from the last chunk
            // written. For example, three 1024-byte chunks from offset 4096 leave 7168 saved.
            while (!isCancelDownload && (len = bis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                downloadSize += len;
                SpUpdate.setNewVersionDownloadSize(downloadSize);
                progressDialog.setProgress((int) downloadSize);
            }
        } finally {
            conn.disconnect();
        }

        // A cancel or a dropped stream leaves downloadSize short of fileLength. The partial file
        // and its saved count are kept for resuming, and the count is cleared only after a
        // complete transfer.
        if (fileLength != downloadSize) {
            return null;
        } else {
            SpUpdate.setNewVersionDownloadSize(0L);
        }

        return file;
    }

    private void showDownloadProgressDialog(boolean isForce, String path) {
        // Uses the same size and offset as the download thread so the bar opens at the resumed
        // position. When the size is unknown, the maximum is set later by getFileFromServer.
        long size = getVersionSize();
        File file = createNewVersionFile(path);
        long start = getDownloadStart(file);
        mDownloadProgressDialog = new ProgressDialog(mContext);
        mDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDownloadProgressDialog.setMessage(mContext.getString(R.string.dialog_msg_updating));
        if (isForce) {
            mDownloadProgressDialog.setCancelable(false);
        }
        mDownloadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The cancel shows the failure toast here; the worker thread sees the flag and
                // skips its own toast.
                isCancelDownload = true;
                mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
            }
        });

        if (size > 0) {
            mDownloadProgressDialog.setMax((int) size);
            mDownloadProgressDialog.setProgress((int) start);
        }
        mDownloadProgressDialog.show();
    }

    private long getDownloadStart(File file) {
        // Trusts the file over the saved count: a missing file gives 0, and a mismatch gives the
        // file's length. For example, 8192 saved with a 6144-byte file resumes at 6144.
        long startPosition = SpUpdate.getNewVersionDownloadSize();
        // 当前已经下载的文件大小
        if (!file.exists()) {
            // 新文件，重新下载
            startPosition = 0;
        } else if (startPosition != file.length()) {
            // 记录的下载大小与文件大小不相符
            startPosition = file.length();
        }

        return startPosition;
    }

    private long getVersionSize() {
        // Parses the size string from the update info; it is 0 before any successful check.
        return mUpdateInfo != null ? Long.valueOf(mUpdateInfo.getBody().getSize()) : 0;
    }

    /**
     * 检查apk的包名和签名是否与当前应用一致
     */
    private boolean isSignedAsInstalledApp(File apk) {
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            // Requires a readable archive, the same package name, at least one signature, and
            // signature arrays that are equal element by element and in the same order.
            return archive != null && mContext.getPackageName().equals(archive.packageName)
                    && archive.signatures != null && archive.signatures.length > 0
                    && installed.signatures != null
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private long setVersionSize(HttpURLConnection conn) {
        // 下载长度; a response without a length (-1) falls back to the size in the update info
        long fileLength = conn.getContentLength();
        // A missing length (-1) falls back to the update info's size. If there is no info either,
        // the result is 0 and the download is abandoned.
        return fileLength < 0 ? getVersionSize() : fileLength;
    }

    /**
     * 检查是否已经下载完成了
     * 
     * @param path 升级 url
     * @return true 已经下载了，false 没有下载
     */
    private boolean isFileDone(String path) {
        File file = createNewVersionFile(path);
        boolean result = true;
        // Done means the file exists and its length equals the size from the update info; a
        // partial file counts as not done.
        if (file.exists() && file.length() == Long.valueOf(mUpdateInfo.getBody().getSize())) {
            result = true;
            mFile = file;
        } else {
            result = false;
        }
        return result;
    }

    private File createNewVersionFile(String path) {
        // The name is the last URL segment with its leading slash, so it can be appended straight
        // to the cache directory path. For example, ".../dl/app.apk" becomes VERSION_CACHE_PATH +
        // "/app.apk".
        int index = path.lastIndexOf("/");
        String appName;
        if (index != -1) {
            appName = path.substring(index);
        } else {
            appName = "BDGameAssistant.apk";
        }
        File file = new File(CachePathConstants.VERSION_CACHE_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
        return new File(file.getPath() + appName);
    }

    @Override
    public void onHttpRecvOK(HttpTagDispatch.HttpTag tag, Object extraInfo, Object result) {
        if (tag == HttpTagDispatch.HttpTag.VERSION_UPDATE) {
            UpdateInfo updateInfo = (UpdateInfo) result;
            if (updateInfo != null) {
                mUpdateInfo = updateInfo;
                // A status of 200 means a newer version exists. Any other status, or a null
                // result, ends as NO_NEED_UPGRADE.
                if (Integer.valueOf(updateInfo.getStatus()) == 200) {
                    mHandler.sendEmptyMessage(NEED_UPGRADE);
                } else {
                    mHandler.sendEmptyMessage(NO_NEED_UPGRADE);
                }
            } else {
                mHandler.sendEmptyMessage(NO_NEED_UPGRADE);
            }

        }

    }

    @Override
    public void onHttpRecvError(HttpTagDispatch.HttpTag tag, HttpEngine.HttpCode retCode, String msg) {
        if (tag == HttpTagDispatch.HttpTag.VERSION_UPDATE) {
            // Request errors and cancels are shown to the user as "already latest" rather than as
            // a failure.
            mHandler.sendEmptyMessage(NO_NEED_UPGRADE);
        }
    }

    @Override
    public void onHttpRecvCancelled(HttpTagDispatch.HttpTag tag) {
        if (tag == HttpTagDispatch.HttpTag.VERSION_UPDATE) {
            mHandler.sendEmptyMessage(NO_NEED_UPGRADE);
        }
    }
}
