package com.zalrebex.zangi.core.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Runtime permissions by the request codes the screens use: 1001 microphone, 1002 and 1011
 * camera, 1006 reading contacts, 1007 storage, 1009 camera and microphone, 1010 writing contacts.
 * A check that may request asks the user from the activity given and answers the callback when
 * the user has chosen.
 */
public final class PermissionUtils {

    public interface PermissionCallback {
        /**
         * @param permissions each permission asked for and whether it is granted
         * @param granted     true when all of them are granted
         */
        void onResult(ArrayList<Pair<String, Boolean>> permissions, boolean granted);
    }

    private static final String FRAGMENT_TAG = "com.zalrebex.zangi.PermissionRequest";

    private PermissionUtils() {
    }

    static String[] permissionsFor(int requestCode) {
        switch (requestCode) {
            case 1001:
                return new String[]{Manifest.permission.RECORD_AUDIO};
            case 1002:
            case 1011:
                return new String[]{Manifest.permission.CAMERA};
            case 1006:
                return new String[]{Manifest.permission.READ_CONTACTS};
            case 1007:
                return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            case 1009:
                return new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            case 1010:
                return new String[]{Manifest.permission.WRITE_CONTACTS};
            default:
                throw new IllegalArgumentException("Unknown permission request " + requestCode);
        }
    }

    /**
     * True when the permissions of requestCode are all granted. Otherwise, with request set and an
     * activity as context, the user is asked and the callback gets the answer.
     */
    public static boolean checkPermission(Context context, int requestCode, boolean request, PermissionCallback callback) {
        if (context == null) {
            return false;
        }
        String[] permissions = permissionsFor(requestCode);
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        if (request && context instanceof FragmentActivity) {
            RequestFragment.request((FragmentActivity) context, missing.toArray(new String[0]), requestCode, callback);
        }
        return false;
    }

    public static boolean checkPermissions(Context context, int requestCode, boolean request, PermissionCallback callback) {
        return checkPermission(context, requestCode, request, callback);
    }

    public static boolean requestPermissions(Context context, int requestCode, PermissionCallback callback) {
        return checkPermission(context, requestCode, true, callback);
    }

    /**
     * Asks for permissions on behalf of an activity and hands the answer to the callback.
     */
    public static class RequestFragment extends Fragment {
        private final SparseArray<PermissionCallback> callbacks = new SparseArray<>();

        static void request(FragmentActivity activity, String[] permissions, int requestCode, PermissionCallback callback) {
            FragmentManager manager = activity.getSupportFragmentManager();
            RequestFragment fragment = (RequestFragment) manager.findFragmentByTag(FRAGMENT_TAG);
            if (fragment == null) {
                fragment = new RequestFragment();
                manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
            }
            if (callback != null) {
                fragment.callbacks.put(requestCode, callback);
            }
            fragment.requestPermissions(permissions, requestCode);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            PermissionCallback callback = callbacks.get(requestCode);
            callbacks.remove(requestCode);
            if (callback == null) {
                return;
            }
            ArrayList<Pair<String, Boolean>> results = new ArrayList<>();
            boolean granted = permissions.length > 0;
            for (int i = 0; i < permissions.length; i++) {
                boolean isGranted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                results.add(new Pair<>(permissions[i], isGranted));
                granted &= isGranted;
            }
            callback.onResult(results, granted);
        }
    }
}
