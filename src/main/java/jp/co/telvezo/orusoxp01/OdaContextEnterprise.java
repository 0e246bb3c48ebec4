/*
 * Gives the remote-support framework a context whose sessions capture the screen through the
 * enterprise DeviceControl API and inject input through it. The DeviceControl reference is a
 * static shared by all instances and guarded by sDeviceControlLock, so each constructor call and
 * init() replace it for every instance. create() builds one EnterpriseFrameBuffer per context on
 * first use and hands that same object to every session, together with a fresh input object and a
 * no-op power manager. The frame buffer expects start() before update(), because start() records
 * the screen size and allocates the bitmap that update() draws into.
 */
package jp.co.telvezo.orusoxp01;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.sonymobile.enterprise.DeviceControl;
import com.sonymobile.enterprise.support.EnterpriseSupport;

import java.nio.ByteBuffer;

import jp.co.telvezo.android.framebuffer.DisplayUtility;
import jp.co.telvezo.android.framebuffer.FrameBufferInfo;
import jp.co.telvezo.android.framebuffer.IFrameBuffer;
import jp.co.telvezo.android.framebuffer.IFrameBufferFromBitmap;
import jp.co.telvezo.android.userinput.IUserInput;
import jp.co.telvezo.graphics.BitmapUtils;
import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.oda.IOdaSession;
import jp.co.telvezo.oda.IPowerManager;
import jp.co.telvezo.oda.NullPowerManager;
import jp.co.telvezo.oda.NullUserInput;

public class OdaContextEnterprise implements IOdaContext {

	private final static String TAG = OdaContextEnterprise.class.getSimpleName();

	private final Context mContext;
	private final Handler mHandler;
	private EnterpriseFrameBuffer mFrameBuffer;

	/**
	 * Written by the constructor and init() and read by create() and getUserInput(), always under
	 * sDeviceControlLock; the last writer wins for all instances.
	 */
	private static DeviceControl mDeviceControl;
	private final static Object sDeviceControlLock = new Object();

	/**
	 * A null DeviceControl is accepted and stored, which clears the shared reference for every
	 * other instance too.
	 */
	public OdaContextEnterprise(Context context, DeviceControl deviceControl, Handler handler) {

		if (context == null) {
			throw new IllegalArgumentException("context must be not null.");
		}
		mContext = context;
		synchronized(sDeviceControlLock){
			mDeviceControl = deviceControl;
		}
		mHandler = handler;
		mFrameBuffer = null;
	}

	@Override
	public IOdaSession create() {
		// Built once and reused by later sessions, so it keeps the DeviceControl that was current
		// at this moment even if init() or another constructor changes the static afterwards.
		if(mFrameBuffer == null){
			synchronized(sDeviceControlLock){
				mFrameBuffer = new EnterpriseFrameBuffer(mContext, mHandler, mDeviceControl);
			}
		}
		return new IOdaSession() {

			@Override
			public IFrameBuffer getFrameBuffer() {
				return mFrameBuffer;
			}

			@Override
			public IUserInput getUserInput() {
				IUserInput userInput = null;
				// Feature support is queried again on every call, and each call returns a new
				// input object.
				if (hasEnterpriseDeviceControl() == false) {
					userInput = new NullUserInput();
				} else {
					synchronized(sDeviceControlLock){
						userInput = new EntUserInput(mContext, mDeviceControl);
					}
				}
				return userInput;
			}

			// Closing a session leaves the shared frame buffer and its bitmap alive; only stop()
			// recycles the bitmap.
			@Override
			public void close() {

			}

			@Override
			public IPowerManager getPowerManager() {
				return new NullPowerManager();
			}
		};
	}

	@Override
	public boolean isAvailable() {
		return hasEnterpriseDeviceControl();
	}

	/**
	 * Frame buffer that fills a bitmap from DeviceControl screenshots; mLock guards mBitmap and
	 * mInfoOnStart, which start(), stop(), update() and getBitmap() touch.
	 */
	private class EnterpriseFrameBuffer implements IFrameBufferFromBitmap{

		private static final int STATE_IDLE = 0;
		private static final int STATE_CAPTURING = 1;
		private static final int STATE_CAPTURED = 2;

		private final Object mLock = new Object();
		private final FrameBufferInfo mInfoOnStart = new FrameBufferInfo();
		private final FrameBufferInfo mInfoTmp = new FrameBufferInfo();
		/**
		 * Direct buffer reused across update() calls to hold the scaled screenshot's raw pixels
		 * before rotation.
		 */
		private ByteBuffer mDst;
		/**
		 * Applied to width and height with an int cast, so 0.5 on 1081 pixels gives 540.
		 */
		private double mScale = 1.0;
		private Bitmap mBitmap  = null;
		private ImageReader mImageReader = null;
		private VirtualDisplay mVirtualDisplay = null;
		/**
		 * Private copy taken at construction; clearing the outer static with init() does not reach
		 * it.
		 */
		private DeviceControl mDeviceControl = null;
		private boolean mDstAllocated = false;

		private final Handler mHandler;
		private final WindowManager mWindowManager;
		private final DisplayUtility mDisplayUtility;
		private final Context mContext;

		public EnterpriseFrameBuffer(Context context, Handler handler, DeviceControl deviceControl) {
			mHandler = handler;
			mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			mDisplayUtility = new DisplayUtility();
			mContext = context;
			synchronized(sDeviceControlLock){
				mDeviceControl = deviceControl;
			}
			if(deviceControl == null){
				Log.e(TAG, "DeviceControl is null");
			}
		}

		@Override
		public int connect() {
			return 0;
		}

		@Override
		public int shutdown() {
			return 0;
		}

		@Override
		public int setScale(double scale) {
			mScale = scale;
			return 0;
		}

		@Override
		public int getMonitorInfo(int monitorIndex, FrameBufferInfo outInfo) {
			getMonitorInfo(outInfo);
			return 0;
		}

		@Override
		public int start(int monitorIndex, FrameBufferInfo outInfo) {

			getMonitorInfo(outInfo);
			// The bitmap size is fixed here; for a 1080x1920 display at scale 0.5 it is 540x960
			// ARGB_8888.
			int w = (int)(mScale * outInfo.width);
			int h = (int)(mScale * outInfo.height);
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

			synchronized (mLock) {
				// Info and bitmap are published together under the lock so update() compares
				// against the size the bitmap was made for.
				mInfoOnStart.copy(outInfo);
				mBitmap = bitmap;
			}
			return 0;
		}

		@Override
		public int stop() {
			synchronized (mLock) {
				// After this, update() only logs that mBitmap is null until start() runs again.
				if(mBitmap != null){
					mBitmap.recycle();
					mBitmap = null;
				}
			}
			return 0;
		}

		@Override
		public int update() {
			int ret = 0;

			getMonitorInfo(mInfoTmp);
			if (mInfoTmp.width != mInfoOnStart.width || mInfoTmp.height != mInfoOnStart.height) {
				// screen size differs from the one at start(); caller should retry
				ret = 7;

			} else {
				Bitmap screenshot = null;
				try {
					synchronized(sDeviceControlLock){
						if(mDeviceControl != null){
							screenshot = mDeviceControl.getScreenshot();
						}
					}
				} catch (SecurityException e) {
					Log.e(TAG, "update() SecurityException");
					return 0;
				}
				if(screenshot == null){
					Log.e(TAG, "update() getScreenshot failed.");
				} else {
					Bitmap bitmap = null;
					int width;
					int height;
					Display display = mWindowManager.getDefaultDisplay();
					int rotate = display.getRotation();
					// At a quarter turn width and height are swapped before scaling; for 1920x1080
					// at ROTATION_90 and scale 0.5 the screenshot is scaled to 540x960, then
					// rotated by 270 degrees into the 960x540 bitmap made in start().
					if(Surface.ROTATION_90 == rotate || Surface.ROTATION_270 == rotate){
						width = (int)(mScale * mInfoTmp.height);
						height = (int)(mScale * mInfoTmp.width);
					} else {
						width = (int)(mScale * mInfoTmp.width);
						height = (int)(mScale * mInfoTmp.height);
					}
					// Passing false turns off bilinear filtering when scaling.
					bitmap = Bitmap.createScaledBitmap(screenshot, width, height, false);

					// Taken from the scaled bitmap itself so the row and copy sizes match the
					// pixels actually copied.
					width = bitmap.getWidth();
					height = bitmap.getHeight();
					int bpp = mInfoTmp.bpp;
					// With the fixed bpp of 32 this leaves 32, so a 540-pixel row is 540 * 4 =
					// 2160 bytes, already even.
					bpp = (bpp+7)&~7;	// round up to a multiple of 8 bits
					int rowBytes = width * (bpp / 8);
					rowBytes = (rowBytes+1)&~1;		// align to 2 bytes

					// The direct buffer is allocated from the first frame's byte count, reused
					// afterwards, and allocated again when a larger frame no longer fits.
					if(!mDstAllocated || mDst.capacity() < bitmap.getByteCount()){
						int size = bitmap.getByteCount();
						mDst = ByteBuffer.allocateDirect(size);
						mDstAllocated = true;
					}
					// copyPixelsToBuffer writes from the buffer's current position and advances
					// it, so a reused buffer must be rewound first.
					mDst.position(0);
					bitmap.copyPixelsToBuffer(mDst);

					ByteBuffer buffer = mDst;

					synchronized (mLock) {
						if (mBitmap == null) {
							Log.d(TAG, "mBitmap is null...");
						} else if (buffer == null) {
							Log.d(TAG, "buffer is null...");
						} else {
							try {
								// Rewound again because the copy above left the position at the
								// end of the pixel data.
								buffer.position(0);
								int rotateDeg = getRotateDeg(rotate);
								BitmapUtils.rotatePixelsToBitmap(mBitmap, buffer, width, height, rowBytes, rotateDeg);
							} catch (Exception e) {
								Log.d(TAG, "update() Exception called copyPixelsToBitmap()");
								e.printStackTrace();
							}
						}
					}
				}
			}
			return ret;
		}

		@Override
		public Bitmap getBitmap() {
			FrameBufferInfo info = new FrameBufferInfo();
			getMonitorInfo(info);
			Bitmap screenshot = null;
			try{
				synchronized(sDeviceControlLock){
					if(mDeviceControl != null){
						screenshot = mDeviceControl.getScreenshot();
					}
				}
			}catch(SecurityException e){
				Log.e(TAG, "getBitmap() SecurityException");
				synchronized (mLock) {
					return mBitmap;
				}
			}

			if(screenshot == null){
				Log.e(TAG, "getBitmap() getScreenshot failed.");
				synchronized (mLock) {
					return mBitmap;
				}
			}else{
				int width = (int)(mScale * info.width);
				int height = (int)(mScale * info.height);
				synchronized(mLock){
					mBitmap = Bitmap.createScaledBitmap(screenshot, width, height, false);
					return mBitmap;
				}
			}
		}

		@Override
		public boolean isDirty() {
			// Every frame is reported as changed, so callers never skip an update.
			return true;
		}

		/**
		 * Only width and height come from the display; every other field is fixed, with bpp at 32
		 * and no scaling or rotation flagged.
		 */
		private void getMonitorInfo(FrameBufferInfo outInfo) {
			Point p = mDisplayUtility.getRealSize(mWindowManager.getDefaultDisplay());

			outInfo.width = p.x;
			outInfo.height = p.y;
			outInfo.bpp = 32;
			outInfo.pixelFormat = 14;
			outInfo.orientation = 0;
			outInfo.stride = 0;
			outInfo.size = -1;
			outInfo.fd = null;
			outInfo.bufferIsScaled = false;
			outInfo.bufferIsRotated = false;
		}

		/**
		 * Maps the display rotation constants to the degrees passed to rotatePixelsToBitmap.
		 * An unknown value logs and uses 0.
		 */
		private int getRotateDeg(int inRotate){
			int rotate;
			switch(inRotate){
			case Surface.ROTATION_0:
				rotate = 0;
				break;
			// The two quarter turns are swapped (90 gives 270, 270 gives 90), while 0 and 180 map
			// to themselves.
			case Surface.ROTATION_90:
				rotate = 270;
				break;
			case Surface.ROTATION_180:
				rotate = 180;
				break;
			case Surface.ROTATION_270:
				rotate = 90;
				break;
			default:
				Log.d(TAG, "ROTATION error");
				rotate = 0;
				break;
			}
			return rotate;
		}
	}

	private boolean hasEnterpriseDeviceControl() {
		// A new EnterpriseSupport is created per check; nothing is cached.
		EnterpriseSupport support = new EnterpriseSupport();
		return support.isFeatureSupported(EnterpriseSupport.Feature.DEVICE_CONTROL);
	}

	public static void terminate(){
	}

	public static void init(){
		// Frame buffers already created keep their own copy; only contexts built or frame buffers
		// created after this see null until the next constructor call.
		synchronized(sDeviceControlLock){
			mDeviceControl = null;
		}
	}

}
