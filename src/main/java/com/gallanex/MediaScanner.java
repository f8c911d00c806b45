/*
 * Hands one file path and its MIME type to MediaScannerConnection.scanFile, using the Context
 * given at construction, and registers no completion callback.
 */
package com.gallanex;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * 多媒体扫描类：把保存的录音文件交给系统的多媒体扫描器
 */
public class MediaScanner {

	private Context context;

	public MediaScanner( Context context ){
		this.context = context;
	}

	//扫描文件，让它出现在媒体库中
	public void scanFile( String path, String mimeType ){
		MediaScannerConnection.scanFile( context, new String[]{ path }, new String[]{ mimeType }, null );
	}
}
