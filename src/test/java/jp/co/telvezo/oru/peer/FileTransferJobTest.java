/*
 * Exercises file transfer in both directions through NativeRemoteTask. A fetch sends the named
 * device files back in blocks after the user accepts a dialog. A push writes the operator's
 * contents into a device directory. Each test builds a Session with the control screen bound in
 * setUp, drives the request through a NativeRemoteTask call and answers the confirmation dialog
 * with Session.yes or Session.no. It then reads the calls the app made back through the session's
 * object id. transfers condenses those calls into short strings, so one assertEquals checks both
 * order and block sizes.
 */
package jp.co.telvezo.oru.peer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import jp.co.telvezo.test.OruTestRunner;

/** The operator fetches files from the device and pushes files into one of its directories. */
@RunWith(OruTestRunner.class)
public class FileTransferJobTest {
    private Session mSession;
    private File mDir;
    /**
     * A 12000-byte payload, large enough to span several blocks; setUp refills it from a seeded
     * Random.
     */
    private final byte[] mBig = new byte[12000];

    @Before
    public void setUp() throws Exception {
        // Seed 1 gives the same bytes on every run, so a mismatch in the reassembled content
        // always reproduces.
        new Random(1).nextBytes(mBig);
        // Shared by both directions: fetch sources are written here and pushes target it.
        mDir = new File(Environment.getExternalStorageDirectory(), "transfer");
        mDir.mkdirs();
        mSession = new Session();
        // Binds the control screen to the new session before any transfer request is made.
        mSession.screen();
    }

    @After
    public void tearDown() throws Exception {
        mSession.stop();
    }

    /** The file-transfer records sent so far, as "name[:length:code]". */
    private List<String> transfers() {
        List<String> out = new ArrayList<String>();
        // Only transfer calls count. A data block becomes "block:<bytes>:<code>" from its byte
        // array and second argument, any other call whose name ends in FileTransfer is kept by
        // name, and unrelated calls are dropped.
        for (NativeRemoteTask.Sent s : NativeRemoteTask.sent(mSession.o)) {
            if (s.name.equals("sendBlockFileTransfer")) {
                out.add("block:" + ((byte[]) s.args[0]).length + ":" + s.args[1]);
            } else if (s.name.endsWith("FileTransfer")) {
                out.add(s.name);
            }
        }
        return out;
    }

    /**
     * Checks the service reported the request with exactly these names, and leaves the dialog
     * unanswered so the caller chooses yes or no.
     */
    private String[] fetch(String... names) throws Exception {
        assertTrue(NativeRemoteTask.fetchFiles(mSession.o, names));
        mSession.events.expect("fileTransferReceiveRequested " + Arrays.toString(names));
        return names;
    }

    private void push(String... names) throws Exception {
        // Contents pair with names by position: the first name gets mBig, the second gets "hello".
        byte[][] contents = { mBig, "hello".getBytes() };
        assertTrue(NativeRemoteTask.pushFiles(mSession.o, mDir.getPath(), names, contents));
        mSession.events.expect("fileTransferSendRequestedWithDest " + mDir + " " + Arrays.toString(names));
        // Pushes are always accepted here; no test declines one.
        Session.yes();
    }

    @Test
    public void fetchedFilesGoOutInBlocksWithEnds() throws Exception {
        File big = new File(mDir, "big.bin");
        Files.write(big.toPath(), mBig);
        File small = new File(mDir, "small.txt");
        Files.write(small.toPath(), "hello".getBytes());
        fetch(big.getPath(), small.getPath());
        Session.yes();

        // Waiting for the closing record ensures every block is in before comparing.
        mSession.await("sendAllEndFileTransfer", 1);
        // 12000 bytes go out as 5120 + 5120 + 1760, and each file is closed by its own
        // sendBlockEndFileTransfer. The 5-byte file follows as one block, every block carries code
        // 0, and one sendAllEndFileTransfer ends the batch.
        assertEquals(Arrays.asList("block:5120:0", "block:5120:0", "block:1760:0", "sendBlockEndFileTransfer",
                "block:5:0", "sendBlockEndFileTransfer", "sendAllEndFileTransfer"), transfers());
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // Concatenating every block's bytes in send order must give the big file followed by
        // "hello", 12005 bytes in all.
        for (Object[] block : mSession.sent("sendBlockFileTransfer")) got.write((byte[]) block[0]);
        byte[] want = Arrays.copyOf(mBig, 12005);
        System.arraycopy("hello".getBytes(), 0, want, 12000, 5);
        assertArrayEquals(want, got.toByteArray());
    }

    @Test
    public void declinedOrMissingFetchIsAnsweredWithItsCode() throws Exception {
        File file = new File(mDir, "file.txt");
        Files.write(file.toPath(), "hello".getBytes());
        fetch(file.getPath());
        Session.no();
        // Declining answers with a single empty block carrying code 1.
        mSession.await("sendBlockFileTransfer", 1);

        // A path that does not exist, even after yes, answers with an empty block carrying code 2.
        fetch(new File(mDir, "missing").getPath());
        Session.yes();
        mSession.await("sendBlockFileTransfer", 2);
        // Neither failure sends an end record, so the list holds only the two empty blocks.
        assertEquals(Arrays.asList("block:0:1", "block:0:2"), transfers());
    }

    @Test
    public void pushedFilesAreWrittenIntoTheDirectory() throws Exception {
        push("one.bin", "two.txt");
        File two = new File(mDir, "two.txt");
        // Polls up to 200 settle rounds for the second file to appear. It then settles once more,
        // since the file can exist before all its bytes are written.
        for (int i = 0; i < 200 && !two.exists(); i++) Session.settle();
        Session.settle();
        assertArrayEquals(mBig, Files.readAllBytes(new File(mDir, "one.bin").toPath()));
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(two.toPath()));
        // No extra files are left behind; sorting makes the check independent of listing order.
        assertEquals(Arrays.asList("one.bin", "two.txt"), sorted(mDir.list()));
    }

    @Test
    public void pushedNameLeavingTheDirectoryIsRefused() throws Exception {
        // Pushing into a subdirectory means "../x" would land in mDir's parent, where its absence
        // can be checked.
        mDir = new File(mDir, "in");
        mDir.mkdirs();
        push("../x");
        // The refused name must produce sendErrorFileTransfer instead of a written file.
        mSession.await("sendErrorFileTransfer", 1);
        assertFalse(new File(mDir.getParentFile(), "x").exists());
        // Nothing is written inside the target directory either.
        assertEquals(0, mDir.list().length);
    }

    private static List<String> sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
