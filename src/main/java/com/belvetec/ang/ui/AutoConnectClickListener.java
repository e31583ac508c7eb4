/*
 * Forwards each tap on a view to the dashboard's auto-connect handler.
 */
package com.belvetec.ang.ui;

import android.view.View;

public final class AutoConnectClickListener implements View.OnClickListener {
    public final DashboardActivity activity;
    public AutoConnectClickListener(DashboardActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void onClick(View view) {
        // A null activity makes the tap do nothing.
        if (activity != null) {
            activity.handleAutoConnect();
        }
    }
}
