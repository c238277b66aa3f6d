/*
 * Runs the launch screen: it reads the locally stored version record, asks the server for the
 * current versions, downloads and unpacks any changed resource modules into the app's data
 * directory, and then starts MainActivity. onCreate loads the local record and starts a background
 * thread that fetches the server manifest. Results come back as messages to VersionCheckHandler on
 * the main thread, which compares the versions and then opens the app download page, starts the
 * deployRes worker thread, or enters the game. The worker threads write size counters that
 * progressHandler reads to draw the progress bar. Every message carries an enum ordinal in what,
 * and the receiver turns it back into the enum with values().
 */
package com.renrivik.hsa;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchActivity extends Activity {
    private static final String PRELOAD_PATH = "preload/";
    private static final String LOCAL_VERSION_FILE_NAME_BASE = "currver.json";
    /**
     * Set in onCreate from the Env resource. When Env is "live" it is "currver.json"; otherwise
     * Env is prefixed, so "dev" gives "devcurrver.json". Both the data-dir copy and the asset
     * default are looked up under this name.
     */
    private static String LOCAL_VERSION_FILE_NAME = "";
    Resources AppRes;
    private ProgressBar pb;
    private TextView tv;
    private String preloadPath;
    private String gameUrl;
    private String pf;
    private String pf_id;
    /**
     * Bytes written so far and total content length of the current download. The deployRes thread
     * writes them and progressHandler reads them to compute a percentage.
     */
    private int downLoadFileSize;
    private int fileSize;
    /**
     * Total uncompressed size of the current archive and bytes extracted so far. They drive the
     * unzip percentage in progressHandler.
     */
    private long zipSize;
    private long unzipSize;
    private String versionCheckUrl;
    /**
     * localVersions holds what is installed now and newVersions what the server reports; the
     * version compare and deployRes both diff these two.
     */
    private GameVersions localVersions;
    private GameVersions newVersions;
    private VersionCheckHandler vcHandler;
    private void showOrientation(){
       if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
           Log.i("LaunchActivity", "当前是横屏");
       }else if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
           Log.i("LaunchActivity", "当前是竖屏");
       }
   }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String BaseUrl = getString(R.string.BaseUrl);
        String versionCheck = getString(R.string.VersionCheckUrl);
        versionCheck = BaseUrl + versionCheck;
        gameUrl = getString(R.string.GameUrl);
        gameUrl = BaseUrl + gameUrl;
        pf = getString(R.string.Platform);
        pf_id = getString(R.string.Platform_ID);

        String Env = getString(R.string.Env);
        if ("live".equals(Env)) {
            LOCAL_VERSION_FILE_NAME = LOCAL_VERSION_FILE_NAME_BASE;
        } else {
            LOCAL_VERSION_FILE_NAME = Env + LOCAL_VERSION_FILE_NAME_BASE;
        }

        String appPackage = getBaseContext().getPackageName();
        String seqUrl = getString(R.string.SeqUrl);
        SeqLogger.setApiUrl(seqUrl);
        SeqLogger.setApp(appPackage);

        showOrientation();

        // Landscape is forced here. While the configuration still reports portrait, the rest of
        // setup is skipped, so nothing below runs until the activity is in landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//强制为横屏
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
            return;
        }
        // Root folder for downloaded resources; each module is unpacked into a subfolder named
        // after the module.
        preloadPath = getApplicationInfo().dataDir + "/" + PRELOAD_PATH;
        setContentView(R.layout.activity_launch);
        AppRes = LaunchActivity.this.getResources();
        vcHandler = new VersionCheckHandler();
        pb = findViewById(R.id.pb);
        tv = findViewById(R.id.tv);
        tv.setText(R.string.msg_tip_1001);


        Point outSize=new Point();
        getWindowManager().getDefaultDisplay().getSize(outSize);
        ImageView iconImg = findViewById(R.id.imageView2);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)iconImg.getLayoutParams();
        // The icon takes 30% of the display height and keeps a 200:93 aspect ratio. On a
        // 1080-pixel-high display: height 324, width 324*200/93 = 696 (integer division), and the
        // top margin below is 216.
        params.height =  (int)(outSize.y*0.3);
        params.width = params.height*200/93;
        //  Margin
        params.setMargins(0, (int)(outSize.y*0.2),0,0);
        iconImg.setLayoutParams(params);

        //  新建资源下载目录
        File preloadPathDir = new  File(preloadPath);
        if (!preloadPathDir.exists()) {
            preloadPathDir.mkdirs();
        }
        String appVersionName = getAppVersionName();
        String appVersionCode = getAppVersionCode();
        //  加载本地的版本控制文件
        localVersions = GetLocalVersions(preloadPath+LOCAL_VERSION_FILE_NAME);
        if (localVersions == null) {
            localVersions = getDefaultVersion(PRELOAD_PATH+LOCAL_VERSION_FILE_NAME);
            if (localVersions == null) {
                localVersions = new GameVersions(new VersionInfo("app", getAppVersionName()), versionCheck);
            }
        }
        //  设置参数
        versionCheckUrl = localVersions.getVersionCheckApi();
        // The app version name is always replaced with the installed one, so the compare against
        // the server uses the real installed version.
        localVersions.getAppVersionInfo().setVersionName(appVersionName);

        GameAppVersionHelper.SetLocalVersion(localVersions);
        GameAppVersionHelper.SetAppVersionCode(appVersionCode);
        //  开始获取服务器版本信息
        Thread VersionCheck = new Thread(VersionCheckStart);
        VersionCheck.start();
        Log.i("LaunchActivity", "CREATE OVER");
    }

    private void EnterGame() {
        Intent intent = new Intent();
        //设置FLAG
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClass(LaunchActivity.this, MainActivity.class);
        intent.putExtra("preloadPath", preloadPath);
        intent.putExtra("gameUrl", gameUrl);
        startActivity(intent);
    }
    /**
     * Returns null when the file is missing or is not valid JSON, which makes onCreate fall back
     * to the bundled asset.
     */
    private GameVersions GetLocalVersions(String path) {
        try {
            File d = new File (path);
            if (!d.exists()) { return null; }
            String JsonStr = JsonFile.ReadJsonFileToString(path);
            JSONObject o = new JSONObject(JsonStr);
            return new GameVersions(o);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * The path is relative to the assets folder; any failure, including a missing asset, yields
     * null.
     */
    private GameVersions getDefaultVersion(String path) {
        try {
            String JsonStr = JsonFile.ReadAssetJsonFileToString(getAssets(), path);
            JSONObject o = new JSONObject(JsonStr);
            return new GameVersions(o);
        } catch (Exception e) { return null; }
    }
    // 获取版本号
    private String getAppVersionName() {
        String version = "";
        try {
            PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(), 0);
            version=pi.versionName;
        } catch (Exception e) {
        }
        return version;
    }
    private String getAppVersionCode() {
        String version = "";
        try {
            PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(), 0);
            version=pi.versionCode + "";
        } catch (Exception e) {
        }
        return version;
    }
    private String getUUID() {
        return Utils.getUniqueID(getApplicationContext());
    }
    /**
     * The enum ordinal travels in Message.what; VersionCheckHandler decodes it with
     * EnumUpdateState.values(), so both sides depend on the same enum order.
     */
    private void sendVersionCheckState(EnumUpdateState state) {
        Message m = new Message();
        m.what = state.ordinal();
        vcHandler.sendMessage(m);
    }
    /**
     * Background task: sends platform, device id and a millisecond timestamp (so each URL is
     * distinct) to the check API. A reply with status 1 becomes newVersions and triggers
     * GotNewVersion; any other status gives GetVerFailed, and any exception gives GetVerError.
     */
    Runnable VersionCheckStart = new Runnable() {
        @Override
        public void run() {
            Log.i("VersionCheckStart" , " START");
            try {
                String UUID = getUUID();

                String api =  versionCheckUrl + "?pf="+pf+"&uuid="+UUID+"&v="+System.currentTimeMillis();
                SeqLogger.setUUID(UUID);

                // httpGet returns null on a non-200 response, so parsing fails and the request is
                // reported as GetVerError.
                String jsonString = httpGet(api);
                JSONObject o = new JSONObject(jsonString);
                int status = o.getInt("status");
                if (1 == status) {
                    newVersions = new GameVersions(o);
                    GameAppVersionHelper.SetServerVersion(newVersions);
                    sendVersionCheckState(EnumUpdateState.GotNewVersion);
                } else {
                    //  获取远端版本信息失败
                    sendVersionCheckState(EnumUpdateState.GetVerFailed);
                }
            } catch (Exception e) {
                Log.e("VersionCheckStart", "获取服务器版本信息报错：", e);
                sendVersionCheckState(EnumUpdateState.GetVerError);
            }
            Log.i("VersionCheckStart" , " OVER");
        }
    };
    /**
     * 发送httpget请求
     */
    private String httpGet(String url) throws Exception{
        URL URLVer = new URL (url);
        String jsonString = null;
        HttpURLConnection conn = (HttpURLConnection)URLVer.openConnection();
        try {
            conn.setConnectTimeout(5 * 1000);
            conn.setRequestMethod("GET");
            if(conn.getResponseCode() == 200){
                //获得服务器响应的数据
                InputStream inputStream = conn.getInputStream();
                byte[] data = StreamTool.read(inputStream);
                jsonString = new String(data,"UTF-8");
                inputStream.close();
            }
        } finally {
            conn.disconnect();
        }
        return jsonString;
    }
    public File downloadFile(String urlString, String filename, IProcessChange processChange)  throws IOException{
        Log.v("downloadFile", "开始下载" + urlString);
        filename = filename + urlString.substring(urlString.lastIndexOf("/") + 1);
        File file = new File(filename);
        // Any earlier copy is deleted because the stream below opens in append mode and would
        // otherwise add to old bytes.
        if(file.exists())
        {
            file.delete();
        }
        // 构造URL
        URL url = new URL(urlString);
        // 打开连接
        URLConnection con = url.openConnection();
        // 开始链接
        con.connect();
        // 读取网络流
        InputStream in = con.getInputStream();
        FileOutputStream out = null;
        try {
            this.fileSize = con.getContentLength();
            // This check comes before Download_Start, so progressHandler never divides by a zero
            // fileSize.
            if (this.fileSize <= 0)
            { throw new RuntimeException("无法获知文件大小 ");} if (in == null)
            { throw new RuntimeException("stream is null");
            }
            out=new FileOutputStream(file,true);
            byte[] buffer = new byte[1024];
            int readed = 0;

            downLoadFileSize = 0;
            processChange.onProcessChange(EnumProcessState.Download_Start);
            while ((readed = in.read(buffer)) != -1) {
                out.write(buffer,0,readed);
                downLoadFileSize += readed;
                processChange.onProcessChange(EnumProcessState.Download_Update);
            }
            out.flush();
            processChange.onProcessChange(EnumProcessState.Download_End);
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                Log.e("downloadFile", "关闭下载通道出错：" + "error: " + e.getMessage(), e);
            }try {
                if (out != null) { out.close(); }
            } catch (IOException e) {
                Log.e("downloadFile", "关闭文件：" + "error: " + e.getMessage(), e);
            }
        }
        return file;
    }
    /**
     * 从zipFile中解压文件到path路径中
     */
    private boolean unzip(File zipFile, String path, IProcessChange processChange) {
        FileInputStream fis;
        ZipInputStream zipIn = null;
        FileOutputStream fos = null;
        Log.i("unzip", "开始解压文件：" + zipFile.getAbsolutePath());
        try {

            File path2d = new File(path);
            if (!path2d.exists()) { path2d.mkdirs(); }
            // The canonical base path and its separator-terminated prefix are compared against
            // each entry's canonical path, so an entry resolving outside the target directory
            // aborts the whole extraction.
            String basePath = path2d.getCanonicalPath();
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            // The total is the sum of the declared uncompressed entry sizes, matched against the
            // bytes actually read to give a percentage; for example 500000 of 2000000 shows 25%.
            this.zipSize = getZipTrueSize(zipFile.getPath());
            this.unzipSize = 0;
            fis = new FileInputStream(zipFile.getAbsolutePath());
            zipIn = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze = null;
            // 以下代码为解压缩代码
            processChange.onProcessChange(EnumProcessState.Unzip_Start);
            Log.w("unzip", "解压目标文件路径：" + path);
            Log.w("unzip", "解压目标文件路径：" + getPackageName());
            while ((ze = zipIn.getNextEntry()) != null) {
                byte[] buffer = new byte[4096];
                int length = 0;
                String name = ze.getName();
                File file_path_name = new File(path, name);
                String s_path_name = file_path_name.getCanonicalPath();
                if (!s_path_name.equals(basePath) && !s_path_name.startsWith(basePrefix)) {
                    Log.w("unzip", "解压文件路径有误："+ s_path_name);
                    throw new IOException("解压文件路径有误：" + name);
                }
                // Names ending in "/" are directory entries; they are created even when empty so
                // the folder layout matches the archive.
                if (name.endsWith("/")) {
                    // 目录条目，空文件夹也需要创建
                    file_path_name.mkdirs();
                } else {
                    // 建立目录结构
                    File pathFile = new File(file_path_name.getParent());
                    if (!pathFile.exists()) {
                        pathFile.mkdirs();
                    }
                    fos = new FileOutputStream(file_path_name);
                    BufferedOutputStream bos = new BufferedOutputStream(fos, 4096);
                    // Progress is posted for every 4 KB read, so progressHandler receives many
                    // messages per file.
                    while ((length = zipIn.read(buffer, 0, 4096)) != -1) {
                        unzipSize += length;
                        processChange.onProcessChange(EnumProcessState.Unzip_Update);
                        bos.write(buffer, 0, length);
                    }
                    bos.flush();
                    bos.close();
                }
            }
            zipIn.close();
            fis.close();
            processChange.onProcessChange(EnumProcessState.Unzip_End);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("unzip", "解压文件出错：" + zipFile.getAbsolutePath(), e);
            try {
                if (fos != null) { fos.close(); }
                if (zipIn != null) { zipIn.close(); }
            } catch (IOException ignored) {
            }
            return false;
        }
        zipFile.delete();
        return true;
    }
    /**
     * Sums ZipEntry.getSize over all entries; on an IOException it returns the total counted so
     * far, which can be 0.
     */
    private long getZipTrueSize(String path) {
        long size = 0;
        ZipFile f;
        try {
            f = new ZipFile(path);
            Enumeration en = f.entries();
            while(en.hasMoreElements()) {
                ZipEntry zn = (ZipEntry) en.nextElement();
                size += zn.getSize();
            }
            f.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Worker thread for module updates. It rebuilds the update list with the same three rules as
     * DoVersionCompare: the module is missing locally, the version name differs, or must equals 1.
     * Each module is downloaded and unpacked into preloadPath + module name, and the first failure
     * stops the loop. The record file is written only when every module succeeds, so a partial run
     * leaves the saved record unchanged.
     */
    Runnable deployRes = new Runnable() {
        @Override
        public void run() {
            Log.i("deployRes", "START");
            try {
                List<VersionInfo> needUpdateList = new ArrayList<>();
                for (VersionInfo newInfo : newVersions.getModules().values())
                {
                    String module = newInfo.getProjectName();
                    VersionInfo localInfo = localVersions.getModules().get(module);
                    if (localInfo == null) { needUpdateList.add(newInfo); Log.i("deployRes", "有新版本" + module + "资源需要下载"); continue;}
                    if (!newInfo.getVersionName().equals(localInfo.getVersionName())) { needUpdateList.add(newInfo); Log.i("deployRes", "有新版本" + module + "资源需要下载"); continue; }
                    if (newInfo.getMust() == 1) { needUpdateList.add(newInfo); Log.i("deployRes", "有新版本" + module + "资源需要下载"); continue; }
                }

                boolean haveError = false;
                boolean unzipError = false;
                for (VersionInfo info : needUpdateList) {
                    String module = info.getProjectName();
                    Log.i("deployRes", "开始下载" + module);

                    String url = info.getUrl();
                    File zipFile = downloadFile(url, preloadPath, cbProcessChange);
                    if (zipFile == null) { Log.e("deployRes", "下载" + module + "失败"); haveError = true; break; }
                    Log.i("deployRes", "下载" + module + "成功，开始解压");
                    String unzipPath = preloadPath + module;
                    if (unzip(zipFile, unzipPath, cbProcessChange)) {
                        Log.i("deployRes", "解压" + module + "成功");
                        // The in-memory record is updated per module right after its unzip
                        // succeeds; it is persisted below only after the whole loop finishes.
                        localVersions.setModules(info);
                    }
                    else
                    {
                        Log.e("deployRes", "解压" + module + "失败");
                        unzipError = true;
                        break;
                    }
                }
                if (haveError) { Log.i("updateGameModules", "下载资源文件失败"); sendVersionCheckState(EnumUpdateState.DownLoadResFail); }
                else if (unzipError) { Log.i("updateGameModules", "解压资源文件失败"); sendVersionCheckState(EnumUpdateState.UnzipResFail); }
                else if (localVersions.SaveToFile(preloadPath, LOCAL_VERSION_FILE_NAME)) {
                    Log.i("updateGameModules", "保存本地版本文件成功");
                    GameAppVersionHelper.SetLocalVersion(localVersions);
                    // Waits the configured number of milliseconds before reporting Updated, which
                    // delays EnterGame by the same amount.
                    int sleepTime = AppRes.getInteger(R.integer.after_version_check_wait_ms);
                    Thread.sleep(sleepTime);
                    sendVersionCheckState(EnumUpdateState.Updated);
                }
                else // 保存本地版本文件失败
                {
                    Log.i("deployRes", "保存本地版本文件失败");
                    sendVersionCheckState(EnumUpdateState.SaveLocalVersionFail);
                }
            } catch (Exception e) {
                Log.i("deployRes", "部署资源出错", e);
                sendVersionCheckState(EnumUpdateState.DeployError);
            }
            Log.i("deployRes", "OVER");
        }
    };

    /**
     * Forwards worker progress to progressHandler as an ordinal, so all view changes happen on the
     * thread that owns the views.
     */
    private IProcessChange cbProcessChange = new IProcessChange() {
        @Override public void onProcessChange(EnumProcessState state) {
            Message m = new Message();
            m.what = state.ordinal();
            progressHandler.sendMessage(m);
        }
    };
    /**
     * Last percentages shown for download and unzip; the UI is redrawn only when the integer
     * percent changes, instead of once per chunk.
     */
    int fileDownloadPercent = 0;
    private int lastZipProgress;

    /**
     * 接收线程消息,并更新主线程
     */
    private Handler progressHandler = new Handler()
    {
        // Turns progress events into bar and text updates. The percent is done/total*100
        // truncated, capped at 100 for display; for example 3000 of 7000 bytes gives 42.
        public void handleMessage(Message msg)
        {
            String tipText;
            if (!Thread.currentThread().isInterrupted())
            {
                int percent;
                EnumProcessState state = EnumProcessState.values()[msg.what];
                switch (state) {
                    // There is no break, so the code goes on into Download_Update and the initial
                    // percentage is shown right away.
                    case Download_Start: {
                        fileDownloadPercent = 0;
                        pb.setProgress(0);
                        pb.setMax(100);
                        tv.setText(R.string.msg_tip_1002);
                    }
                    case Download_Update: {
                        percent = (int) ((float) downLoadFileSize / fileSize * 100);
                        if (fileDownloadPercent != percent) {
                            fileDownloadPercent = percent;
                            pb.setProgress(fileDownloadPercent > 100 ? 100 : fileDownloadPercent);
                            tipText = String.format(getApplicationContext().getString(R.string.msg_tip_1003), fileDownloadPercent);
                            tv.setText(tipText);
                        }
                        break;
                    }
                    case Download_End: {
                        tv.setText(R.string.msg_tip_1004);
                        Toast.makeText(getApplicationContext(), R.string.msg_tip_1005, Toast.LENGTH_LONG).show();
                        break;
                    }
                    case Download_Error: {
                        // The error cases expect a string under the "error" key in the message's
                        // data bundle.
                        String errMsg = msg.getData().getString("error");
                        Log.e("VersionUpdate", errMsg);
                        Toast.makeText(getApplicationContext(), R.string.msg_err_1003, Toast.LENGTH_LONG).show();
                        tv.setText(R.string.msg_err_1004);
                        break;
                    }
                    // Also has no break and goes on into Unzip_Update, like Download_Start.
                    case Unzip_Start: {
                        lastZipProgress = 0;
                        pb.setProgress(0);
                        pb.setMax(100);
                        tv.setText(R.string.msg_tip_1005);
                    }
                    case Unzip_Update: {
                        percent = (int) ((float) unzipSize / zipSize * 100);
                        if (lastZipProgress != percent) {
                            lastZipProgress = percent;
                            pb.setProgress(lastZipProgress > 100 ? 100 : lastZipProgress);
                            tipText = String.format(getApplicationContext().getString(R.string.msg_tip_1006), lastZipProgress);
                            tv.setText(tipText);
                        }
                        break;
                    }
                    case Unzip_End: {
                        Toast.makeText(getApplicationContext(), R.string.msg_tip_1007, Toast.LENGTH_LONG).show();
                        tv.setText(R.string.msg_tip_1008);
                        break;
                    }
                    case Unzip_Error: {
                        String errMsg = msg.getData().getString("error");
                        Log.e("VersionUpdate", errMsg);
                        Toast.makeText(getApplicationContext(), R.string.msg_err_1003, Toast.LENGTH_LONG).show();
                        tv.setText(R.string.msg_err_1004);
                        break;
                    }
                }
            }
            super.handleMessage(msg);
        }
    };

    private void GotoDownloadPage(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        startActivity(intent);
    }
    /**
     * Packs "major.minor.patch" into one integer, for example "1.2.3" gives (1*100+2)*100+3 =
     * 10203. It needs at least three numeric parts; fewer parts or a non-number throw.
     */
    private int VerToInt(String verName) {
        String[] vers = verName.split("\\.");
        int oId = Integer.parseInt(vers[0]);
        int rId = Integer.parseInt(vers[1]);
        int mId = Integer.parseInt(vers[2]);
        return (oId * 100 + rId) * 100 + mId;
    }
    /**
     * Runs on the main thread through GotNewVersion. A newer app version wins over module checks
     * and sends NeedUpdateApp. Otherwise the loop stops at the first module needing an update and
     * sends NeedUpdateModel. If no module needs one, the server record is saved as the local
     * record and NoUpdate is sent.
     */
    private void DoVersionCompare() {
        Log.i("checkNewVersion", "BEGIN");
        boolean needUpdateModel = false;
        if (VerToInt(newVersions.getAppVersionInfo().getVersionName()) > VerToInt(localVersions.getAppVersionInfo().getVersionName())) {
            Log.w("checkNewVersion", "有新版本App");
            sendVersionCheckState(EnumUpdateState.NeedUpdateApp);
        } else {
            // The installed app version name is copied into the server record, so the record saved
            // below keeps the installed name instead of the server's.
            newVersions.getAppVersionInfo().setVersionName(localVersions.getAppVersionInfo().getVersionName());
            for (VersionInfo newInfo : newVersions.getModules().values()) {
                String module = newInfo.getProjectName();
                VersionInfo localInfo = localVersions.getModules().get(module);
                boolean needUpdate = false;
                // The do/while(false) only lets break leave the three checks early; it never
                // repeats.
                do {
                    if (localInfo == null) { needUpdate = true; break; }
                    if (!newInfo.getVersionName().equals(localInfo.getVersionName())) { needUpdate = true; break; }
                    if (newInfo.getMust() == 1) { needUpdate = true; break; } } while (false);
                if (needUpdate) { needUpdateModel = true; Log.i("checkNewVersion", "有新版本"); break; }
            }
            if (needUpdateModel) {
                // 有需要更新的模组
                sendVersionCheckState(EnumUpdateState.NeedUpdateModel);
            }
            else {
                //  直接进入游戏
                newVersions.SaveToFile(preloadPath,LOCAL_VERSION_FILE_NAME);
                Log.i("checkNewVersion", "没有更新");
                sendVersionCheckState(EnumUpdateState.NoUpdate);
            }
        }
        Log.i("checkNewVersion", "OVER");
    }
    /**
     * Main-thread state machine for the update flow; an unknown ordinal would throw in
     * values()[msg.what]. All failure states show the same message and stop there, with no retry.
     */
    class VersionCheckHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) {
            EnumUpdateState state = EnumUpdateState.values()[msg.what];
            switch (state) {
                case GotNewVersion: {
                    DoVersionCompare();
                    break;
                }
                case NeedUpdateApp: {
                    tv.setText(R.string.msg_tip_1009);
                    // Opens the server's app URL in an external viewer; this activity stays on
                    // screen.
                    GotoDownloadPage(newVersions.getAppVersionInfo().getUrl());
                    break;
                }
                case NeedUpdateModel: {
                    tv.setText(R.string.msg_tip_1010);
                    // Module downloads run on their own thread; their progress goes to
                    // progressHandler and their final state comes back here.
                    Thread th = new Thread(deployRes);
                    th.start();
                    break;
                }
                case GetVerFailed:
                case GetVerError:
                case DownLoadResFail:
                case UnzipResFail:
                case SaveLocalVersionFail:
                case DeployError: {
                    tv.setText(getApplicationContext().getString(R.string.msg_tip_1011));
                    break;
                }
                case Updated:
                case NoUpdate: {
                    EnterGame();
                    break;
                }
            }
        }
    }
    /**
     * Callback the download and unzip routines use to report their progress stages.
     */
    interface IProcessChange
    {
        void onProcessChange(EnumProcessState state);
    }
}
