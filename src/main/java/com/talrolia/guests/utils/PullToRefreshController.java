package com.talrolia.guests.utils;

import android.app.Activity;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talrolia.guests.R;

/**
 * Pull to refresh on a list screen: pulling reloads the screen's data, and the spinner shows while
 * a reload runs. A null view means the layout is looked up in the activity.
 */
public class PullToRefreshController {
    SwipeRefreshLayout swipeRefreshLayout;

    public PullToRefreshController(View view, Activity activity, final GeoView geoView) {
        // A non-null view wins. With view null, the activity's layout must hold swipeRefresh.
        swipeRefreshLayout = view == null ? activity.findViewById(R.id.swipeRefresh) : view.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner starts with the pull and keeps turning until hideSpinner() is
                // called.
                geoView.reloadData();
            }
        });
    }

    public void showSpinner() {
        swipeRefreshLayout.setRefreshing(true);
    }

    public void hideSpinner() {
        swipeRefreshLayout.setRefreshing(false);
    }
}
