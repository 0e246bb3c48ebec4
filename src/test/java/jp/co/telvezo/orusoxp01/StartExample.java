/*
 * Runs the app's start path for a person to look at, not to assert anything. It starts
 * ReceptionServer, sets up ReceptionActivity, builds whatever activity that started, and marks the
 * EULA page as loaded through the WebView client's onPageFinished. It then prints the visible view
 * tree as text, and stops the server in a finally block even when a step throws.
 */
package jp.co.telvezo.orusoxp01;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import jp.co.telvezo.oru.webapi.stub.ReceptionServer;
import jp.co.telvezo.orusoxp01.activity.ReceptionActivity;
import jp.co.telvezo.test.OruTestRunner;

/**
 * The start example (README): starts the reception stand-in, launches the launcher activity as the
 * host would, and prints the screen it brings up. Not a test; run it with -Dtest=StartExample.
 */
@RunWith(OruTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        ReceptionServer reception = ReceptionServer.start();
        try {
            Activity launcher = Robolectric.setupActivity(ReceptionActivity.class);
            Intent next = shadowOf(launcher).getNextStartedActivity();
            // The class comes from the started intent's component, so the example follows whatever
            // screen the launcher picks.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
                    next).setup().get();
            // The host's web engine reports the EULA page loaded.
            WebView page = screen.findViewById(R.id.webview);
            // Robolectric's WebView loads nothing, so the page is marked loaded by calling the
            // client with the last URL the screen loaded.
            shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
            ShadowLooper.idleMainLooper();
            System.out.println("== " + screen.getClass().getSimpleName() + " ==");
            print(screen.getWindow().getDecorView());
        } finally {
            reception.stop();
        }
    }

    /**
     * An invisible view is skipped together with all its children. WebView is tested before
     * ViewGroup and Button before TextView because each is a subclass of the later type; the other
     * order would print a web page as its children and a button as plain text.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("[page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        } else if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText()
                    + (view.isEnabled() ? "]" : " (disabled)]"));
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
