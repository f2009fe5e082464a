/*
 * Acts as a launcher screen that downloads and unpacks a game resource zip once per app version,
 * then starts the real game activity. onCreate reads the game id, target activity and
 * close_network flag from an asset JSON. If the stored version marker matches this build's
 * versionCode, it goes straight to launchGame; otherwise it builds the UI, asks the server for
 * download info and listens for network changes. Server, network, download and extract callbacks
 * all land on this activity: onRequestSuccess creates the Downloader, download completion leads to
 * extraction, and onExtractComplete saves the version marker and launches the game.
 */
package com.mitanor.downloadzip;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mitanor.downloadzip.net.HttpRequest;
import com.mitanor.downloadzip.listener.DownloadCallback;
import com.mitanor.downloadzip.listener.ExtractCallback;
import com.mitanor.downloadzip.util.AppInfoUtils;
import com.mitanor.downloadzip.util.Downloader;
import com.mitanor.downloadzip.util.NetworkUtils;
import com.mitanor.downloadzip.util.ResourceHelper;
import com.mitanor.downloadzip.util.StorageUtils;
import com.mitanor.downloadzip.recevice.NetBroadcastReceiver;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements ExtractCallback, DownloadCallback {
    /**
     * Fully qualified class name of the game activity, read from the asset JSON and used as the
     * component in launchGame.
     */
    private String activityName;
    /**
     * Stays 0 when the JSON is missing or invalid, which makes onCreate stop early.
     */
    private int gameId;

    /**
     * Set to true only by onNetworkChanged on wifi (type 1); onRequestSuccess starts the download
     * at once only while it is true, otherwise it leaves the download paused.
     */
    private boolean usingWifi;

    /**
     * Remembered from onRequestSuccess so onResume can redraw the size line; it is 0 until the
     * server replies.
     */
    private long resourceSize;

    /**
     * Stays 0 if the package lookup fails; in that case onExtractComplete saves no marker, so the
     * download runs again on the next launch.
     */
    private long versionCode;
    /**
     * When true, launchGame refuses to start the game while any network is up.
     */
    private boolean closeNetwork;

    /**
     * Null until onRequestSuccess; the download button stays invisible until then, so its click
     * handler only ever runs with a downloader in place.
     */
    private Downloader downloader;
    private NetBroadcastReceiver netReceiver;
    /**
     * True between onExtractStart and onExtractComplete or onExtractFailed; the back key only
     * warns about it and does not block exit.
     */
    private boolean decompressing;

    //需要进行检测的权限数组
    private static String[] permissionArray = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Matched against the request code in onRequestPermissionsResult.
     */
    private static int permissionRequestCode = 1;

    //双击返回退出
    private long lastBackPressTime = 0;

    private ImageView homeBackground;

    private ImageView appIcon;
    private TextView appName;
    private TextView appSummary;
    private TextView downloadTitle;
    private TextView downloadButton;
    private ProgressBar progressBar;
    private TextView progressNum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If the JSON cannot be parsed, the exception is only logged, and gameId left at 0
        // triggers the abnormal-data toast below; the activity then stays open with no layout and
        // no receiver.
        super.onCreate(savedInstanceState);
        //保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String data = StorageUtils.readAssetText("mitanor/mitanor.json", MainActivity.this);
        try {
            JSONObject obj = new JSONObject(data);
            gameId = obj.getInt("game_id");
            activityName = obj.getString("activity");
            closeNetwork = obj.getBoolean("close_network");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (gameId == 0 || TextUtils.isEmpty(activityName)) {
            Toast.makeText(this, "The data is abnormal and cannot be downloaded, please contact customer service!", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A saved marker equal to the current versionCode means the resources for this build are
        // already unpacked, so the UI is skipped entirely.
        if(isVersionSaved()){
            launchGame();
            return;
        }
        //绑定布局
        View contentView = null;
        // Picks the landscape or portrait layout file; both must define the view names looked up
        // in bindViews.
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            contentView = ResourceHelper.getInstance(this).inflateLayout("bf_land_activity_main.xml");
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            contentView = ResourceHelper.getInstance(this).inflateLayout("bf_activity_main.xml");
        }
        setContentView(contentView);

        bindViews(contentView);
        // applyResources hides the download button, and onRequestSuccess shows it once a
        // downloader exists.
        applyResources();

        //设置好Gameid后去获取下载信息
        requestDownloadInfo();
        //初始化广播接收者
        registerNetworkReceiver();

    }

    /**
     * Looks views up by name through ResourceHelper instead of R ids, then wires the download
     * button as a start/pause toggle that follows the downloader's paused state.
     */
    private void bindViews(View contentView) {
        homeBackground = (ImageView) ResourceHelper.getInstance(this).findView(contentView, "home_bg");
        appIcon = (ImageView) ResourceHelper.getInstance(this).findView(contentView, "app_icon");
        appName = (TextView) ResourceHelper.getInstance(this).findView(contentView, "app_name");
        appSummary = (TextView) ResourceHelper.getInstance(this).findView(contentView, "app_summary");
        downloadTitle = (TextView) ResourceHelper.getInstance(this).findView(contentView, "download_title");
        progressBar = (ProgressBar) ResourceHelper.getInstance(this).findView(contentView, "progress_bar");
        progressNum = (TextView) ResourceHelper.getInstance(this).findView(contentView, "progress_num");
        downloadButton = (TextView) ResourceHelper.getInstance(this).findView(contentView, "download_btn");
        //绑定事件
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A paused downloader, including one paused after a download error with the button
                // showing "Retry", is started again here.
                if (downloader.isPaused()) {//开始下载
                    downloader.start();
                    downloadButton.setText("Pause");
                } else {//暂停下载
                    downloader.pause();
                    // Since onDownloadProgress overwrites the title, posting the paused text 50 ms
                    // later keeps a progress update that arrives just after the pause from
                    // replacing it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            downloadTitle.setText("Download paused");
                        }
                    }, 50);
                    downloadButton.setText("Start");
                }
            }
        });
    }

    private void applyResources() {
        downloadButton.setBackground(ResourceHelper.getInstance(this).getDrawable("bf_download_btn_bg.xml"));
        downloadButton.setVisibility(View.INVISIBLE);
        homeBackground.setImageBitmap(ResourceHelper.getInstance(this).getBitmap("bf_main_bg.png"));
        progressBar.setProgressDrawable(ResourceHelper.getInstance(this).getDrawable("bf_greenprogress.xml"));
        appIcon.setImageDrawable(AppInfoUtils.getAppIcon(this));
        progressNum.setText("0%");
        appName.setText(AppInfoUtils.getAppName(this));
        // Storage is set up here, before any download begins, because the downloader and version
        // marker both rely on StorageUtils.
        StorageUtils.initStorage(this);

    }

    /**
     * Removes any leftover file at the old path, then builds a downloader that saves mitanor.zip
     * into a "downloader" folder next to the app's external files folder. For example, if that
     * folder is .../Android/data/pkg/files, the zip goes to
     * .../Android/data/pkg/downloader/mitanor.zip. Auto-extract is on, so the extract callbacks
     * follow the download.
     */
    private void createDownloader(long size, String referer){
        File oldFile = new File(StorageUtils.getOldFilePath(this));
        if(oldFile.exists()){
            StorageUtils.delete(oldFile);
        }
        String basePath = getExternalFilesDir(null).getParent() + "/downloader";
        File directory = new File(basePath);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        String fileName = "mitanor.zip";

        downloader = new Downloader.DownloaderBuilder()
                .setContext(this)
                .setSavePath(directory.getPath())
                .setFileSize(size)
                .setFileName(fileName)
                .setListener(this)
                .setAutoExtract(true)
                .setUrl(referer)
                .build();
    }

    /**
     * The null check makes registration happen only once; onDestroy unregisters the same instance.
     */
    private void registerNetworkReceiver() {
        if (netReceiver == null) {
            netReceiver = new NetBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            this.registerReceiver(netReceiver, filter);
            netReceiver.setListener(this);
        }
    }

    /**
     * Returns true only for a non-empty saved marker equal to versionCode; for example, a saved
     * "12" with versionCode 12 returns true. A read failure counts as "not saved".
     */
    private boolean isVersionSaved() {
        String saveVersion = "";
        try {
            saveVersion = StorageUtils.readVersion(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(saveVersion) && TextUtils.equals(saveVersion, String.valueOf(versionCode))) {
            //已经下载过本版本，不需要再下载
            return true;
        } else {
            return false;
        }
    }

    /**
     * Passing an empty string clears the marker, which onDownloadError uses so the next launch
     * downloads again.
     */
    private void saveGameVersion(String version) {
        try {
            StorageUtils.saveVersion(this, version);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * With no network (type -1) it only shows a message; otherwise it sends app_id, the app's
     * version code and its signature, and the reply comes back through onRequestStart,
     * onRequestSuccess or onRequestError.
     */
    private void requestDownloadInfo() {
        switch (NetworkUtils.getNetworkType(MainActivity.this)) {
            //网络不可用
            case -1:
                downloadTitle.setText("Network link failed, please check the network connection.");
                return;
            default:
                break;
        }
        Map<String, String> params = new HashMap<>();
        params.put("app_id", gameId+"");
        params.put("code", AppInfoUtils.getVersionCode(this) + "");
        params.put("sign", AppInfoUtils.getSign(this,getPackageName()));

        Log.e("debug>>>>", "appId>>>>" + gameId);
        Log.e("debug>>>>", "code>>>>" + AppInfoUtils.getVersionCode(this));
        Log.e("debug>>>>", "sign>>>>" + AppInfoUtils.getSign(this,getPackageName()));
        Log.e("debug>>>>", "sign111>>>>" + AppInfoUtils.getSignature(this,getPackageName()));

        HttpRequest.request(params, "https://app2.downloader.example/app_download?", this);
    }

    private void launchGame() {
        // When close_network is set and a network is up, the game is not started and this activity
        // stays open with a message. When this runs from onCreate, appSummary is still null, so
        // only the toast appears.
        if(NetworkUtils.getNetworkType(MainActivity.this) != -1 && closeNetwork){
            if (appSummary != null) {
                appSummary.setText("Please turn off wifi and data network and restart the game");
            }
            Toast.makeText(this, "Please turn off wifi and data network and restart the game", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Starts the configured activity inside this same package, then finishes this screen so
        // back does not return to it.
        ComponentName cn = new ComponentName(this.getPackageName(), activityName);
        intent.setComponent(cn);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (decompressing) {
                Toast.makeText(this, "Decompressing data, please do not exit.", Toast.LENGTH_LONG).show();
            }
            // A second press within 1000 ms exits. For example, presses at 5000 and 5800 ms exit
            // (gap 800), while a second press at 6200 ms only shows the toast again and resets the
            // timer.
            if (System.currentTimeMillis() - lastBackPressTime > 1000) {
                Toast.makeText(this, "Press again to exit the program", Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                this.finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestStart() {
        // The request callbacks post to the UI thread, so views are updated on the main thread
        // whatever thread the request reports from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadTitle.setText("Obtaining download resources...");
            }
        });
    }

    /**
     * Release comes before the version is saved and the game launched, so the finished downloader
     * is freed even when launchGame returns early because of close_network.
     */
    @Override
    public void onExtractComplete() {
        decompressing = false;
        downloadTitle.setText("Decompression is complete.");
        progressNum.setText("100%");
        progressBar.setProgress(100);
        if (downloader != null) {
            downloader.release();
        }
        if (versionCode != 0) {
            saveGameVersion(String.valueOf(versionCode));
        }
        launchGame();
    }

    @Override
    public void onRequestError(int code, String message) {
        // Only code 0, which shows the message, and code 103, which goes to
        // AppInfoUtils.handleError, are handled; other codes are silently ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (code == 0) {
                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                }else if(code == 103){
                    AppInfoUtils.handleError(MainActivity.this, message);
                }
            }
        });
    }

    @Override
    public void onRequestSuccess(final long size, final String referer) {
        resourceSize = size;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                appSummary.setText("MIRROR.EXAMPLE - Resource size: " + StorageUtils.formatSize(size) + "/Current remaining: " + StorageUtils.getAvailableSize());
                createDownloader(size, AppInfoUtils.decodeUrl(referer));
                //显示下载按钮
                downloadButton.setVisibility(View.VISIBLE);
                if (usingWifi) {
                    downloader.start();
                    downloadButton.setText("Pause");
                } else {
                    downloader.pause();
                    downloadButton.setText("Start");
                }
            }
        });
    }

    /**
     * Type 1 sets usingWifi. Type 0 clears it, shows the data-traffic warning and pauses a
     * running download, setting the button text back to "Start" so the next click resumes it.
     * Type -1 (no network) shows the network-failure message. Other types change nothing.
     */
    @Override
    public void onNetworkChanged(int networkType) {
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            usingWifi = true;
        } else {
            if (networkType == ConnectivityManager.TYPE_MOBILE) {
                usingWifi = false;
                downloadTitle.setText("You are currently using data traffic, please pay attention to data consumption, it is recommended to use wifi to download!");
                if(downloader != null && !downloader.isPaused()){
                    downloader.pause();
                    downloadButton.setText("Start");
                }
            } else if (networkType == -1) {
                downloadTitle.setText("Network link failed, please check the network connection!");
            }
        }
    }

    /**
     * The button is hidden here because auto-extract takes over after the download, and toggling
     * pause during extraction is not offered.
     */
    @Override
    public void onDownloadComplete() {
        downloadTitle.setText("Download completed");
        progressNum.setText("100%");
        progressBar.setProgress(100);
        downloadButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDownloadProgress(int progress) {
        downloadTitle.setText("Downloading game resources, please do not close the current interface...");
        progressNum.setText(progress + "%");
        progressBar.setProgress(progress);
    }

    @Override
    public void onExtractFailed(Exception e) {
        decompressing = false;
        downloadTitle.setText("Decompression failed.");
    }

    @Override
    public void onExtractStart() {
        decompressing = true;
        downloadTitle.setText("Start decompressing....");
    }

    /**
     * Shows only the last path part of the entry name. For example, "assets/data/level1.bin" shows
     * "level1.bin", and a directory entry "assets/data/" shows "data" because split drops trailing
     * empty parts.
     */
    @Override
    public void onExtractProgress(String zipEntryName, int progress) {
        if (!TextUtils.isEmpty(zipEntryName)) {
            String[] names= zipEntryName.split("[/]");
            downloadTitle.setText("Extracting files: " + names[names.length-1]);
        } else {
            downloadTitle.setText("Unpacking file....");
        }
        progressNum.setText(progress + "%");
        progressBar.setProgress(progress);
    }

    /**
     * Pauses so the button acts as a retry through the paused branch of its click handler, and
     * clears the version marker so an interrupted install is never treated as complete.
     */
    @Override
    public void onDownloadError(String message) {
        downloadTitle.setText(message);
        downloader.pause();
        downloadButton.setText("Retry");
        saveGameVersion("");
    }

    @Override
    public void onDownloadConnecting(long totalSize) {
        downloadTitle.setText("Establishing download connection..");
    }

    /**
     * Refreshes the free-space figure, for example after the user frees storage in another app;
     * appSummary is null when onCreate stopped before building the UI.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.appSummary != null) {
            appSummary.setText("MIRROR.EXAMPLE - Resource size:" + StorageUtils.formatSize(resourceSize) + "/Current remaining:" + StorageUtils.getAvailableSize());
        }
    }

    @Override
    public void onDestroy() {
        // Both guards cover the early returns in onCreate, which leave the receiver and downloader
        // null.
        super.onDestroy();
        // 注销广播监听器
        if (netReceiver != null) {
            unregisterReceiver(netReceiver);
        }
        if (downloader != null) {
            downloader.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            for (int i = 0; i < permissions.length; i++) {
                Log.e("MainActivity", "The permissions requested are: " + permissions[i] + "Application results:" + grantResults[i]);
                if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    requestDownloadInfo();
                } else {
                    downloadTitle.setText("Loading resources requires read and write permissions, please enable read and write permissions!");
                }
            }
        }
    }
}
