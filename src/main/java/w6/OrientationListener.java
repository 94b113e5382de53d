package w6;

public interface OrientationListener {
    void onOrientationChanged(int orientation);
}
