/*
 * Keeps one shared Tools that runs the storage-permission prompts and maintains two small text
 * files under the app's data folder. verifyStoragePermission either requests the permissions or,
 * when already granted from StartActivity, moves on to the game; showPermissionDialog and
 * showAgainExitDialog form a two-step prompt that ends either in the app's settings page or in
 * finishing the activity, and isHaveStoragePermission records whether settings were opened. The
 * version file holds a JSON object with a "version" key, defaulting to "1000" when first created.
 * The download file holds either the marker "downloadSuccess" or a JSON object mapping one key to
 * a progress string.
 */
package com.lorletra.queen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide helper that owns the storage-permission dialogs and the version and
 * download-progress text files. Its dialogs are kept for the current activity, and rebuilt when
 * another activity shows them.
 */
public class Tools {
    private static Tools selfInstance = null;
    /**
     * Written as the version when the version file is first created.
     */
    private final String DEFAULT_VERSION = "1000";//默认的版本号
    /**
     * Both permissions are requested together, although only the write permission is checked
     * before asking.
     */
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Request code that the activity's onRequestPermissionsResult receives for this request.
     */
    static final int REQUEST_EXTERNAL_STORAGE = 1;

    /**
     * The activity the dialogs were built for; showAgainExitDialog and cancelPermissionDialog act
     * on it, and it is null after cancelPermissionDialog.
     */
    private Activity curActivity = null;
    private AlertDialog permission_dialog;
    private AlertDialog ensureAgainDialog;//确认第二次的Dialog

    /**
     * Both paths lack a leading slash, so File treats them as relative paths.
     */
    private final String versionPath = "data/data/com.lorletra.queen/hdyx012401/";
    private final String downloadResPath = "data/data/com.lorletra.queen/hdyxGameres/";

    /**
     * Goes false when either settings button is tapped, so the caller can tell on return that
     * settings were opened; resetPermission and every showPermissionDialog set it back to true.
     */
    private boolean isHaveStoragePermission = true;

    private Tools() {
    }

    /**
     * Created on first call. Every later call returns the same instance, so dialogs built for an
     * activity are reused.
     */
    public static Tools getInstance() {
        if (Tools.selfInstance == null) {
            Tools.selfInstance = new Tools();
        }
        return Tools.selfInstance;
    }

    public void verifyStoragePermission(Activity activity) {
        try {
            // The request's answer arrives later in the activity's onRequestPermissionsResult, not
            // here; only the already-granted path continues, and only from StartActivity.
            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            } else {
                if (activity instanceof StartActivity) {
                    StartActivity.goToGame();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //显示不具备权限的dialog
    public void showPermissionDialog(final Activity activity) {
        // A dialog belongs to the window of the activity that built it: a new activity gets new ones.
        if (curActivity != activity) {
            permission_dialog = null;
            ensureAgainDialog = null;
        }
        curActivity = activity;
        // Clears an earlier settings visit so it no longer counts until a settings button is
        // tapped again.
        isHaveStoragePermission = true;
        // Read now because the click handler runs later and captures this value.
        final String packageName = activity.getPackageName();
        // Built once per activity and then reused while that activity stays current.
        if (permission_dialog == null) {
            permission_dialog = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert).setMessage("陛下,我們需要一些存儲權限喲")
                    .setPositiveButton("設置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isHaveStoragePermission = false;
                            Uri packageURI = Uri.parse("package:" + packageName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            activity.startActivity(intent);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closes the first prompt, then shows the second and final one.
                            permission_dialog.dismiss();
                            showAgainExitDialog();
                        }
                    }).create();
        }
        permission_dialog.show();
    }

    //不设置权限提示2次后显示的Dialog
    private void showAgainExitDialog() {
        // Relies on curActivity being set, which showPermissionDialog does before its cancel
        // button can lead here.
        final String packName = curActivity.getPackageName();
        // Built once per activity, like permission_dialog; its handlers read curActivity at click
        // time.
        if (ensureAgainDialog == null) {
            ensureAgainDialog = new AlertDialog.Builder(curActivity, android.R.style.Theme_Material_Light_Dialog_Alert).setMessage("陛下,真的不設置下權限了嘛~")
                    .setPositiveButton("去看看吧", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isHaveStoragePermission = false;
                            Uri packageURI = Uri.parse("package:" + packName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            curActivity.startActivity(intent);
                        }
                    }).setNegativeButton("朕意已決", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Refusing a second time finishes the activity instead of asking
                            // again.
                            cancelPermissionDialog();
                        }
                    }).create();
        }
        ensureAgainDialog.show();
    }

    /**
     * Finishes the activity and drops the reference, so the next show builds its dialogs anew.
     */
    private void cancelPermissionDialog() {
        curActivity.finish();
        curActivity = null;
    }

    //验证版本文件是否存在,不存在 建立文件
    public void verifyVersionExists() {
        // A folder's file is created here only when the folder itself was missing; if the folder
        // exists but the file was deleted, the next getVersionFile or getDownloadResFile call
        // recreates it.
        File file;
        file = new File(downloadResPath);
        if (!file.exists()) {
            file.mkdirs();
            // Called only for its side effect of creating the empty progress file; the returned
            // File is not used.
            getDownloadResFile();
        }
        file = new File(versionPath);
        if (!file.exists()) {
            file.mkdirs();
            // Creates the version file and writes the default version "1000" into it.
            getVersionFile();
        }
    }

    //将版本信息写入到TXT中
    public void writeVersionToFile(String version) {
        FileOutputStream fs = null;
        // When the file is missing, getVersionFile first writes the default version, which this
        // write then overwrites.
        File file = getVersionFile();
        try {
            // Opening without append truncates the file, so it holds only the latest JSON object.
            fs = new FileOutputStream(file);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("version", version);
            String info = jsonObject.toString();
            // Encoded with the platform default charset, the same one FileReader uses when reading
            // back.
            byte[] bytes = info.getBytes();
            fs.write(bytes);
            fs.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //获取现在的版本号
    public String getCurVersion() {
        // Before any version is written this creates the file with the default, so the first call
        // returns "1000" rather than "error".
        File file = getVersionFile();
        StringBuilder sb = null;
        try {
            BufferedReader bfr = new BufferedReader(new FileReader(file));
            String line = bfr.readLine();
            sb = new StringBuilder();

            // Lines are rejoined with newlines; the JSON parser accepts the trailing whitespace.
            while (line != null) {
                sb.append(line).append("\n");
                line = bfr.readLine();
            }
            bfr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Stays "error" when the file can't be opened, isn't valid JSON or has no "version" key.
        String info = "error";
        if (sb != null) {
            info = sb.toString();

            try {
                JSONObject jObject = new JSONObject(info);
                info = jObject.getString("version");
            } catch (JSONException e) {
                info = "error";
                e.printStackTrace();
            }
        }
        return info;
    }

    //获取版本文件
    private File getVersionFile() {
        String fp = versionPath + "dxr_version.txt";
        File file = new File(fp);
        // The file is created before writeVersionToFile, whose own getVersionFile call then finds
        // it and does not recurse. If the folder is missing, createNewFile throws an IOException
        // that is only printed, and the returned File still does not exist.
        if (!file.exists()) {
            try {
                file.createNewFile();
                writeVersionToFile(DEFAULT_VERSION);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    //获取下载资源文件 TXT文件
    private File getDownloadResFile() {
        // A new file is empty, so getDownloadContent returns "error" until progress is saved.
        String fp = downloadResPath + "resDownload" + ".txt";
        File file = new File(fp);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    //保存下载资源的进度
    public void saveDownloadResProgress(String key, long progress, long totalLength, boolean finish) {
        FileOutputStream fs = null;
        File file = getDownloadResFile();
        try {
            // The whole file is replaced each time, so only the latest key survives: saving key
            // "b" discards the progress stored for "a".
            fs = new FileOutputStream(file);
            String info = null;
            // On finish only the bare marker is written; the key and both lengths are dropped.
            if (finish) {
                info = "downloadSuccess";
            } else {
                //按key保存下载进度
                JSONObject object = new JSONObject();
                object.put("finish", finish);
                object.put("fileProgress", progress);
                object.put("totalLength", totalLength);

                JSONObject jsonObject = new JSONObject();
                // The inner object is stored as a string: saving key "a" with progress 50 and
                // total 100 yields one key "a" whose value is the text of an object with finish
                // false, fileProgress 50 and totalLength 100, which getDownloadContent hands back
                // as that text.
                jsonObject.put(key, object.toString());
                info = jsonObject.toString();
            }


            byte[] bytes = info.getBytes();
            fs.write(bytes);
            fs.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns "downloadSuccess", the stored progress string for key, or "error" for an empty file,
     * a first line shorter than two characters, invalid JSON or a missing key.
     */
    public String getDownloadContent(String key) {
        File file = getDownloadResFile();
        StringBuilder sb = null;
        boolean isDownSuccess = false;
        try {
            BufferedReader bfr = new BufferedReader(new FileReader(file));
            String line = bfr.readLine();
            sb = new StringBuilder();

            if (line == null || line.length() < 2) {
                bfr.close();
                return "error";
            }

            // Only the first line is compared with the marker written by saveDownloadResProgress
            // on finish.
            if (line.equals("downloadSuccess")) {
                isDownSuccess = true;
            } else
                isDownSuccess = false;

            while (line != null) {
                sb.append(line).append("\n");
                line = bfr.readLine();
            }
            bfr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String info = "error";
        if (sb != null) {
            info = isDownSuccess ? "downloadSuccess" : sb.toString();

            if (!isDownSuccess) {
                try {
                    JSONObject jObject = new JSONObject(info);
                    info = jObject.getString(key);
                } catch (JSONException e) {
                    info = "error";
                    e.printStackTrace();
                }
            }
        }
        return info;
    }

    //删除列表里的文件
    public void deleteFile(List<String> deleteList) {
        // Paths that don't exist are skipped, and the result of delete is ignored, so a failed
        // deletion goes unreported.
        for (int i = 0; i < deleteList.size(); i++) {
            File file = new File(deleteList.get(i));
            if (file.exists()) {
                file.delete();
            }
        }
    }

    //隐藏虚拟按键
    public void hideSystemBars(Activity ctx) {
        // Hides the navigation and status bars and lays the content out behind them, keeping the
        // layout stable when bars reappear.
        int systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // Sticky immersive mode exists from API 19; older versions fall back to dimming the bars
        // with low profile.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            systemUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            systemUiVisibility |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        // Applied to the decor view of this activity's window only, so each activity must call it
        // for itself, on the UI thread.
        ctx.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
    }

    /**
     * Reads false only between a settings-button tap and the next reset or showPermissionDialog.
     */
    public boolean isHavePermission(){
        return isHaveStoragePermission;
    }

    public void resetPermission(){
        isHaveStoragePermission = true;
    }
}
