/*
 * Lets the main activity ask a hosted screen for its toolbar title and id.
 */
package dialogs;

/**
 * A screen hosted by the main activity: the title shown in its toolbar and the id that places it
 * among the other screens.
 */
public interface FragmentHost {
    String getTitle();

    int getFragmentId();
}
