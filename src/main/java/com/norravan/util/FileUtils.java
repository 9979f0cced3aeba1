package com.norravan.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 文件工具：权限检查、保存截图到相册目录
 */
public class FileUtils {

    public interface SaveResultCallback {
        void onSavedSuccess();

        void onSavedFailed();
    }

    /**
     * Returns true when the permission is held. Otherwise it asks the user for it and returns
     * false, so the caller tries again after the user answered.
     */
    public static boolean checkToRequestPermission(Activity activity, String permission) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, 2);
        return false;
    }

    /**
     * Writes the bitmap as a PNG into the public pictures folder.
     */
    public static void savePhoto(Context context, Bitmap bitmap, SaveResultCallback callback) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(dir, "BlueX_" + System.currentTimeMillis() + ".png");
        try {
            dir.mkdirs();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.close();
            if (saved) {
                callback.onSavedSuccess();
            } else {
                callback.onSavedFailed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onSavedFailed();
        }
    }
}
