package dialogs;

/**
 * Marks a fragment that opens the app's dialogs (MessageDialog, ConfirmDialog, LoadingDialog) on
 * its activity's fragment manager.
 */
public interface DialogOwner {
}
