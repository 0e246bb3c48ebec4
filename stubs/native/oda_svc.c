/*
 * Stand-in for the native library liboda_svc: the natives of Rtc (a plain RTC engine that keeps
 * per-object call state, configuration and track flags and reports state changes to the Rtc.ICallback
 * it was created with; no audio, no network: the peer's side comes through peerRtc), of
 * NativeRemoteTask (createRtc, peerRtc, destroyRtc) and of BitmapUtils (pixel copying and rotation).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define TLV_OK 0
#define TLV_ERR_STATE 1
#define TRACKS 4

/* Rtc.Operation */
enum { CONFIGURE, OPEN, ACCEPT, OFFER, ANSWER, HANG_UP };

/* Rtc.Status, by number */
static const char *STATUS_NAMES[] = {
    "INIT", "IDLE", "OPEN_REQUEST_SENDING", "OPEN_REQUEST_SENT", "OPEN_RESPONSE_PENDING",
    "OPEN_RESPONSE_SENDING", "OPEN_RESPONSE_SENT", "OPEN_DENIED", "OPEN_FAILED_NOT_SUPPORTED",
    "OPEN_FAILED_UNEXPECTED", "OPEN_ACCEPTED", "OPENED", "OFFER_PENDING", "OFFER_QUEUED",
    "OFFER_SENDING", "OFFER_SENT", "ANSWER_READY", "ANSWER_PENDING", "ANSWER_QUEUED",
    "ANSWER_SENDING", "ANSWER_SENT", "OFFER_ICE_PENDING", "OFFER_ICE_SENDING", "OFFER_ICE_SENT",
    "OFFER_ICE_CONNECTING", "ANSWER_ICE_PENDING", "ANSWER_ICE_SENDING", "ANSWER_ICE_SENT",
    "ANSWER_ICE_CONNECTING", "RETIRED", "CONNECTED", "DISCONNECTED", "HANG_UP_BY_SELF",
    "HANG_UP_BY_PEER", "ERROR"
};
enum {
    INIT = 0, IDLE = 1, OPEN_REQUEST_SENT = 3, OPEN_RESPONSE_PENDING = 4, OPEN_RESPONSE_SENT = 6,
    OPEN_DENIED = 7, OPEN_FAILED_UNEXPECTED = 9, OPENED = 11, OFFER_SENT = 15, ANSWER_READY = 16,
    ANSWER_SENT = 20, RETIRED = 29, CONNECTED = 30, DISCONNECTED = 31, HANG_UP_BY_SELF = 32,
    HANG_UP_BY_PEER = 33, ERROR = 34
};

typedef struct {
    int status;
    int preferIsac16k, autoOffer, autoAccept, autoAnswer;
    char *userAgent, *proxyHost, *proxyUser, *proxyPassword;
    int proxyPort;
    jboolean local[TRACKS][TRACKS], remote[TRACKS][TRACKS];
    jobject callback; /* global ref to the Rtc.ICallback, or NULL */
} RtcState;

static RtcState *state(jlong objectId) { return (RtcState *)(intptr_t)objectId; }

/* No call in progress: a new one may be configured and opened. */
static int isIdle(int s)
{
    return s <= IDLE || (s >= OPEN_DENIED && s <= OPEN_FAILED_UNEXPECTED) || s >= DISCONNECTED;
}

static int allowed(int s, int op)
{
    if (s == RETIRED) return 0;
    switch (op) {
    case CONFIGURE: case OPEN: return isIdle(s);
    case ACCEPT: return s == OPEN_RESPONSE_PENDING;
    case OFFER: return s == OPENED;
    case ANSWER: return s == ANSWER_READY;
    case HANG_UP: return !isIdle(s);
    default: return op > HANG_UP && op <= 9; /* the track accessors work in any state */
    }
}

/* Moves r to next and tells its callback. */
static void moveTo(JNIEnv *env, RtcState *r, int next)
{
    int prev = r->status;
    r->status = next;
    if (r->callback != NULL && prev != next) {
        jclass c = (*env)->GetObjectClass(env, r->callback);
        jmethodID m = (*env)->GetMethodID(env, c, "onStateChanged", "(II)V");
        (*env)->CallVoidMethod(env, r->callback, m, prev, next);
    }
}

static int doOffer(JNIEnv *env, RtcState *r)
{
    if (!allowed(r->status, OFFER)) return TLV_ERR_STATE;
    moveTo(env, r, OFFER_SENT);
    return TLV_OK;
}

static void opened(JNIEnv *env, RtcState *r)
{
    moveTo(env, r, OPENED);
    if (r->autoOffer) doOffer(env, r);
}

static int doAccept(JNIEnv *env, RtcState *r, int accepts)
{
    if (!allowed(r->status, ACCEPT)) return TLV_ERR_STATE;
    if (!accepts) {
        moveTo(env, r, OPEN_DENIED);
        return TLV_OK;
    }
    moveTo(env, r, OPEN_RESPONSE_SENT);
    opened(env, r);
    return TLV_OK;
}

static int doAnswer(JNIEnv *env, RtcState *r)
{
    if (!allowed(r->status, ANSWER)) return TLV_ERR_STATE;
    moveTo(env, r, ANSWER_SENT);
    moveTo(env, r, CONNECTED);
    return TLV_OK;
}

static jlong objectIdOf(JNIEnv *env, jobject rtc)
{
    jclass c = (*env)->GetObjectClass(env, rtc);
    return (*env)->GetLongField(env, rtc, (*env)->GetFieldID(env, c, "mObjectId", "J"));
}

static char *copyString(JNIEnv *env, jstring s)
{
    if (s == NULL) return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = malloc(strlen(utf) + 1);
    strcpy(copy, utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

static void freeProxy(RtcState *r)
{
    free(r->userAgent); free(r->proxyHost); free(r->proxyUser); free(r->proxyPassword);
}

/* ---- NativeRemoteTask: the engine's side of Rtc ---- */

JNIEXPORT jobject JNICALL Java_jp_co_telvezo_oru_peer_NativeRemoteTask_createRtc(JNIEnv *env, jclass cls,
        jobject callback)
{
    RtcState *r = calloc(1, sizeof(RtcState));
    for (int i = 0; i < TRACKS; i++)
        for (int j = 0; j < TRACKS; j++)
            r->local[i][j] = r->remote[i][j] = JNI_TRUE;
    jclass rtcClass = (*env)->FindClass(env, "jp/co/telvezo/orcp1/common/Rtc");
    jobject rtc = (*env)->NewObject(env, rtcClass, (*env)->GetMethodID(env, rtcClass, "<init>", "(J)V"),
            (jlong)(intptr_t)r);
    if (rtc == NULL) {
        free(r);
        return NULL;
    }
    if (callback != NULL) {
        r->callback = (*env)->NewGlobalRef(env, callback);
        jclass c = (*env)->GetObjectClass(env, callback);
        (*env)->CallVoidMethod(env, callback,
                (*env)->GetMethodID(env, c, "onCreate", "(Ljp/co/telvezo/orcp1/common/Rtc;)V"), rtc);
    }
    return rtc;
}

/* The peer (operator) performs op, one of Rtc.Operation; returns TLV_OK or TLV_ERR_STATE. */
JNIEXPORT jint JNICALL Java_jp_co_telvezo_oru_peer_NativeRemoteTask_peerRtc(JNIEnv *env, jclass cls,
        jobject rtc, jint op)
{
    RtcState *r = state(objectIdOf(env, rtc));
    int s = r->status;
    if (s == RETIRED) return TLV_ERR_STATE;
    switch (op) {
    case OPEN:
        if (!isIdle(s)) return TLV_ERR_STATE;
        moveTo(env, r, OPEN_RESPONSE_PENDING);
        if (r->autoAccept) doAccept(env, r, 1);
        return TLV_OK;
    case ACCEPT:
        if (s != OPEN_REQUEST_SENT) return TLV_ERR_STATE;
        opened(env, r);
        return TLV_OK;
    case OFFER:
        if (s != OPENED) return TLV_ERR_STATE;
        moveTo(env, r, ANSWER_READY);
        if (r->autoAnswer) doAnswer(env, r);
        return TLV_OK;
    case ANSWER:
        if (s != OFFER_SENT) return TLV_ERR_STATE;
        moveTo(env, r, CONNECTED);
        return TLV_OK;
    case HANG_UP:
        if (isIdle(s)) return TLV_ERR_STATE;
        moveTo(env, r, HANG_UP_BY_PEER);
        return TLV_OK;
    }
    return TLV_ERR_STATE;
}

/*
 * Retires the object: the callback hears RETIRED and onDestroy and is dropped. The small state stays,
 * so a wrapper the app still holds is refused every operation instead of reaching freed memory.
 */
JNIEXPORT void JNICALL Java_jp_co_telvezo_oru_peer_NativeRemoteTask_destroyRtc(JNIEnv *env, jclass cls,
        jobject rtc)
{
    RtcState *r = state(objectIdOf(env, rtc));
    if (r->status == RETIRED) return;
    moveTo(env, r, RETIRED);
    if (r->callback != NULL) {
        jclass c = (*env)->GetObjectClass(env, r->callback);
        (*env)->CallVoidMethod(env, r->callback, (*env)->GetMethodID(env, c, "onDestroy", "()V"));
        (*env)->DeleteGlobalRef(env, r->callback);
        r->callback = NULL;
    }
    freeProxy(r);
    r->userAgent = r->proxyHost = r->proxyUser = r->proxyPassword = NULL;
}

/* ---- Rtc ---- */

/* No audio device here, so there is nothing global to set up or release. */
JNIEXPORT jint JNICALL Java_jp_co_telvezo_orcp1_common_Rtc_initAndroidGlobals(JNIEnv *env, jclass cls,
        jobject context)
{
    return TLV_OK;
}

JNIEXPORT void JNICALL Java_jp_co_telvezo_orcp1_common_Rtc_finAndroidGlobals(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jint JNICALL Java_jp_co_telvezo_orcp1_common_Rtc_canOperate(JNIEnv *env, jclass cls,
        jlong objectId, jint op)
{
    return allowed(state(objectId)->status, op) ? TLV_OK : TLV_ERR_STATE;
}

static jint configure(jlong objectId, int *flag, jboolean enable)
{
    RtcState *r = state(objectId);
    if (!allowed(r->status, CONFIGURE)) return TLV_ERR_STATE;
    *flag = enable;
    return TLV_OK;
}

JNIEXPORT jint JNICALL Java_jp_co_telvezo_orcp1_common_Rtc_configurePreferIsac16k(JNIEnv *env, jobject self,
        jlong objectId, jboolean enable)
{
    return configure(objectId, &state(objectId)->preferIsac16k, enable);
}

JNIEXPORT jint JNICALL Java_jp_co_telvezo_orcp1_common_Rtc_configureAutoOfferEnabled(JNIEnv *env, jobject self,
        jlong objectId, jboolean enable)
{
    return configure(objectId, &state(objectId)->autoOffer, enable);
}

JNIEXPORT jint JNICALL Java_jp_co_telvezo_orcp1_common_Rtc_configureAutoAcceptEnabled(JNIEnv *env, jobject self,
        jlong objectId, jboolean enable)
{
    return configure(objectId, &state(objectId)->autoAccept, enable);
}

JNIEXPORT jint JNICALL Java_jp_co_telvezo_orcp1_common_Rtc_configureAutoAnswerEnabled(JNIEnv *env, jobject self,
        jlong objectId, jboolean enable)
{
    return configure(objectId, &state(objectId)->autoAnswer, enable);
}

JNIEXPORT jint JNICALL Java_jp_co_telvezo_orcp1_common_Rtc_setProxy(JNIEnv *env, jobject self, jlong objectId,
        jstring userAgent, jstring hostname, jint portNumber, jstring username, jstring password)
{
    RtcState *r = state(objectId);
    if (!allowed(r->status, CONFIGURE)) return TLV_ERR_STATE;
    freeProxy(r);
    r->userAgent = copyString(env, userAgent);
    r->proxyHost = copyString(env, hostname);
    r->proxyUser = copyString(env, username);
    r->proxyPassword = copyString(env, password);
    r->proxyPort = portNumber;
    return TLV_OK;
}

/* Sends the open request to the server; the peer's accept (peerRtc ACCEPT) opens the call. */
JNIEXPORT jint JNICALL Java_jp_co_telvezo_orcp1_common_Rtc_open(JNIEnv *env, jobject self, jlong objectId,
        jstring serverUrl)
{
    RtcState *r = state(objectId);
    if (!allowed(r->status, OPEN)) return TLV_ERR_STATE;
    moveTo(env, r, OPEN_REQUEST_SENT);
    return TLV_OK;
}

JNIEXPORT jint JNICALL Java_jp_co_telvezo_orcp1_common_Rtc_accept(JNIEnv *env, jobject self, jlong objectId,
        jboolean acceptsOpen)
{
    return doAccept(env, state(objectId), acceptsOpen);
}

JNIEXPORT jint JNICALL Java_jp_co_telvezo_orcp1_common_Rtc_offer(JNIEnv *env, jobject self, jlong objectId)
{
    return doOffer(env, state(objectId));
}

JNIEXPORT jint JNICALL Java_jp_co_telvezo_orcp1_common_Rtc_answer(JNIEnv *env, jobject self, jlong objectId)
{
    return doAnswer(env, state(objectId));
}

JNIEXPORT jint JNICALL Java_jp_co_telvezo_orcp1_common_Rtc_hangUp(JNIEnv *env, jobject self, jlong objectId)
{
    RtcState *r = state(objectId);
    if (!allowed(r->status, HANG_UP)) return TLV_ERR_STATE;
    moveTo(env, r, HANG_UP_BY_SELF);
    return TLV_OK;
}

/* A track flag; NULL when the indexes name no track. */
static jboolean *track(jlong objectId, int remote, jint stream, jint trackIndex)
{
    if (stream < 0 || stream >= TRACKS || trackIndex < 0 || trackIndex >= TRACKS) return NULL;
    RtcState *r = state(objectId);
    return remote ? &r->remote[stream][trackIndex] : &r->local[stream][trackIndex];
}

static jboolean getTrack(jlong objectId, int remote, jint stream, jint trackIndex)
{
    jboolean *t = track(objectId, remote, stream, trackIndex);
    return t != NULL && *t;
}

static jboolean setTrack(jlong objectId, int remote, jint stream, jint trackIndex, jboolean enabled)
{
    jboolean *t = track(objectId, remote, stream, trackIndex);
    if (t == NULL) return JNI_FALSE;
    *t = enabled ? JNI_TRUE : JNI_FALSE;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_jp_co_telvezo_orcp1_common_Rtc_getLocalAudioTrackEnabled(JNIEnv *env,
        jobject self, jlong objectId, jint stream, jint trackIndex)
{
    return getTrack(objectId, 0, stream, trackIndex);
}

JNIEXPORT jboolean JNICALL Java_jp_co_telvezo_orcp1_common_Rtc_setLocalAudioTrackEnabled(JNIEnv *env,
        jobject self, jlong objectId, jint stream, jint trackIndex, jboolean enabled)
{
    return setTrack(objectId, 0, stream, trackIndex, enabled);
}

JNIEXPORT jboolean JNICALL Java_jp_co_telvezo_orcp1_common_Rtc_getRemoteAudioTrackEnabled(JNIEnv *env,
        jobject self, jlong objectId, jint stream, jint trackIndex)
{
    return getTrack(objectId, 1, stream, trackIndex);
}

JNIEXPORT jboolean JNICALL Java_jp_co_telvezo_orcp1_common_Rtc_setRemoteAudioTrackEnabled(JNIEnv *env,
        jobject self, jlong objectId, jint stream, jint trackIndex, jboolean enabled)
{
    return setTrack(objectId, 1, stream, trackIndex, enabled);
}

JNIEXPORT jboolean JNICALL Java_jp_co_telvezo_orcp1_common_Rtc_getLocalPrimaryAudioTrackEnabled(JNIEnv *env,
        jobject self, jlong objectId)
{
    return getTrack(objectId, 0, 0, 0);
}

JNIEXPORT jboolean JNICALL Java_jp_co_telvezo_orcp1_common_Rtc_setLocalPrimaryAudioTrackEnabled(JNIEnv *env,
        jobject self, jlong objectId, jboolean enabled)
{
    return setTrack(objectId, 0, 0, 0, enabled);
}

JNIEXPORT jboolean JNICALL Java_jp_co_telvezo_orcp1_common_Rtc_getRemotePrimaryAudioTrackEnabled(JNIEnv *env,
        jobject self, jlong objectId)
{
    return getTrack(objectId, 1, 0, 0);
}

JNIEXPORT jboolean JNICALL Java_jp_co_telvezo_orcp1_common_Rtc_setRemotePrimaryAudioTrackEnabled(JNIEnv *env,
        jobject self, jlong objectId, jboolean enabled)
{
    return setTrack(objectId, 1, 0, 0, enabled);
}

JNIEXPORT jstring JNICALL Java_jp_co_telvezo_orcp1_common_Rtc_statusString(JNIEnv *env, jclass cls, jint status)
{
    int n = sizeof(STATUS_NAMES) / sizeof(STATUS_NAMES[0]);
    return (*env)->NewStringUTF(env, status >= 0 && status < n ? STATUS_NAMES[status] : "UNKNOWN");
}

/* ---- BitmapUtils ---- */

/*
 * Copies width x height RGBA_8888 pixels (rows of stride bytes, R first) from the direct buffer
 * into the bitmap, turned clockwise by deg (0, 90, 180 or 270). The bitmap must have the turned size.
 */
static jboolean rotateToBitmap(JNIEnv *env, jobject bitmap, jobject buffer, int width, int height,
        int stride, int deg)
{
    const unsigned char *src = (*env)->GetDirectBufferAddress(env, buffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    int turned = deg == 90 || deg == 270;
    int dw = turned ? height : width, dh = turned ? width : height;
    jclass c = (*env)->GetObjectClass(env, bitmap);
    if (src == NULL || width <= 0 || height <= 0 || stride < width * 4 || (deg % 90) != 0
            || capacity < (jlong)stride * (height - 1) + width * 4
            || (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, c, "getWidth", "()I")) != dw
            || (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, c, "getHeight", "()I")) != dh) {
        return JNI_FALSE;
    }
    jint *argb = malloc(sizeof(jint) * dw * dh);
    for (int y = 0; y < height; y++) {
        const unsigned char *p = src + (size_t)y * stride;
        for (int x = 0; x < width; x++, p += 4) {
            int tx, ty;
            switch (deg) {
            case 90: tx = height - 1 - y; ty = x; break;
            case 180: tx = width - 1 - x; ty = height - 1 - y; break;
            case 270: tx = y; ty = width - 1 - x; break;
            default: tx = x; ty = y; break;
            }
            argb[ty * dw + tx] = (jint)((unsigned)p[3] << 24 | (unsigned)p[0] << 16 | (unsigned)p[1] << 8 | p[2]);
        }
    }
    jintArray pixels = (*env)->NewIntArray(env, dw * dh);
    (*env)->SetIntArrayRegion(env, pixels, 0, dw * dh, argb);
    free(argb);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, c, "setPixels", "([IIIIIII)V"),
            pixels, 0, dw, 0, 0, dw, dh);
    (*env)->DeleteLocalRef(env, pixels);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

/* Called as (bitmap, buffer, width, height, row bytes, rotation degrees): see OdaContextEnterprise. */
JNIEXPORT jboolean JNICALL Java_jp_co_telvezo_graphics_BitmapUtils_rotatePixelsToBitmap(JNIEnv *env, jclass cls,
        jobject bitmap, jobject buffer, jint width, jint height, jint stride, jint deg)
{
    return rotateToBitmap(env, bitmap, buffer, width, height, stride, ((deg % 360) + 360) % 360);
}

/* Copies length bytes of tightly packed RGBA_8888 rows, which must cover the whole bitmap. */
JNIEXPORT jboolean JNICALL Java_jp_co_telvezo_graphics_BitmapUtils_copyPixelsToBitmap(JNIEnv *env, jclass cls,
        jobject bitmap, jobject pixels, jint length)
{
    jclass c = (*env)->GetObjectClass(env, bitmap);
    int w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, c, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, c, "getHeight", "()I"));
    if ((jlong)length < (jlong)w * h * 4) return JNI_FALSE;
    return rotateToBitmap(env, bitmap, pixels, w, h, w * 4, 0);
}
