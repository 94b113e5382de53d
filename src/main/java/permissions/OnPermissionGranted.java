/*
 * Callback run once every requested permission is held.
 */
package permissions;

public interface OnPermissionGranted {
    void onPermissionGranted();
}
