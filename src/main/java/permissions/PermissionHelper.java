/*
 * Asks Android for whichever permissions of a fixed set are not yet held, and turns the outcome
 * into granted, denied or no-camera callbacks. requestPermissions sets a waiting flag before the
 * system prompt. handleRequestPermissionsResult, handleActivityResult and onResume each clear that
 * flag when they answer, so one request is answered at most once. Every successful answer passes
 * through notifyGranted, which adds the camera check. Callbacks are read only when an answer
 * arrives, so they must be set before then.
 */
package permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks the user for a set of runtime permissions and reports the answer to the callbacks. The
 * host activity hands on onRequestPermissionsResult, onActivityResult and onResume. When the set
 * holds the camera and no app can take a picture, the no-camera callback runs before the granted
 * one.
 */
public class PermissionHelper {
    private final Activity activity;
    private final String[] permissions;
    /**
     * Request code given to the system prompt; handleRequestPermissionsResult drops results that
     * carry any other code.
     */
    private int permissionRequestCode = 1;
    /**
     * With the default -1, handleActivityResult reacts only to a requestCode of -1.
     */
    private int cameraRequestCode = -1;
    private OnPermissionGranted grantedCallback;
    private OnPermissionDenied deniedCallback;
    private OnPermissionDenied noCameraCallback;
    /** A request was sent and its answer has not come back yet. */
    private boolean waiting;

    public PermissionHelper(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    public void setGrantedCallback(OnPermissionGranted callback) {
        grantedCallback = callback;
    }

    public void setDeniedCallback(OnPermissionDenied callback) {
        deniedCallback = callback;
    }

    public void setNoCameraCallback(OnPermissionDenied callback) {
        noCameraCallback = callback;
    }

    public void setPermissionRequestCode(int requestCode) {
        permissionRequestCode = requestCode;
    }

    public void setCameraRequestCode(int requestCode) {
        cameraRequestCode = requestCode;
    }

    /**
     * Keeps the order of the permissions array. An empty array means nothing is missing, so
     * requestPermissions then reports granted at once.
     */
    private List<String> getMissingPermissions() {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public boolean hasPermission() {
        return getMissingPermissions().isEmpty();
    }

    /** Runs the granted callback at once when nothing is missing, else asks for what is missing. */
    public void requestPermissions() {
        List<String> missing = getMissingPermissions();
        if (missing.isEmpty()) {
            notifyGranted();
            return;
        }
        // Set just before the prompt so that the answer handlers accept the result. The early
        // return above leaves it false, so onResume does not report granted a second time.
        waiting = true;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), permissionRequestCode);
    }

    public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result for another code, or one that arrives after onResume or handleActivityResult
        // already answered the request, is ignored.
        if (requestCode != permissionRequestCode || !waiting) {
            return;
        }
        // Cleared before any callback runs, so a callback that calls requestPermissions again
        // keeps its own pending state.
        waiting = false;
        // An empty results array counts as denied, as Android sends one when the prompt is
        // cancelled. Otherwise a single non-granted entry is enough: [GRANTED, DENIED] gives
        // denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            notifyGranted();
        } else if (deniedCallback != null) {
            deniedCallback.onPermissionDenied();
        }
    }

    /** Coming back from the screen started under the camera request code answers a waiting request. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are not read; the permissions are checked again instead.
        if (requestCode == cameraRequestCode) {
            answerIfGranted();
        }
    }

    /** A waiting request whose permissions were granted meanwhile (e.g. in the system settings) is answered. */
    public void onResume() {
        answerIfGranted();
    }

    private void answerIfGranted() {
        // Never reports denied: a pending request whose permissions are still missing stays
        // pending.
        if (waiting && getMissingPermissions().isEmpty()) {
            waiting = false;
            notifyGranted();
        }
    }

    private void notifyGranted() {
        // Both callbacks can run. The no-camera one runs first when CAMERA is in the set and
        // hasCamera is false, then the granted one runs.
        if (Arrays.asList(permissions).contains(Manifest.permission.CAMERA) && !hasCamera() && noCameraCallback != null) {
            noCameraCallback.onPermissionDenied();
        }
        if (grantedCallback != null) {
            grantedCallback.onPermissionGranted();
        }
    }

    /** The camera may be used and an app can take a picture. */
    public boolean hasCamera() {
        // The permission is checked first, so this gives false while CAMERA is not held, even when
        // a capture app exists.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(activity.getPackageManager()) != null;
    }

    public void showMessage(String message, String buttonText) {
        // The button has no listener, so pressing it only closes the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(buttonText, null)
                .show();
    }
}
