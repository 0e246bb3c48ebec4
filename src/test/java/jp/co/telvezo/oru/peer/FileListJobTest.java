/*
 * Exercises the operator's file-list request against the control screen's dialog, the storage
 * permission and the confirm-next-time checkbox. setUp fills the directory list on external
 * storage with 25 entries and registers a service callback that counts how often the user is
 * asked. Replies are checked as permitFileListTransfer code and entry count, and the list as
 * sendBlockFileListTransfer pages. Codes seen here: 0 when the list is sent, 1 after a no, 2 for a
 * missing directory, and 3 for an empty path and for the operator's withdrawal.
 */
package jp.co.telvezo.oru.peer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.telvezo.orusoxp01.R;
import jp.co.telvezo.orusoxp01.activity.RemoteSupportControlActivity;
import jp.co.telvezo.test.OruTestRunner;
import jp.co.telvezo.test.ServiceEvents;

/** The operator asks for a directory's file list; the control screen asks the user. */
@RunWith(OruTestRunner.class)
public class FileListJobTest {
    private Session mSession;
    private RemoteSupportControlActivity mScreen;
    /**
     * Counts onFileListTransferRequested calls, that is, how many times the user was asked.
     */
    private final AtomicInteger mAsked = new AtomicInteger();
    private String mDir;

    @Before
    public void setUp() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "list");
        for (int i = 0; i < 25; i++) {
            // For i = 0, 5, 10, 15 and 20 a directory dN is made, so there are 5 directories and
            // 20 files, 25 entries in all.
            if (i % 5 == 0) {
                new File(dir, "d" + i).mkdirs();
            } else {
                FileOutputStream out = new FileOutputStream(new File(dir, "f" + i + ".txt"));
                // File fN.txt holds N zero bytes, so its size attribute can be checked against its
                // name, for example f7.txt has size 7.
                out.write(new byte[i]);
                out.close();
            }
        }
        mDir = dir.getPath();
        mSession = new Session();
        mSession.service.registerCallback(new ServiceEvents() {
            @Override
            public void onFileListTransferRequested(boolean bNextConfirm) {
                mAsked.incrementAndGet();
            }
        });
        mScreen = mSession.screen();
    }

    @After
    public void tearDown() throws Exception {
        mSession.stop();
    }

    private void request(String dir, String asked) throws Exception {
        assertTrue(NativeRemoteTask.requestFileList(mSession.o, dir));
        // null means no dialog is expected; otherwise the event carries the request's bNextConfirm
        // flag as "false" or "true".
        if (asked != null) mSession.events.expect("fileListTransferRequested " + asked);
    }

    private void assertPermit(int n, int code, int count) throws Exception {
        // n selects the n-th permitFileListTransfer reply, compared as code then count.
        assertArrayEquals(new Object[] { code, count }, mSession.await("permitFileListTransfer", n));
    }

    @Test
    public void yesWithStoragePermissionSendsTheListInPagesOfTen() throws Exception {
        request(mDir, "false");
        Session.yes();
        // Answering yes without the permission makes the screen request WRITE_EXTERNAL_STORAGE
        // first.
        ShadowActivity.PermissionsRequest asked = shadowOf(mScreen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(mSession.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is set on the shadow and the result is handed to the screen by hand, since no
        // system dialog answers under the test runner.
        mScreen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });

        assertPermit(1, 0, 25);
        mSession.await("sendBlockFileListTransfer", 3);
        String xml = "";
        for (int i = 0; i < 3; i++) {
            Object[] page = mSession.sent("sendBlockFileListTransfer").get(i);
            // 25 entries go out as pages of 10, 10 and 5; the third field is 1 while more pages
            // follow and 0 on the last one.
            assertEquals(i < 2 ? 10 : 5, page[0]);
            // Splitting on "<File " gives one more piece than there are entries, so subtracting
            // one counts the page's entries.
            assertEquals(((String) page[1]).split("<File ").length - 1, page[0]);
            assertEquals(i < 2 ? 1 : 0, page[2]);
            xml += page[1];
        }
        assertTrue(xml, xml.matches("(?s).*<File [^>]*name=\"f7.txt\"[^>]*size=\"7\"[^>]*type=\"file\".*"));
        assertTrue(xml.matches("(?s).*<File [^>]*name=\"d5\"[^>]*size=\"0\"[^>]*type=\"dir\".*"));
        // mtime has the form YYYY-MM-DDThh:mm:ss, with no zone or fraction.
        assertTrue(xml.matches("(?s).*mtime=\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\".*"));
    }

    @Test
    public void laterRequestsAskOnlyWhileConfirmNextTimeIsChecked() throws Exception {
        // Granted up front, so yes sends the list without a permission request.
        shadowOf(mSession.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        request(mDir, "false");
        // Checking the box before yes makes the next request ask again, with its flag "true".
        checkConfirmNextTime(true);
        Session.yes();
        assertPermit(1, 0, 25);
        mSession.await("sendBlockFileListTransfer", 3);

        request(mDir, "true");
        // Unchecked this time and answered no: the reply is code 1 with no entries, and the third
        // request is answered 0 and 25 without a dialog, leaving two asks.
        checkConfirmNextTime(false);
        Session.no();
        assertPermit(2, 1, 0);

        request(mDir, null);
        assertPermit(3, 0, 25);
        assertEquals(2, mAsked.get());
    }

    @Test
    public void emptyPathAndUnreadableDirectoryAreAnsweredWithoutAsking() throws Exception {
        // An empty path is answered with code 3 straight away, without a dialog.
        request("", null);
        assertPermit(1, 3, 0);
        // Tests run as root, who reads any directory: a missing one is the unreadable one here.
        request(new File(mDir, "missing").getPath(), null);
        assertPermit(2, 2, 0);
        assertEquals(0, mAsked.get());
    }

    @Test
    public void theOperatorsWithdrawalClosesTheDialog() throws Exception {
        request(mDir, "false");
        AlertDialog d = Session.dialog();
        // The operator withdraws while the dialog is showing; settle then runs pending work before
        // the dialog's state is checked.
        assertTrue(NativeRemoteTask.cancelFileList(mSession.o));
        mSession.events.expect("fileListTransferPermitted 3");
        Session.settle();
        assertFalse(d.isShowing());
    }

    /**
     * Sets the confirm-next-time box in the dialog that Session.dialog() returns, before the test
     * answers it.
     */
    private static void checkConfirmNextTime(boolean checked) throws InterruptedException {
        ((CheckBox) Session.dialog().findViewById(R.id.confirmNextTimeCheckBox))
                .setChecked(checked);
    }
}
