/*
 * Collects settings for a floating overlay window and turns them into a
 * WindowManager.LayoutParams. The setters change this instance and return it, so calls can be
 * chained before toLayoutParams. toLayoutParams copies gravity, position, size and alpha straight
 * across. It derives the window type from the OS version and the touch fields, and the window
 * flags from the touch and no-limit fields. The copy constructor gives an independent instance
 * with the same nine fields.
 */
package jp.co.telvezo.android.view.floating;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

import jp.co.telvezo.android.OsVersion;

/**
 * フローティングViewの {@link WindowManager.LayoutParams} を組み立てる
 */
public class FloatingViewParams {
    /**
     * Defaults to the top-right corner, so the x and y offsets are measured from that corner
     * unless setGravity changes it.
     */
    private int mGravity = Gravity.TOP | Gravity.RIGHT;
    /**
     * Not touchable by default, so the window gets FLAG_NOT_TOUCHABLE and touches pass through it.
     */
    private boolean mTouchable = false;
    /**
     * Read only by getLayoutType, and only when the view is touchable on a release below Oreo.
     */
    private boolean mThroughTouchEnabled = true;
    private boolean mNoLimitAllowed = false;
    private int mX = 0;
    private int mY = 0;
    /**
     * WRAP_CONTENT in both dimensions until setSize is called.
     */
    private int mWidth = WindowManager.LayoutParams.WRAP_CONTENT;
    private int mHeight = WindowManager.LayoutParams.WRAP_CONTENT;
    private float mAlpha = 1.0f;

    public FloatingViewParams() {
    }

    /**
     * Copies every field, so later setter calls on either instance do not affect the other. A null
     * source throws NullPointerException.
     */
    public FloatingViewParams(FloatingViewParams src) {
        if (src == null) {
            throw new NullPointerException("src must be not null.");
        }
        mGravity = src.mGravity;
        mTouchable = src.mTouchable;
        mThroughTouchEnabled = src.mThroughTouchEnabled;
        mNoLimitAllowed = src.mNoLimitAllowed;
        mX = src.mX;
        mY = src.mY;
        mWidth = src.mWidth;
        mHeight = src.mHeight;
        mAlpha = src.mAlpha;
    }

    /**
     * 配置を設定する (水平・垂直のどちらかの指定が必要)
     */
    public FloatingViewParams setGravity(int gravity) {
        // Accepts a value with horizontal bits, vertical bits or both. Gravity.CENTER passes
        // because it has both; Gravity.NO_GRAVITY (0) has neither and is rejected.
        boolean hasH = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != 0;
        boolean hasV = (gravity & Gravity.VERTICAL_GRAVITY_MASK) != 0;
        if (!hasH && !hasV) {
            throw new IllegalArgumentException("gravity is invalid.");
        }

        mGravity = gravity;
        return this;
    }

    /**
     * タッチ可否を設定する (タッチ透過は有効)
     * @param touchable
     *  タッチ可否　
     * @return
     *  自身の参照　
     */
    public FloatingViewParams setTouchable(boolean touchable) {
        // Same as setTouchable(touchable, true), so touch-through stays on.
        return setTouchable(touchable, true);
    }

    /**
     * Viewのタッチ可否を設定する
     * @param touchable
     *  タッチ可否
     * @param touchThroughEnabled
     *  タッチ透過の有無
     * @return
     *  自身の参照
     */
    public FloatingViewParams setTouchable(boolean touchable, boolean touchThroughEnabled) {
        mTouchable = touchable;
        mThroughTouchEnabled = touchThroughEnabled;
        return this;
    }

    /**
     * 制限なし
     * @param allowed
     * @return
     *  自身の参照
     */
    public FloatingViewParams setNoLimitAllowed(boolean allowed) {
        mNoLimitAllowed = allowed;
        return this;
    }

    /**
     * {@link #setGravity(int)} を基準とした位置を設定する
     * @param x
     *  Horizontal Position
     * @param y
     *  Vertical Position
     * @return
     *  自身の参照
     */
    public FloatingViewParams setPosition(int x, int y) {
        // The offsets follow WindowManager rules for the gravity: with the default TOP|RIGHT, x
        // counts leftward from the right edge and y downward from the top.
        mX = x;
        mY = y;
        return this;
    }

    /**
     * サイズを設定する
     * @param width
     *  Viewの幅
     * @param height
     *  Viewの高さ
     * @return
     *  自身の参照
     */
    public FloatingViewParams setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        return this;
    }

    /**
     * 透明度を設定する
     * @param alpha
     *  0.0 - 1.0
     * @return
     *  自身の参照
     */
    public FloatingViewParams setAlpha(float alpha) {
        // Both bounds are inclusive, so 0.0f and 1.0f are accepted.
        if (alpha < 0.0f || alpha > 1.0f) {
            throw new IllegalArgumentException("alpha is invalid.");
        }
        mAlpha = alpha;
        return this;
    }

    /**
     * WindowManager.LayoutParams に変換する
     * @return
     *  WindowManager.LayoutParams インスタンス参照
     */
    public WindowManager.LayoutParams toLayoutParams() {
        // WRAP_CONTENT is only a placeholder for the constructor; the real width and height are
        // set just below. Type and flags are computed from the fields as they are at this call,
        // and each call returns a new LayoutParams.
        WindowManager.LayoutParams wmLp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getLayoutType(),
                getLayoutFlags(),
                PixelFormat.TRANSLUCENT);

        wmLp.gravity = mGravity;
        wmLp.x = mX;
        wmLp.y = mY;
        wmLp.width = mWidth;
        wmLp.height = mHeight;
        wmLp.alpha = mAlpha;

        return wmLp;
    }

    /**
     * 
     * @param o
     *  {@link FloatingViewParams} インスタンス
     * @return
     * true: {@link FloatingViewParams} インスタンスが一致する
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null && o instanceof FloatingViewParams) {
            FloatingViewParams lp = (FloatingViewParams) o;
            // Compares gravity, the touchable flag, the no-limit flag, x, y and alpha; no other
            // fields are compared.
            result = (this.mGravity == lp.mGravity &&
                      this.mTouchable == lp.mTouchable &&
                      this.mNoLimitAllowed == lp.mNoLimitAllowed &&
                      this.mX == lp.mX &&
                      this.mY == lp.mY &&
                      this.mAlpha == lp.mAlpha);
        }
        return result;
    }

    /**
     * {@link WindowManager.LayoutParams} のtypeを取得する
     * @return
     *  OSバージョンとタッチ設定によって異なる
     */
    protected int getLayoutType() {
        // WindowManager.LayoutParams TYPE_APPLICATION_OVERLAYが 8.0 Oreo(API Level 26)から追加
        int wmlpType;
        // From Oreo on, the type is always TYPE_APPLICATION_OVERLAY, whatever the touch settings
        // are.
        if(OsVersion.isOreoOrNewer()){
            wmlpType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else{
            if (mTouchable) {
                // Touchable with touch-through gives SYSTEM_ALERT on ICS and later and
                // SYSTEM_OVERLAY below ICS. Touchable without touch-through always gives
                // SYSTEM_ALERT.
                if (mThroughTouchEnabled) { // ICS未満ではタッチ透過はできない
                    wmlpType = OsVersion.isIcsOrNewer()
                            ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                            : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
                } else { // クリッカブルのときはシステムレベルのレイヤーに
                    wmlpType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
            } else {
                // A view that is not touchable uses SYSTEM_OVERLAY on releases below Oreo.
                wmlpType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            }
        }

        return wmlpType;
    }

    /**
     * {@link WindowManager.LayoutParams} のflagsを取得する
     * @return
     *  タッチ設定とOSバージョンによって異なる
     */
    protected int getLayoutFlags() {
        int wmlpFlags = 0;

        // Adds FLAG_LAYOUT_IN_SCREEN and FLAG_LAYOUT_NO_LIMITS, which let the window be placed
        // partly off screen.
        if (mNoLimitAllowed) {
            wmlpFlags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                       | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }

        // Touch-through does not change the flags; only the touchable flag and the OS version do.
        // On ICS and later, a touchable window gets NOT_TOUCH_MODAL and NOT_FOCUSABLE, so outside
        // touches reach the windows behind it and it does not take key focus.
        if (mTouchable) {
            // ICS未満で独自View幅でクリッカブルとした場合、
            // FLAG_WATCH_OUTSIDE_TOUCHを設定することで、外側タッチのイベントを
            // 受け取れるようにする
            if (OsVersion.isIcsOrNewer()) {
                wmlpFlags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                wmlpFlags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            } else {
                wmlpFlags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            }
        } else {
            // Not touchable: NOT_FOCUSABLE plus NOT_TOUCHABLE, so every touch goes to the windows
            // beneath.
            wmlpFlags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                       | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }

        return wmlpFlags;
    }
}
