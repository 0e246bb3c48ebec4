/*
 * Checks the remaining operator functions end to end. Each test opens a Session, calls a
 * NativeRemoteTask hook as the operator would and lets the main looper run with Session.settle. It
 * then inspects what Robolectric recorded on the Android side: started activities, the clipboard,
 * window overlays, canvases, the wallpaper, or records sent back through the session's object id.
 * There is no setUp, so each test creates its own Session, and tearDown stops whichever one was
 * assigned. Tests that prepare the application, such as setting device control or installing a
 * package, do so before the Session exists. overlays and overlay read the views added through the
 * window manager's shadow.
 */
package jp.co.telvezo.oru.peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.text.SpannableString;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.sonymobile.enterprise.DeviceControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.telvezo.orusoxp01.EnterpriseReceiver;
import jp.co.telvezo.orusoxp01.IntentFactory;
import jp.co.telvezo.orusoxp01.OruApplication;
import jp.co.telvezo.test.OruTestRunner;

/** The operator's other functions, each through its engine-side hook. */
@RunWith(OruTestRunner.class)
public class OperatorFunctionsJobTest {
    /**
     * Assigned inside each test; tearDown assumes every test sets it.
     */
    private Session mSession;

    @After
    public void tearDown() throws Exception {
        mSession.stop();
    }

    private List<View> overlays() {
        WindowManager wm = (WindowManager) mSession.app.getSystemService(Context.WINDOW_SERVICE);
        // Views added through the WindowManager, in the shadow's order; the reconnect paint test
        // takes the last entry as the newest overlay.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private <T extends View> T overlay(Class<T> type) {
        // Returns the first overlay of the given type, or null when none is attached; the pointer
        // test relies on the null to confirm removal.
        for (View v : overlays()) if (type.isInstance(v)) return type.cast(v);
        return null;
    }

    @Test
    public void urlClipboardAndSupportLogTakeWhatTheOperatorSends() throws Exception {
        mSession = new Session();
        // Clears activities started while the session opened, so the next started activity is the
        // one caused by pushUrl.
        shadowOf(mSession.app).clearNextStartedActivities();
        NativeRemoteTask.pushUrl(mSession.o, "http://localhost/help");
        NativeRemoteTask.shareClipboard(mSession.o, "shared text");
        NativeRemoteTask.writeSupportLog(mSession.o, "first");
        NativeRemoteTask.writeSupportLog(mSession.o, "second");
        // One settle after all four calls is enough for all of them to take effect.
        Session.settle();

        Intent view = shadowOf(mSession.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/help", view.getDataString());
        ClipboardManager cm = (ClipboardManager) mSession.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("shared text", cm.getPrimaryClip().getItemAt(0).getText().toString());
        File log = new File(mSession.app.getFilesDir(), "support.log");
        // Each writeSupportLog call appends its text plus a newline to support.log in the app's
        // files directory, in call order.
        assertEquals("first\nsecond\n", new String(Files.readAllBytes(log.toPath()), "UTF-8"));
    }

    @Test
    public void pointIndicatorShowsMovesAndHides() throws Exception {
        mSession = new Session();
        NativeRemoteTask.startPointIndicator(mSession.o);
        // 100 and 200 are the values the pointer's window position must take.
        NativeRemoteTask.showPoint(mSession.o, 0, 100, 200);
        Session.settle();
        // The screen draws the overlay, which then places the pointer.
        for (View v : overlays()) v.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        // The pointer is the ImageView overlay; its window layout params carry the position set by
        // showPoint.
        ImageView pointer = overlay(ImageView.class);
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) pointer.getLayoutParams();
        assertEquals(100, at.x);
        assertEquals(200, at.y);

        NativeRemoteTask.movePoint(mSession.o, 150, 250);
        Session.settle();
        // Re-read, so the check does not depend on whether movePoint edits the same params object
        // or replaces it.
        at = (WindowManager.LayoutParams) pointer.getLayoutParams();
        assertEquals(150, at.x);
        assertEquals(250, at.y);

        NativeRemoteTask.hidePoint(mSession.o);
        Session.settle();
        // After hidePoint no ImageView overlay remains.
        assertNull(overlay(ImageView.class));
    }

    @Test
    public void desktopPaintDrawsAStrokeAndClearsIt() throws Exception {
        mSession = new Session();
        NativeRemoteTask.startDesktopPaint(mSession.o);
        Session.settle();
        SurfaceView paint = overlay(SurfaceView.class);
        assertEquals(View.VISIBLE, paint.getVisibility());
        // Each lockCanvas call makes a fresh 320x470 canvas and keeps it, so the last entry is
        // always the most recent frame.
        final List<Canvas> frames = new ArrayList<Canvas>();
        SurfaceHolder surface = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                frames.add(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
                return frames.get(frames.size() - 1);
            }
        };
        // Robolectric's SurfaceView does not create a surface by itself. The test calls
        // surfaceCreated on every registered callback with its own holder, so the overlay draws
        // into canvases from lockCanvas.
        for (SurfaceHolder.Callback c : ((ShadowSurfaceView) Shadow.extract(paint)).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface);
        }

        NativeRemoteTask.paintStroke(mSession.o, 10, 10, 100, 10, 100, 100);
        Session.settle();
        Canvas drawn = frames.get(frames.size() - 1);
        // One stroke yields exactly one drawn path, painted red.
        assertEquals(1, shadowOf(drawn).getPathPaintHistoryCount());
        assertEquals(Color.RED, shadowOf(drawn).getDrawnPathPaint(0).getColor());

        NativeRemoteTask.clearDesktopPaint(mSession.o);
        Session.settle();
        // After clearing, the newest frame has no path, so the stroke is not redrawn.
        assertEquals(0, shadowOf(frames.get(frames.size() - 1)).getPathPaintHistoryCount());
    }

    @Test
    public void desktopPaintTakesAStrokeSentAsTheSessionReopens() throws Exception {
        mSession = new Session();
        Session.settle();
        // Dropping the connection makes the session reconnect under a new object id, which latest
        // returns once it exists.
        NativeRemoteTask.drop(mSession.o);
        // The main looper stays still, so the new session's overlay is not made yet.
        while (NativeRemoteTask.latest() == mSession.o) Thread.sleep(5);
        // The stroke goes to the new object before its overlay exists; the assertion below proves
        // it is kept and drawn later.
        NativeRemoteTask.paintStroke(NativeRemoteTask.latest(), 10, 10, 100, 100);
        // Gives the session thread time to take the stroke while the main looper is still idle.
        Thread.sleep(300);
        // Only now is the reconnection reported; the settle after it lets the overlay be created.
        mSession.events.expect("connected");
        Session.settle();
        List<View> views = overlays();
        SurfaceView paint = (SurfaceView) views.get(views.size() - 1);
        Canvas frame = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        SurfaceHolder surface = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() { return frame; }
        };
        for (SurfaceHolder.Callback c : ((ShadowSurfaceView) Shadow.extract(paint)).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface);
            // Both the created and the changed callbacks run, so whichever of them draws the kept
            // stroke is covered.
            c.surfaceChanged(surface, 0, 320, 470);
        }
        // Exactly one path on the single frame: the stroke sent during reconnection, drawn once.
        assertEquals(1, shadowOf(frame).getPathPaintHistoryCount());
    }

    @Test
    public void desktopSharingGivesFramesAndClearsTheWallpaperMeanwhile() throws Exception {
        OruApplication app = (OruApplication) RuntimeEnvironment.getApplication();
        // The application gets a DeviceControl before the Session starts, with a listener that
        // ignores session events.
        app.setDeviceControl(new DeviceControl(new ComponentName(app, EnterpriseReceiver.class), app,
                new DeviceControl.DeviceControlSessionListener() {
                    public void onSessionStarted() { }
                    public void onSessionEnded(boolean isUserAction) { }
                }));
        // An 8x8 blue wallpaper, so both its replacement and its return can be checked by pixel.
        Bitmap paper = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        paper.eraseColor(Color.BLUE);
        WallpaperManager wm = WallpaperManager.getInstance(app);
        wm.setBitmap(paper);
        mSession = new Session();

        NativeRemoteTask.startDesktopSharing(mSession.o);
        // Polls up to 50 settle rounds until the first captured frame exists.
        for (int i = 0; i < 50 && NativeRemoteTask.frame(mSession.o) == null; i++) Session.settle();
        Bitmap frame = NativeRemoteTask.frame(mSession.o);
        Point size = new Point();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        // The frame matches the display's real size in both dimensions.
        assertEquals(size.x, frame.getWidth());
        assertEquals(size.y, frame.getHeight());
        // While sharing runs, the system wallpaper is replaced with black.
        assertEquals(Color.BLACK, shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(0, 0));

        // A larger screen restarts the capture on the same frame buffer.
        shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRealWidth(size.x * 2);
        // Doubling the real width must show up as a frame twice as wide within 50 rounds.
        for (int i = 0; i < 50 && NativeRemoteTask.frame(mSession.o).getWidth() != size.x * 2; i++) Session.settle();
        assertEquals(size.x * 2, NativeRemoteTask.frame(mSession.o).getWidth());

        NativeRemoteTask.stopDesktopSharing(mSession.o);
        Session.settle();
        // Stopping restores the original blue wallpaper, pixel for pixel.
        assertTrue(paper.sameAs(shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM)));
    }

    @Test
    public void vaccineInterruptShowsTheInterruptScreen() throws Exception {
        mSession = new Session();
        shadowOf(mSession.app).clearNextStartedActivities();
        NativeRemoteTask.interruptVaccine(mSession.o);
        // The interrupt request is reported first, then the session stopping on its own.
        mSession.events.expect("interruptRequested", "stopped");
        // The session has already stopped, so tearDown must not stop it again.
        mSession.stopped = true;
        Intent started = shadowOf(mSession.app).getNextStartedActivity();
        // The started activity must be the one IntentFactory identifies as the
        // remote-control-interrupted wait screen.
        assertTrue(IntentFactory.isRemoteControlInterruptedWait(started));
    }

    @Test
    public void systemInformationHasThisDevicesValues() throws Exception {
        PackageInfo styled = new PackageInfo();
        styled.packageName = "com.example.styled";
        styled.applicationInfo = new ApplicationInfo();
        styled.applicationInfo.packageName = styled.packageName;
        // The label is a SpannableString rather than a plain String; the check for label="Styled"
        // below shows its text is reported as is.
        styled.applicationInfo.nonLocalizedLabel = new SpannableString("Styled");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(styled);
        mSession = new Session();
        Point size = new Point();
        ((WindowManager) mSession.app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        StringBuilder all = new StringBuilder();
        // Requests ids 0 through 4. Each answer is the (id+1)-th systemInformation record, whose
        // second argument is an array of key/value pairs.
        for (byte id = 0; id < 5; id++) {
            assertTrue(NativeRemoteTask.requestSystemInformation(mSession.o, id));
            for (String[] item : (String[][]) mSession.await("systemInformation", id + 1)[1]) {
                // Each pair becomes key=value on its own line, so contains can match exact values
                // ending at the newline.
                all.append(item[0]).append('=').append(item[1]).append('\n');
            }
        }
        String info = all.toString();
        // Keys are matched literally with their prefixes. Device values come from Build and the
        // display, so the test holds on any runtime.
        assertTrue(info, info.contains("00//key_mobile_os_name=Android " + Build.VERSION.RELEASE + "\n"));
        assertTrue(info.contains("01//key_mobile_model_number=" + Build.MODEL + "\n"));
        assertTrue(info.contains("01//key_mobile_resolution=" + size.x + "x" + size.y + "\n"));
        // For processor, storage, battery and network only the key is required, as their values
        // depend on the runtime.
        assertTrue(info.contains("01//key_mobile_processor="));
        assertTrue(info.contains("01//key_mobile_internal_storage="));
        assertTrue(info.contains("01//key_mobile_battery_status="));
        assertTrue(info.contains("02//key_mobile_network_type="));
        // Application and process entries are matched by their quoted attributes, including this
        // app's own package and process.
        assertTrue(info.contains("package_name=\"" + mSession.app.getPackageName() + "\""));
        assertTrue(info.contains("label=\"Styled\" package_name=\"com.example.styled\""));
        assertTrue(info.contains("process_name=\"" + mSession.app.getPackageName() + "\""));
    }
}
