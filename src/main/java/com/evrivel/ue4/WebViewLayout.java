/*
 * Lays out one web view at the position and size held in the shared control, ignoring the bounds
 * this group is given; curX 10 with curW 200 gives left 10 and right 210.
 */
package com.evrivel.ue4;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

class WebViewLayout extends ViewGroup {

    private WebViewControl webViewControl;

    public WebViewLayout(Context context, WebViewControl webViewControl) {
        super(context);
        this.webViewControl = webViewControl;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        webViewControl.webView.layout(webViewControl.curX, webViewControl.curY, webViewControl.curX + webViewControl.curW, webViewControl.curY + webViewControl.curH);
    }
}
