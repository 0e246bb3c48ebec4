/*
 * Relays file transfer events to ICallback one for one, each with a log line, and adds helpers for
 * the storage side of a transfer. onGetExternalPath builds a temporary file path under external
 * storage and keeps it in mTempFilePath, which removeTempFile later deletes, so the path must be
 * fetched before removal. getExternalStorageState combines the media state with the free space on
 * external and internal storage into one of the status codes declared here.
 */
package jp.co.telvezo.oru.peer;

import android.app.Service;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

/**
 * ファイル転送クラス
 */
public class FileTransfer {
	private final String TAG = "FileTransfer";
	private final String TEMP_FILE_NAME = "/filetransfer.temp";

	/**
	 * The last temporary file path built by onGetExternalPath. It starts empty and is kept when a
	 * later lookup gives an empty path.
	 */
	private String mTempFilePath = "";

	public interface ICallback {
		void onFileTransferGetReady();
		void onFileTransferErrored();
		void onFileTransferBusied();
		void onFileTransferCanceled();
		void onFileTransferContinued();
		void onFileTransferEnded();

		void onFileReceived(int buf_len, byte[] buffer);
		void onFilePushed();

		void onFileTransferClosed();
		void onFileTransferSendRequest();

		void onFileTransferSendRequestedWithDest(String dirName, String[] fileNames);
		void onFileTransferGetReadyWithDest();
		void onFileTransferReceiveRequested(String[] fileNames);
		
	}

	/**
	 * Status codes returned by getExternalStorageState. NONE means the file fits; ERROR covers any
	 * media state not listed.
	 */
	public static final int NONE = 0;
	public static final int ERROR = 1;
	public static final int NO_SPACE_INTERNAL = 2;
	public static final int NO_SPACE_EXTERNAL = 3;
	public static final int MEDIA_UNMOUNTED = 4;
	public static final int MEDIA_REMOVED = 5;
	public static final int MEDIA_SHARED = 6;
	public static final int BUSY = 7;

	private final Service mService;
	private final ICallback mCallback;

	public FileTransfer(Service service, ICallback callback) {
		if (service == null) {
			throw new IllegalArgumentException("service must be not null.");
		}
		if (callback == null) {
			throw new IllegalArgumentException("callback must be not null.");
		}
		mService = service;
		mCallback = callback;
	}

	void onInitialized() {
		Log.d(TAG, "onInitialized");
	}

	void onClosed() {
		Log.d(TAG, "onClosed");
		mCallback.onFileTransferClosed();
	}

	void onSendRequest() {
		Log.d(TAG, "onSendRequest");
		mCallback.onFileTransferSendRequest();
	}

	void onGetReady() {
		Log.d(TAG, "onGetReady");
		mCallback.onFileTransferGetReady();
	}

	void onErrored() {
		Log.d(TAG, "onErrored");
		mCallback.onFileTransferErrored();
	}

	void onBusied() {
		Log.d(TAG, "onBusied");
		mCallback.onFileTransferBusied();
	}

	void onCanceled() {
		Log.d(TAG, "onCanceled");
		mCallback.onFileTransferCanceled();
	}

	/**
	 * buf_len tells how many bytes of buffer are valid; both are passed on unchanged.
	 */
	void onFileReceived(int buf_len, byte[] buffer) {
		Log.d(TAG, "onFileReceived blockSize=" + buf_len);
		mCallback.onFileReceived(buf_len, buffer);
	}

	void onContinued() {
		Log.d(TAG, "onContinued");
		mCallback.onFileTransferContinued();
	}

	void onFilePushed() {
		Log.d(TAG, "onFilePushed");
		mCallback.onFilePushed();
	}

	void onEnded() {
		Log.d(TAG, "onEnded");
		mCallback.onFileTransferEnded();
	}

	void onReceiveRequest(String[] fileNames) {
		Log.d(TAG, "onReceiveRequest");
		mCallback.onFileTransferReceiveRequested(fileNames);
	}

	void onSendRequestWithDest(String dirname, String[] filenames ) {
		Log.d(TAG, "onSendRequestWithDest");
		mCallback.onFileTransferSendRequestedWithDest(dirname, filenames );
	}

	void onGetReadyWithDest() {
		Log.d(TAG, "onGetReadyWithDest");
		mCallback.onFileTransferGetReadyWithDest();
	}
	
	/** 外部ストレージ上の一時ファイルのパスを返す
     * 外部ストレージのパスが空であれば、前回のパス（初期値は空文字）を返す
     * @return 一時ファイルのパス
     */
	String onGetExternalPath() {
		Log.i(TAG, "onGetExternalPath()");

		// Example: a root of "/sdcard" and package "a.b" give "/sdcard/a.b/filetransfer.temp";
		// TEMP_FILE_NAME already begins with the slash.
		String externalPath = Environment.getExternalStorageDirectory().getPath();

		if (!externalPath.equals("")) {
			mTempFilePath = externalPath + "/" + mService.getPackageName() + TEMP_FILE_NAME;
		}
		return mTempFilePath;
	}

	/**
	 * 外部ストレージ内の、データを一時保存するファイルを削除する
	 */
	private void removeTempFile() {
		// The outcome of the deletion is only logged and never returned.
		File deleteFile = new File(mTempFilePath);

		if (deleteFile.exists()) {
			if (deleteFile.delete()) {
				Log.i(TAG, "It succeeded in deleting the file.");
			} else {
				Log.e(TAG, "It failed in the deletion of the file.");
			}
		} else {
			Log.i(TAG, "The file is not found.");
		}
	}
	
	/**
	 * ファイル存在チェック
	 * 
	 * @return true : ファイルが存在する、false : ファイルが存在しない
	 */
	private boolean isFileExist(String filePath) {
		return new File(filePath).exists();
	}
	

	/** 内部メモリの空きサイズを取得
	 * @return 空きサイズ
	 */
	private long getMemoryInternal() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getAbsolutePath());
		// getBlockSize returns an int, but it is widened to long before the multiply, so 100,000
		// blocks of 4096 bytes give 409,600,000 with no int overflow.
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/** 外部ストレージ（SDカード）の空きサイズを取得
	 * @return 空きサイズ
	 */
	private long getMemorySdCard() {
		// Same calculation as getMemoryInternal, made on the external storage root.
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getAbsolutePath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/** 外部ストレージ（SDカード）のステータスを返す
	 * @param fileSize ファイルサイズ
	 * @return ステータス
	 */
	private int getExternalStorageState(int fileSize) {
		// Starts as ERROR, so states such as read-only fall through to it.
		int status = ERROR;
		String stat = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(stat)) {
			long memExternal = getMemorySdCard();
			long memInternal = getMemoryInternal();			
			// The file must fit on both storages, and external space is checked first, so when
			// both are short the result is NO_SPACE_EXTERNAL. Example: a fileSize of 5,000,000
			// with 4,000,000 free externally gives NO_SPACE_EXTERNAL whatever the internal space.
			if (memExternal < fileSize) {
				status = NO_SPACE_EXTERNAL;
			}else if(memInternal < fileSize){
				status = NO_SPACE_INTERNAL;
			} else {
				status = NONE;
			}
		} else if (Environment.MEDIA_UNMOUNTED.equals(stat)) {
			status = MEDIA_UNMOUNTED;
		} else if (Environment.MEDIA_REMOVED.equals(stat)) {
			status = MEDIA_REMOVED;
		} else if (Environment.MEDIA_SHARED.equals(stat)) {
			status = MEDIA_SHARED;
		}

		return status;
	}
}
