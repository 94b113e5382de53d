package com.cylara.maj.view;

public interface OrientationListener {
    void onOrientationChanged(int orientation);
}
