package com.cylara.maj.view;

import android.os.Bundle;

/**
 * Creates the web fragments with their ARG_* arguments and the job-board helper they start.
 */
public interface ViewFactory extends JobBoardHelperFactory {
    WebFragment createWebFragment(Bundle arguments);
}
