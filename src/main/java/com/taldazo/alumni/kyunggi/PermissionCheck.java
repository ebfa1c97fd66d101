/*
 * Maps each feature name to a request code and the permissions it needs, then checks them. When
 * any one is missing the whole group is requested, and the same request code comes back in the
 * response, so that code is what identifies the feature to resume.
 */
package com.taldazo.alumni.kyunggi;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

// 기능별 런타임 권한을 확인하고, 없으면 요청 코드와 함께 요청한다. 응답은 MainActivity.onRequestPermissionsResult가 받는다.
public class PermissionCheck {

    Activity activity;

    public PermissionCheck(Activity activity) {
        this.activity = activity;
    }

    // 모든 권한이 있으면 true, 없으면 권한을 요청하고 false
    public boolean isCheck(String type) {
        int requestCode;
        String[] permissions;
        // Codes run 1 to 9 and then 11. Map and MapWorld, and Album and AlbumSingle, need the same
        // permission but get separate codes so the response can tell which action to continue.
        switch (type) {
            case "Camera": requestCode = 1; permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}; break;
            case "Device": requestCode = 2; permissions = new String[]{Manifest.permission.READ_PHONE_STATE}; break;
            case "Map": requestCode = 3; permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION}; break;
            case "SMS": requestCode = 4; permissions = new String[]{Manifest.permission.RECEIVE_SMS}; break;
            case "Image": requestCode = 5; permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}; break;
            case "Album": requestCode = 6; permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}; break;
            case "AlbumSingle": requestCode = 7; permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}; break;
            case "Voice": requestCode = 8; permissions = new String[]{Manifest.permission.RECORD_AUDIO}; break;
            case "MapWorld": requestCode = 9; permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION}; break;
            case "Account": requestCode = 11; permissions = new String[]{Manifest.permission.GET_ACCOUNTS}; break;
            // A misspelt type from a caller ends here with an exception rather than a silent
            // false.
            default: throw new IllegalArgumentException("알 수 없는 권한 종류: " + type);
        }
        // Below API 23 permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : permissions) {
            // Stops at the first missing permission; for Camera with CAMERA held but
            // WRITE_EXTERNAL_STORAGE missing, both are requested again under code 1 and false is
            // returned.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                Log.i("PermissionCheck", type + " 권한 요청 : " + requestCode);
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }
}
