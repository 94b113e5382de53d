/*
 * Callback run when a requested permission set is refused or unusable.
 */
package permissions;

public interface OnPermissionDenied {
    void onPermissionDenied();
}
