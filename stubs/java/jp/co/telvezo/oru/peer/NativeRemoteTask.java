/*
 * Stand-in for the native remote-support engine (NativeRemoteTask of liboda_svc) and the operator's
 * console behind it. A constructed object opens its session (status 810) on its first progress
 * round and stays open until the app closes it or the operator ends it: then one round reports 811
 * and the next ends with a nonzero result. A dropped connection ends the object with 812.
 * The operator's side (a test or the start example) reads what the app sent and makes requests,
 * which reach the app through the peers' engine-side hooks on the task thread, in the next round.
 */
package jp.co.telvezo.oru.peer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.telvezo.android.framebuffer.FrameBufferInfo;
import jp.co.telvezo.android.framebuffer.IFrameBuffer;
import jp.co.telvezo.android.framebuffer.IFrameBufferFromBitmap;
import jp.co.telvezo.android.userinput.IUserInput;
import jp.co.telvezo.orcp1.common.Rtc;
import jp.co.telvezo.orcp1.host.SysInfo;

public final class NativeRemoteTask {
    private static final String TAG = "NativeRemoteTask";

    private static final int STATUS_OPENED = 810;
    private static final int STATUS_CLOSED = 811;
    private static final int STATUS_LOST = 812;
    /** The console pushes files in blocks of this size. */
    private static final int PUSH_BLOCK_SIZE = 5120;
    /** Frames are read from the frame buffer at most this often while the desktop is shared. */
    private static final long FRAME_INTERVAL_MS = 100;

    /** One thing the app sent: the call's name and its arguments after the object id. */
    public static final class Sent {
        public final String name;
        public final Object[] args;

        Sent(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }
    }

    private interface Request {
        void run(Session s);
    }

    private static final class Session {
        int status = 0;
        boolean closing = false;
        boolean lost = false;
        boolean destructed = false;
        final List<Request> requests = new ArrayList<Request>();
        final List<Sent> sent = new ArrayList<Sent>();

        RemoteControl remoteControl;
        UrlPush urlPush;
        Reboot reboot;
        Command command;
        Timer timer;
        PointIndicator pointIndicator;
        DesktopPaint desktopPaint;
        DesktopSharing desktopSharing;
        Escalation escalation;
        ClipboardSharing clipboardSharing;
        Vaccine vaccine;
        SupportLog supportLog;
        FileTransfer fileTransfer;
        FileListTransfer fileListTransfer;
        SysInfo.IProvider sysInfoProvider;
        Rtc rtc;
        IFrameBuffer frameBuffer;

        // Touched on the task thread only.
        boolean remoteControlling = false;
        boolean commandRunning = false;
        boolean sharing = false;
        long lastFrameMs = 0;
        byte[][] pushFiles;
        int pushFile;
        int pushOffset;

        Bitmap frame;

    }

    private static final Object sLock = new Object();
    private static final Map<Long, Session> sSessions = new HashMap<Long, Session>();
    private static boolean sInitialized = false;
    private static long sLatest = 0;

    private NativeRemoteTask() {
    }

    public static void init() {
        synchronized (sLock) {
            sInitialized = true;
        }
    }

    public static long construct(String url, boolean usesRelay, String sessionId, String rootPem) {
        return constructWithProxy(url, usesRelay, null, sessionId, rootPem);
    }

    /** Returns 0 before init() or without an end point and root certificate. */
    public static long constructWithProxy(String url, boolean usesRelay, String proxyUrl, String sessionId,
            String rootPem) {
        synchronized (sLock) {
            if (!sInitialized || url == null || rootPem == null) {
                return 0;
            }
            long id = ++sLatest;
            sSessions.put(id, new Session());
            Log.d(TAG, String.format("construct(%s) = %d", url, id));
            return id;
        }
    }

    /**
     * One round of the engine: opens, closes or ends the session, then delivers the operator's
     * requests, polls a running command and reads a frame while the desktop is shared.
     */
    public static int progress(long o) {
        Session s;
        List<Request> todo;
        synchronized (sLock) {
            s = sSessions.get(o);
            if (s == null || s.destructed) {
                return -1;
            }
            if (s.lost) {
                s.status = STATUS_LOST;
                return 1;
            }
            if (s.closing) {
                if (s.status == STATUS_CLOSED) {
                    return 1;
                }
                s.status = STATUS_CLOSED;
                return 0;
            }
            todo = new ArrayList<Request>();
            if (s.status != STATUS_OPENED) {
                s.status = STATUS_OPENED;
                todo.add(t -> {
                    if (t.fileTransfer != null) t.fileTransfer.onInitialized();
                    if (t.fileListTransfer != null) t.fileListTransfer.onInitialized();
                    if (t.command != null) t.command.onInitialized();
                });
            }
            todo.addAll(s.requests);
            s.requests.clear();
        }
        for (Request r : todo) {
            r.run(s);
        }
        if (s.commandRunning) {
            Command.Result result = s.command.onCheckExecuted();
            if (result != null) {
                s.commandRunning = false;
                record(o, "commandResult", result.getResult(), result.getProcessExitCode());
            }
        }
        if (s.sharing && System.currentTimeMillis() - s.lastFrameMs >= FRAME_INTERVAL_MS) {
            s.lastFrameMs = System.currentTimeMillis();
            readFrame(s);
        }
        return 0;
    }

    public static int getStatus(long o) {
        synchronized (sLock) {
            Session s = sSessions.get(o);
            return s == null ? 0 : s.status;
        }
    }

    public static int close(long o) {
        synchronized (sLock) {
            Session s = sSessions.get(o);
            if (s == null || s.destructed) {
                return -1;
            }
            s.closing = true;
            return 0;
        }
    }

    /** Ends the object: the peers are told the session is closed and the RTC is destroyed. */
    public static void destruct(long o) {
        Session s;
        synchronized (sLock) {
            s = sSessions.get(o);
            if (s == null || s.destructed) {
                return;
            }
            s.destructed = true;
        }
        if (s.fileTransfer != null) s.fileTransfer.onClosed();
        if (s.fileListTransfer != null) s.fileListTransfer.onClosed();
        if (s.command != null) s.command.onClosed();
        if (s.pointIndicator != null) s.pointIndicator.onClosed();
        if (s.desktopPaint != null) s.desktopPaint.onClosed();
        if (s.sharing) {
            s.frameBuffer.stop();
            s.frameBuffer.shutdown();
        }
        if (s.rtc != null) {
            destroyRtc(s.rtc);
        }
    }

    // ---- what the app hands the engine ----

    public static void setRemoteControl(long o, RemoteControl p) { Session s = get(o); if (s != null) s.remoteControl = p; }
    public static void setUrlPush(long o, UrlPush p) { Session s = get(o); if (s != null) s.urlPush = p; }
    public static void setReboot(long o, Reboot p) { Session s = get(o); if (s != null) s.reboot = p; }
    public static void setCommand(long o, Command p) { Session s = get(o); if (s != null) s.command = p; }
    public static void setTimer(long o, Timer p) { Session s = get(o); if (s != null) s.timer = p; }
    public static void setPointIndicator(long o, PointIndicator p) { Session s = get(o); if (s != null) s.pointIndicator = p; }
    public static void setDesktopPaint(long o, DesktopPaint p) { Session s = get(o); if (s != null) s.desktopPaint = p; }
    public static void setDesktopSharing(long o, DesktopSharing p) { Session s = get(o); if (s != null) s.desktopSharing = p; }
    public static void setEscalation(long o, Escalation p) { Session s = get(o); if (s != null) s.escalation = p; }
    public static void setClipboardSharing(long o, ClipboardSharing p) { Session s = get(o); if (s != null) s.clipboardSharing = p; }
    public static void setVaccine(long o, Vaccine p) { Session s = get(o); if (s != null) s.vaccine = p; }
    public static void setSupportLog(long o, SupportLog p) { Session s = get(o); if (s != null) s.supportLog = p; }
    public static void setFileTransfer(long o, FileTransfer p) { Session s = get(o); if (s != null) s.fileTransfer = p; }
    public static void setFileListTransfer(long o, FileListTransfer p) { Session s = get(o); if (s != null) s.fileListTransfer = p; }

    public static void setSystemInformationPush(long o, SysInfo.ICallback callback, SysInfo.IProvider provider) {
        Session s = get(o);
        if (s != null) s.sysInfoProvider = provider;
    }

    /**
     * Creates the session's RTC; the native side tells callback onCreate. The engine accepts the
     * operator's call open itself: the user only answers the call.
     */
    public static void setRTC(long o, Context context, Rtc.ICallback callback) {
        Session s = get(o);
        if (s != null) {
            Rtc rtc = createRtc(callback);
            rtc.configureAutoAcceptEnabled(true);
            synchronized (sLock) {
                s.rtc = rtc;
            }
        }
    }

    public static void setOda(long o, IFrameBuffer frameBuffer, IUserInput userInput, String nativeLibraryDir) {
        Session s = get(o);
        if (s != null) s.frameBuffer = frameBuffer;
    }

    // ---- what the app sends the operator ----

    public static void pushDesktopSharingParams(long o, SparseIntArray params) {
        record(o, "pushDesktopSharingParams", params.clone());
    }

    public static void permitRemoteControl(long o, boolean accepted) {
        if (record(o, "permitRemoteControl", accepted) && accepted) {
            request(o, s -> {
                s.remoteControlling = true;
                s.remoteControl.onStarted();
            });
        }
    }

    public static void resumeRemoteControl(long o) {
        if (record(o, "resumeRemoteControl")) {
            request(o, s -> {
                s.remoteControlling = true;
            });
        }
    }

    public static void resumeDesktopPaint(long o) {
        if (record(o, "resumeDesktopPaint")) {
            request(o, s -> {
                s.desktopPaint.onStarted();
            });
        }
    }

    public static void permitReboot(long o, boolean accepted) {
        if (record(o, "permitReboot", accepted) && accepted) {
            request(o, s -> {
                s.reboot.onReady();
            });
        }
    }

    public static void permitFileListTransfer(long o, int code, int count) {
        if (record(o, "permitFileListTransfer", code, count) && code == 0) {
            request(o, s -> {
                s.fileListTransfer.onContinued();
            });
        }
    }

    public static void sendBlockFileListTransfer(long o, int count, String xml, final int more) {
        if (record(o, "sendBlockFileListTransfer", count, xml, more)) {
            request(o, s -> {
                if (more != 0) {
                    s.fileListTransfer.onContinued();
                } else {
                    s.fileListTransfer.onEnded();
                }
            });
        }
    }

    public static void sendErrorFileListTransfer(long o) {
        record(o, "sendErrorFileListTransfer");
    }

    /** A data block (code 0) is taken and the next one asked for; codes 1 and 2 refuse the fetch. */
    public static int sendBlockFileTransfer(long o, int reserved, int len, byte[] buffer, int code) {
        if (!record(o, "sendBlockFileTransfer", Arrays.copyOf(buffer, len), code)) {
            return -1;
        }
        if (code == 0) {
            request(o, s -> {
                s.fileTransfer.onContinued();
            });
        }
        return 0;
    }

    public static void sendBlockEndFileTransfer(long o) {
        if (record(o, "sendBlockEndFileTransfer")) {
            request(o, s -> {
                s.fileTransfer.onContinued();
            });
        }
    }

    public static void sendAllEndFileTransfer(long o) {
        if (record(o, "sendAllEndFileTransfer")) {
            request(o, s -> {
                s.fileTransfer.onEnded();
            });
        }
    }

    public static void sendErrorFileTransfer(long o) {
        record(o, "sendErrorFileTransfer");
    }

    public static void permitFileTransferWithDest(long o, boolean accepted) {
        if (record(o, "permitFileTransferWithDest", accepted) && accepted) {
            continueFileTransfer(o);
        }
    }

    /** The app took a pushed block or file: the next block, file end or transfer end follows. */
    public static void continueFileTransfer(long o) {
        request(o, s -> {
            pushNext(s);
        });
    }

    public static void reportEscalationReceiptNumber(long o, int receiptNumber) {
        record(o, "reportEscalationReceiptNumber", receiptNumber);
    }

    public static void reportEscalationEnabled(long o) {
        record(o, "reportEscalationEnabled");
    }

    public static void reportEscalationDisabled(long o, String request) {
        record(o, "reportEscalationDisabled", request);
    }

    public static void reportEscalationError(long o, int error) {
        record(o, "reportEscalationError", error);
    }

    // ---- the operator's side ----

    /** The most recently constructed object, or 0. */
    public static long latest() {
        synchronized (sLock) {
            return sLatest;
        }
    }

    /** What the app has sent through object o so far. */
    public static List<Sent> sent(long o) {
        synchronized (sLock) {
            Session s = sSessions.get(o);
            return s == null ? new ArrayList<Sent>() : new ArrayList<Sent>(s.sent);
        }
    }

    /** The last frame read while the desktop was shared, or null. */
    public static Bitmap frame(long o) {
        synchronized (sLock) {
            Session s = sSessions.get(o);
            return s == null ? null : s.frame;
        }
    }

    public static boolean cursorSynced(long o) {
        Session s = get(o);
        return s != null && s.remoteControl != null && s.remoteControl.isCursorSynced();
    }

    /** The connection is lost: the next round ends the object with 812. */
    public static void drop(long o) {
        synchronized (sLock) {
            Session s = sSessions.get(o);
            if (s != null) s.lost = true;
        }
    }

    /** The operator ends the session. */
    public static void end(long o) {
        close(o);
    }

    public static boolean requestRemoteControl(long o) {
        return request(o, s -> s.remoteControl.onRequested());
    }

    public static boolean cancelRemoteControl(long o) {
        return request(o, s -> s.remoteControl.onCanceled());
    }

    public static boolean finishRemoteControl(long o) {
        return request(o, s -> {
            s.remoteControlling = false;
            s.remoteControl.onFinished();
        });
    }

    public static boolean moveCursor(long o, final int x, final int y) {
        return request(o, s -> s.remoteControl.onCursorMoved(x, y));
    }

    public static boolean pushUrl(long o, final String url) {
        return request(o, s -> s.urlPush.onPushed(url));
    }

    public static boolean requestReboot(long o) {
        return request(o, s -> s.reboot.onRequested(s.remoteControlling));
    }

    /** The output comes back as a "commandResult" record: the text and the exit code. */
    public static boolean runCommand(long o, final String command, final boolean wantsResult) {
        return request(o, s -> {
            s.command.onExecuteStart(command, wantsResult);
            s.commandRunning = true;
        });
    }

    public static boolean showTimer(long o, final boolean visible) {
        return request(o, s -> s.timer.onVisibilityChanged(visible));
    }

    public static boolean elapseTimer(long o, final long elapsed) {
        return request(o, s -> s.timer.onElapsed(elapsed));
    }

    public static boolean startPointIndicator(long o) {
        return request(o, s -> s.pointIndicator.onStarted());
    }

    public static boolean showPoint(long o, final int form, final int x, final int y) {
        return request(o, s -> s.pointIndicator.onShown(form, x, y));
    }

    public static boolean movePoint(long o, final int x, final int y) {
        return request(o, s -> s.pointIndicator.onMoved(x, y));
    }

    public static boolean hidePoint(long o) {
        return request(o, s -> s.pointIndicator.onHidden());
    }

    public static boolean stopPointIndicator(long o) {
        return request(o, s -> s.pointIndicator.onStopped());
    }

    public static boolean startDesktopPaint(long o) {
        return request(o, s -> s.desktopPaint.onStarted());
    }

    /** One stroke through the points x0, y0, x1, y1, ...: pressed at the first, released at the last. */
    public static boolean paintStroke(long o, final int... xy) {
        return request(o, s -> {
            s.desktopPaint.onPressed(xy[0], xy[1]);
            for (int i = 2; i + 3 < xy.length; i += 2) {
                s.desktopPaint.onMoved(xy[i], xy[i + 1]);
            }
            s.desktopPaint.onReleased(xy[xy.length - 2], xy[xy.length - 1]);
        });
    }

    public static boolean clearDesktopPaint(long o) {
        return request(o, s -> s.desktopPaint.onCleared());
    }

    public static boolean stopDesktopPaint(long o) {
        return request(o, s -> s.desktopPaint.onStopped());
    }

    public static boolean startDesktopSharing(long o) {
        return request(o, s -> {
            FrameBufferInfo info = new FrameBufferInfo();
            if (s.sharing || s.frameBuffer.connect() != 0 || s.frameBuffer.start(0, info) != 0) {
                return;
            }
            s.sharing = true;
            s.desktopSharing.onStarted();
        });
    }

    public static boolean stopDesktopSharing(long o) {
        return request(o, s -> {
            if (!s.sharing) {
                return;
            }
            s.sharing = false;
            s.frameBuffer.stop();
            s.frameBuffer.shutdown();
            s.desktopSharing.onStopped();
        });
    }

    public static boolean requestEscalation(long o, final String request) {
        return request(o, s -> {
            s.escalation.onStartRequested(new EscalationRequest(request));
        });
    }

    public static boolean abortEscalation(long o) {
        return request(o, s -> s.escalation.onAbortRequested());
    }

    public static boolean shareClipboard(long o, final String text) {
        return request(o, s -> s.clipboardSharing.onReceived(text));
    }

    public static boolean requestVaccine(long o) {
        return request(o, s -> s.vaccine.onRequested());
    }

    public static boolean interruptVaccine(long o) {
        return request(o, s -> s.vaccine.onInterrupted());
    }

    public static boolean writeSupportLog(long o, final String line) {
        return request(o, s -> s.supportLog.onWritten(line));
    }

    /** Asks for files from the device; they come back as "sendBlockFileTransfer" records. */
    public static boolean fetchFiles(long o, final String[] fileNames) {
        return request(o, s -> s.fileTransfer.onReceiveRequest(fileNames));
    }

    /** Pushes files with the given contents into a directory of the device. */
    public static boolean pushFiles(long o, final String dir, final String[] fileNames, final byte[][] contents) {
        return request(o, s -> {
            s.pushFiles = contents;
            s.pushFile = 0;
            s.pushOffset = 0;
            s.fileTransfer.onSendRequestWithDest(dir, fileNames);
        });
    }

    public static boolean requestFileList(long o, final String dir) {
        return request(o, s -> s.fileListTransfer.onFileListTransferEvent(dir));
    }

    public static boolean cancelFileList(long o) {
        return request(o, s -> s.fileListTransfer.onCanceled());
    }

    /** Asks for the items of a category; they come back as a "systemInformation" record. */
    public static boolean requestSystemInformation(long o, final byte id) {
        return request(o, s -> {
            if (s.sysInfoProvider != null) {
                record(s, "systemInformation", id, s.sysInfoProvider.collect(id));
            }
        });
    }

    /** The operator performs op, one of Rtc.Operation, on the session's RTC. */
    public static boolean rtc(long o, final int op) {
        return request(o, s -> {
            if (s.rtc != null) peerRtc(s.rtc, op);
        });
    }

    // ---- the native RTC engine (oda_svc.c) ----

    private static native Rtc createRtc(Rtc.ICallback callback);
    private static native int peerRtc(Rtc rtc, int op);
    private static native void destroyRtc(Rtc rtc);

    // ---- inside ----

    private static Session get(long o) {
        synchronized (sLock) {
            return sSessions.get(o);
        }
    }

    /** Records a call to object o; false when there is no such object. */
    private static boolean record(long o, String name, Object... args) {
        Session s = get(o);
        if (s != null) {
            record(s, name, args);
        }
        return s != null;
    }

    private static void record(Session s, String name, Object... args) {
        synchronized (sLock) {
            s.sent.add(new Sent(name, args));
        }
    }

    /** Queues r for the next round of a live object. */
    private static boolean request(long o, Request r) {
        synchronized (sLock) {
            Session s = sSessions.get(o);
            if (s == null || s.destructed || s.closing || s.lost) {
                return false;
            }
            s.requests.add(r);
            return true;
        }
    }

    private static void pushNext(Session s) {
        if (s.pushFiles == null) {
            return;
        }
        if (s.pushFile >= s.pushFiles.length) {
            s.pushFiles = null;
            s.fileTransfer.onEnded();
            return;
        }
        byte[] file = s.pushFiles[s.pushFile];
        if (s.pushOffset < file.length) {
            int end = Math.min(s.pushOffset + PUSH_BLOCK_SIZE, file.length);
            byte[] block = Arrays.copyOfRange(file, s.pushOffset, end);
            s.pushOffset = end;
            s.fileTransfer.onFileReceived(block.length, block);
        } else {
            s.pushFile++;
            s.pushOffset = 0;
            s.fileTransfer.onFilePushed();
        }
    }

    /** Reads the screen; a changed screen size (7) starts the frame buffer again. */
    private static void readFrame(Session s) {
        int e = s.frameBuffer.update();
        if (e == 7) {
            s.frameBuffer.stop();
            s.frameBuffer.start(0, new FrameBufferInfo());
            return;
        }
        if (e == 0 && s.frameBuffer instanceof IFrameBufferFromBitmap) {
            IFrameBufferFromBitmap fb = (IFrameBufferFromBitmap) s.frameBuffer;
            Bitmap bitmap = fb.isDirty() ? fb.getBitmap() : null;
            if (bitmap != null) {
                Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                synchronized (sLock) {
                    s.frame = copy;
                }
            }
        }
    }
}
