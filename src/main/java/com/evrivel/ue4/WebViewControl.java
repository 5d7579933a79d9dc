/*
 * Builds a WebView inside a WebViewLayout that is added over the whole activity content. It keeps
 * the requested rectangle in the cur fields for the layout, which is handed this control.
 */
package com.evrivel.ue4;

import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * A web view over the game, placed and loaded by the engine's native side.
 */
class WebViewControl {

    WebView webView;
    int curX;
    int curY;
    int curW;
    int curH;
    private final WebViewLayout layout;

    WebViewControl(GameActivity activity) {
        webView = new WebView(activity);
        layout = new WebViewLayout(activity, this);
        layout.addView(webView);
        activity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void setPosition(int x, int y, int width, int height) {
        curX = x;
        curY = y;
        curW = width;
        curH = height;
        // Stores the values first, then requests layout, so the next layout pass sees the new
        // rectangle.
        layout.requestLayout();
    }

    void loadUrl(String url) {
        webView.loadUrl(url);
    }
}
