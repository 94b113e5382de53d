package dialogs;

/**
 * Marks a fragment that opens the app's dialogs (MessageDialog, ConfirmDialog, DialogHelper) on
 * its activity's fragment manager.
 */
public interface DialogOwner {
}
