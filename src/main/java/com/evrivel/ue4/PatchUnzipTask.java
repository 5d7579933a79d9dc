/*
 * Copies a patch image out of the APK assets into the app's files directory on a background
 * thread, then deletes older patch files there. The target name is built from the installed
 * versionCode, so after an upgrade the copy runs again and the previous version's file is removed.
 * onPostExecute then hands control back to the owning activity.
 */
package com.evrivel.ue4;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

class PatchUnzipTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Owning activity, which supplies package info, assets and the files directory and is called
     * back when the work ends.
     */
    SplashActivity activity;
    public PatchUnzipTask(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
            int versionCode = pi.versionCode;
            // This regex matches the current file only: for versionCode 12 it matches
            // "patch.12.png" and nothing else, so the cleanup loop keeps that file.
            String patchNamePattern = "patch\\." + versionCode + "\\.png";
            String patchName = "patch." + versionCode + ".png";
            AssetManager am = activity.getAssets();
            String[] patchList = am.list("");
            //将apk中的patch.*.png复制到files目录，命名为patch.${versionCode}.png，为后续合并patch
            for(String s : patchList) {
                // Any asset named patch.<digits or dots>.png qualifies, and the first one found is
                // saved under the current versionCode name, whatever version its own name carries.
                if(!s.matches("patch\\.([\\.\\d]+)\\.png")) {
                    continue;
                }
                String dstPath = activity.getFilesDir().getAbsolutePath() + "/" + patchName;
                File dstFile = new File(dstPath);
                // When the target already exists nothing is copied and the loop goes on without
                // breaking, reaching the same target each time.
                if(!dstFile.exists()) {
                    InputStream is = am.open(s);
                    // Writing to a .t file and renaming it afterwards means an interrupted copy
                    // leaves no partial file under the final name.
                    String tmpPath = activity.getFilesDir() + "/" + patchName + ".t";
                    File tmpFile = new File(tmpPath);
                    if(tmpFile.exists()) {
                        tmpFile.delete();
                    }
                    try (is; OutputStream os = new FileOutputStream(tmpPath)) {
                        byte buffer[] = new byte[1024];
                        int len;
                        while((len = is.read(buffer)) > 0) {
                            os.write(buffer, 0, len);
                        }
                    }
                    tmpFile.renameTo(new File(activity.getFilesDir() + "/" + patchName));
                    break;
                }
            }
            //删除files目录中与apk版本号不对应的patch包
            File oldPatchDir = activity.getFilesDir();
            File[] flist = oldPatchDir.listFiles();
            if(flist != null) {
                for (File f : flist) {
                    String fname = f.getName();
                    SplashActivity.logger.d("unzipPatchPngInApk fileList: " + fname);
                    // Only regular files with the patch name shape are candidates, and a failed
                    // delete is logged, not raised.
                    if ( f.isFile() && f.getName().matches("patch\\.([\\.\\d]+)\\.png") ) {
                        if(f.getName().matches(patchNamePattern)) {
                            continue;
                        }
                        if(f.delete()) {
                            SplashActivity.logger.d("unzipPatchPngInApk delete success: " + fname);
                        }
                        else {
                            SplashActivity.logger.d("unzipPatchPngInApk delete failed: " + fname);
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            SplashActivity.logger.d("unzipPatchPngInApk Exception");
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // This runs for both true and false, so the activity proceeds even when the copy failed.
        activity.onPatchUnzipped();
    }
}
