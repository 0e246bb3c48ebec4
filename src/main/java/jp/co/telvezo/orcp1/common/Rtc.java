/*
 * Wraps a native object identified by a nonzero id, turning each Java call into a native call that
 * takes that id as its first argument. Calls that return an int status are reduced to a boolean by
 * comparing with TLV_OK, while the audio-track accessors pass the native boolean through.
 * Operation holds the codes for canOperate and Status holds connection-state codes. ICallback is
 * the listener shape that RtcCallbackProxy relays. Process-wide setup and teardown go through the
 * static initAndroidGlobals and finAndroidGlobals.
 */
package jp.co.telvezo.orcp1.common;

import android.content.Context;

/**
 * ネイティブの RTC ピアコネクションのラッパー.
 *
 */
public class Rtc {
    /**
     * Success code. Every int-returning native call is compared against it, so any other value,
     * whatever it means, becomes false and the code itself is not kept.
     */
    private static final int TLV_OK = 0;

    /**
     * canOperate に渡す操作の種別を定義します.
     *
     */
    public class Operation {
        /**
         * 設定.
         */
        public static final int CONFIGURE = 0;
        public static final int OPEN = 1;
        public static final int ACCEPT = 2;
        public static final int OFFER = 3;
        public static final int ANSWER = 4;
        public static final int HANG_UP = 5;
        /**
         * ローカルトラックの状態取得.
         */
        public static final int GET_LOCAL_AUDIO_TRACK_ENABLED = 6;
        /**
         * ローカルトラックの状態変更.
         */
        public static final int SET_LOCAL_AUDIO_TRACK_ENABLED = 7;
        /**
         * リモートトラックの状態取得.
         */
        public static final int GET_REMOTE_AUDIO_TRACK_ENABLED = 8;
        /**
         * リモートトラックの状態変更.
         */
        public static final int SET_REMOTE_AUDIO_TRACK_ENABLED = 9;
    }

    /**
     * Codes run from 0 to 34 without gaps; by name they group into opening 2 to 11, offer and
     * answer 12 to 20, ICE 21 to 28 and final states 29 to 34. Like Operation, this inner class
     * only holds constants.
     */
    public class Status{
        public static final int INIT = 0;                      /**< 初期状態 */
        public static final int IDLE = 1;
        public static final int OPEN_REQUEST_SENDING = 2;      /**< リクエスト送信中 */
        public static final int OPEN_REQUEST_SENT = 3;         /**< リクエスト送信済*/
        public static final int OPEN_RESPONSE_PENDING = 4;
        public static final int OPEN_RESPONSE_SENDING = 5;     /**< レスポンス送信中*/
        public static final int OPEN_RESPONSE_SENT = 6;        /**< レスポンス送信済*/

        public static final int OPEN_DENIED = 7;               /**< 接続拒否*/
        public static final int OPEN_FAILED_NOT_SUPPORTED = 8; /**< 接続失敗=Not Support*/
        public static final int OPEN_FAILED_UNEXPECTED = 9;    /**< 接続失敗=予期しないエラー*/
        public static final int OPEN_ACCEPTED = 10;

        public static final int OPENED = 11;


        public static final int OFFER_PENDING = 12;
        public static final int OFFER_QUEUED = 13;

        public static final int OFFER_SENDING = 14;
        public static final int OFFER_SENT = 15;

        public static final int ANSWER_READY = 16;

        public static final int ANSWER_PENDING = 17;
        public static final int ANSWER_QUEUED = 18;

        public static final int ANSWER_SENDING = 19;
        public static final int ANSWER_SENT = 20;


        public static final int OFFER_ICE_PENDING = 21;
        public static final int OFFER_ICE_SENDING = 22;        /**< ICE candidate送信中(offer)*/
        public static final int OFFER_ICE_SENT = 23;           /**< ICE candidate送信済(offer)*/
        public static final int OFFER_ICE_CONNECTING = 24;     /**< ICE接続待ち(offer)*/

        public static final int ANSWER_ICE_PENDING = 25;
        public static final int ANSWER_ICE_SENDING = 26;       /**< ICE candidate送信中(answer)*/
        public static final int ANSWER_ICE_SENT = 27;          /**< ICE candidate送信済(answer)*/
        public static final int ANSWER_ICE_CONNECTING = 28;     /**< ICE接続待ち(answer)*/

        public static final int RETIRED = 29;

        public static final int CONNECTED = 30;                /**< RTC接続完了 */
        public static final int DISCONNECTED = 31;
        public static final int HANG_UP_BY_SELF = 32;
        public static final int HANG_UP_BY_PEER = 33;
        public static final int ERROR  = 34;
    }

    /**
     * onDestroy and onStateChanged carry no Rtc, so a listener that needs the handle later must
     * keep the one from onCreate, as RtcCallbackProxy does.
     */
    public interface ICallback {
        void onCreate(Rtc handle);
        void onDestroy();
        void onStateChanged(int prev, int next);
    }

    /**
     * Fixed at construction and never zero; passed as the first argument of every native call
     * except statusString and the global init and fin calls.
     */
    private final long mObjectId;

    /**
     * Private, and nothing in this class calls it; rejecting 0 ensures every wrapper holds a
     * nonzero object id.
     */
    private Rtc(long objectId) {
        if (objectId == 0) {
            throw new IllegalArgumentException("objectId is 0.");
        }

        mObjectId = objectId;
    }

    /**
     * Pass an Operation code; the result is true only when the native check returns TLV_OK. The
     * native function is static but still receives this object's id.
     */
    public boolean canOperate(int op) {
        return canOperate(mObjectId, op) == TLV_OK;
    }

    /**
     * Each configure call forwards one flag, and false means the native side returned a non-OK
     * code, with the code discarded.
     */
    public boolean configurePreferIsac16k(boolean enable) {
        return configurePreferIsac16k(mObjectId, enable) == TLV_OK;
    }

    public boolean configureAutoOfferEnabled(boolean enable) {
        return configureAutoOfferEnabled(mObjectId, enable) == TLV_OK;
    }

    public boolean configureAutoAcceptEnabled(boolean enable) {
        return configureAutoAcceptEnabled(mObjectId, enable) == TLV_OK;
    }

    public boolean configureAutoAnswerEnabled(boolean enable) {
        return configureAutoAnswerEnabled(mObjectId, enable) == TLV_OK;
    }

    /**
     * All five arguments reach native code unchanged; Java performs no null, empty or port-range
     * check.
     */
    public boolean setProxy(String userAgent, String hostname, int portNumber, String username, String password) {
        return setProxy(mObjectId, userAgent, hostname, portNumber, username, password) == TLV_OK;
    }

    public boolean open(String serverUrl) {
        return open(mObjectId, serverUrl) == TLV_OK;
    }

    public boolean accept(boolean acceptsOpen) {
        return accept(mObjectId, acceptsOpen) == TLV_OK;
    }

    public boolean offer() {
        return offer(mObjectId) == TLV_OK;
    }

    public boolean answer() {
        return answer(mObjectId) == TLV_OK;
    }

    public boolean hangUp() {
        return hangUp(mObjectId) == TLV_OK;
    }

    /**
     * The track accessors return the native boolean as is, without any TLV_OK comparison;
     * streamIndex and trackIndex are not range-checked here.
     */
    public boolean getLocalAudioTrackEnabled(int streamIndex, int trackIndex) {
        return getLocalAudioTrackEnabled(mObjectId, streamIndex, trackIndex);
    }

    public boolean setLocalAudioTrackEnabled(int streamIndex, int trackIndex, boolean isEnabled) {
        return setLocalAudioTrackEnabled(mObjectId, streamIndex, trackIndex, isEnabled);
    }

    public boolean getRemoteAudioTrackEnabled(int streamIndex, int trackIndex) {
        return getRemoteAudioTrackEnabled(mObjectId, streamIndex, trackIndex);
    }

    public boolean setRemoteAudioTrackEnabled(int streamIndex, int trackIndex, boolean isEnabled) {
        return setRemoteAudioTrackEnabled(mObjectId, streamIndex, trackIndex, isEnabled);
    }

    /**
     * The primary-track variants take no indices and otherwise mirror the indexed calls, returning
     * the native boolean directly.
     */
    public boolean getLocalPrimaryAudioTrackEnabled() {
        return getLocalPrimaryAudioTrackEnabled(mObjectId);
    }

    public boolean setLocalPrimaryAudioTrackEnabled(boolean isEnabled) {
        return setLocalPrimaryAudioTrackEnabled(mObjectId, isEnabled);
    }

    public boolean getRemotePrimaryAudioTrackEnabled() {
        return getRemotePrimaryAudioTrackEnabled(mObjectId);
    }

    public boolean setRemotePrimaryAudioTrackEnabled(boolean isEnabled) {
        return setRemotePrimaryAudioTrackEnabled(mObjectId, isEnabled);
    }

    /**
     * initAndroidGlobals returns the raw native int rather than a boolean, so callers must compare
     * it themselves; finAndroidGlobals reports nothing.
     */
    public static native int initAndroidGlobals(Context context);
    public static native void finAndroidGlobals();

    private static native int canOperate(long objectId, int op);

    private native int configurePreferIsac16k(long objectId, boolean enable);
    private native int configureAutoOfferEnabled(long objectId, boolean enable);
    private native int configureAutoAcceptEnabled(long objectId, boolean enable);
    private native int configureAutoAnswerEnabled(long objectId, boolean enable);

    private native int setProxy(long objectId, String userAgent, String hostname, int portNumber, String username, String password);
    private native int open(long objectId, String serverUrl);
    private native int accept(long objectId, boolean acceptsOpen);

    private native int offer(long objectId);
    private native int answer(long objectId);
    private native int hangUp(long objectId);

    private native boolean getLocalAudioTrackEnabled(long objectId, int streamIndex, int trackIndex);
    private native boolean setLocalAudioTrackEnabled(long objectId, int streamIndex, int trackIndex, boolean isEnabled);
    private native boolean getRemoteAudioTrackEnabled(long objectId, int streamIndex, int trackIndex);
    private native boolean setRemoteAudioTrackEnabled(long objectId, int streamIndex, int trackIndex, boolean isEnabled);

    private native boolean getLocalPrimaryAudioTrackEnabled(long objectId);
    private native boolean setLocalPrimaryAudioTrackEnabled(long objectId, boolean isEnabled);
    private native boolean getRemotePrimaryAudioTrackEnabled(long objectId);
    private native boolean setRemotePrimaryAudioTrackEnabled(long objectId, boolean isEnabled);

    /**
     * Native text for a status code such as the Status values; static, so it needs no Rtc
     * instance.
     */
    public static native String statusString(int status);
}
