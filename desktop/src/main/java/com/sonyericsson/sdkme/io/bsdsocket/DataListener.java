package com.sonyericsson.sdkme.io.bsdsocket;

/**
 * Receives the byte counts moved by a DataTransferThread.
 *
 */
interface DataListener {
	
	/**
	 * Called when data has been transferred.
	 * @param bytes the number of bytes transferred 
	 */
	void onBytesTransferred(int bytes);

}
