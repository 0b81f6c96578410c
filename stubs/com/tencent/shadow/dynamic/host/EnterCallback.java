package com.tencent.shadow.dynamic.host;

import android.view.View;

/**
 * Stand-in for the framework's host-side callback of an enter: the host implements it to show and
 * close the manager's loading view and to hear that the plugin is entered.
 */
public interface EnterCallback {
    void onShowLoadingView(View view);

    void onCloseLoadingView();

    void onEnterComplete();
}
