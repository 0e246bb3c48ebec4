/*
 * Forwards file list transfer events from the peer layer to ICallback and logs each one. It keeps
 * no state beyond the service and callback it is given, and callbacks fire in the order the events
 * arrive.
 */
package jp.co.telvezo.oru.peer;

import android.app.Service;
import android.util.Log;

public class FileListTransfer {
	private final String TAG = "FileListTransfer";
	
	public interface ICallback {
		void onFileListTransferRequested(String bomdirnames, boolean showHiddenFiles, boolean recursive);
		void onFileListTransferBusied();
		void onFileListTransferCanceled();
		void onFileListTransferContinued();
		void onFileListTransferEnded();
		void onFileListTransferErrored();
	}
	
	private final Service mService;
	private final ICallback mCallback;

	/**
	 * Both arguments are required; a null one throws IllegalArgumentException.
	 */
	public FileListTransfer(Service service, ICallback callback) {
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
		Log.d(TAG , "onInitialized");
	}
	
	void onFileListTransferEvent(String bomdirnames) {
		Log.d(TAG, String.format("onFileListTransferEvent (filelist request)"));
		
		// Hidden files and recursion are always off here; bomdirnames is passed on untouched.
		mCallback.onFileListTransferRequested(bomdirnames, false, false);
	}

	void onContinued() {
		Log.d(TAG, "onContinued");
		mCallback.onFileListTransferContinued();
	}

	void onCanceled() {
		Log.d(TAG, "onCanceled");
		mCallback.onFileListTransferCanceled();
	}
	
	void onErrored() {
		Log.d(TAG, "onErrored");
		mCallback.onFileListTransferErrored();
	}

	void onBusied() {
		Log.d(TAG, "onBusied");
		mCallback.onFileListTransferBusied();
	}
	
	void onEnded() {
		Log.d(TAG, "onEnded");
		mCallback.onFileListTransferEnded();
	}

	void onClosed() {
		Log.d(TAG, "onClosed");
	}
}
