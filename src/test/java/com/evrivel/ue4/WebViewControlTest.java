/*
 * Checks, under Robolectric on a real GameActivity, that WebViewControl places its web view at a
 * given origin and size and hands it the URLs to load. A BoundsWebView is put into the control's
 * webView field, so each frame the view is laid out at can be read back once the main looper has
 * run.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewControlTest {

    /**
     * Robolectric's web view keeps no frame of its own, so this one remembers the bounds that it
     * is laid out at.
     */
    static class BoundsWebView extends WebView {
        final Rect bounds = new Rect();

        BoundsWebView(Context context) {
            super(context);
        }

        @Override
        protected boolean setFrame(int left, int top, int right, int bottom) {
            bounds.set(left, top, right, bottom);
            return super.setFrame(left, top, right, bottom);
        }
    }

    @Test
    public void placesTheWebViewAndLoadsUrls() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        WebViewControl control = new WebViewControl(activity);
        BoundsWebView webView = new BoundsWebView(activity);
        control.webView = webView;

        control.setPosition(10, 20, 300, 200);
        // The bounds are checked only after the main looper idles, which gives any layout that
        // setPosition starts time to reach setFrame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The last two arguments act as width and height: 10+300 gives right 310 and 20+200 gives
        // bottom 220.
        assertEquals(new Rect(10, 20, 310, 220), webView.bounds);
        control.setPosition(50, 60, 100, 80);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Placing the same view again replaces its frame: 50+100=150 and 60+80=140.
        assertEquals(new Rect(50, 60, 150, 140), webView.bounds);

        control.loadUrl("https://example.com/news");
        assertEquals("https://example.com/news", shadowOf(webView).getLastLoadedUrl());
    }
}
