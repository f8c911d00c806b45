/*
 * Records 8000 Hz mono 16-bit PCM from the microphone on its own thread and writes each sample to
 * fileName as a big-endian short through DataOutputStream. The caller sets fileName, starts a
 * thread on this Runnable, then calls setRecording(true), which releases the wait at the top of
 * run. setRecording(false) ends the read loop. The stream is then closed and the AudioRecord is
 * stopped and released in finally. isRecording is volatile, so the loop sees the UI thread's
 * change without holding mutex.
 */
package com.gallanex;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 录音类：以8000Hz、单声道、16位PCM录音，每个采样用writeShort写入文件，
 * 与PCMPlayer和VoiceShifter的readShort对应。
 */
public class VoiceRecorder implements Runnable {

	private final Object mutex = new Object();
	// Set on the UI thread and read on the recording thread.
	private volatile boolean isRecording;
	private File fileName;

	public void run(){
		// The thread is started before setRecording(true), so it waits for the flag first.
		synchronized( mutex ){
			while( !isRecording ){
				try{
					mutex.wait();
				}catch( InterruptedException e ){
					throw new IllegalStateException( "Wait() interrupted!", e );
				}
			}
		}
		// getMinBufferSize is given in bytes, and the same number is used as the short count of
		// tempBuffer and as the read size. The buffer therefore holds at least that many samples.
		int bufferSize = AudioRecord.getMinBufferSize( 8000, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT );
		AudioRecord recordInstance = new AudioRecord( MediaRecorder.AudioSource.MIC, 8000,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize );
		short[] tempBuffer = new short[bufferSize];
		DataOutputStream dataOutputStreamInstance;
		try{
			dataOutputStreamInstance = new DataOutputStream( new BufferedOutputStream(
					new FileOutputStream( fileName ) ) );
		}catch( FileNotFoundException e ){
			recordInstance.release();
			throw new IllegalStateException( "Cannot Open File", e );
		}
		recordInstance.startRecording();
		try{
			while( isRecording ){
				// read returns how many shorts it actually got. A zero or negative result leaves
				// the for loop empty, and the while loop simply reads again as long as isRecording
				// holds.
				int bufferRead = recordInstance.read( tempBuffer, 0, bufferSize );
				for( int i = 0; i < bufferRead; i++ )
					dataOutputStreamInstance.writeShort( tempBuffer[i] );
			}
			//写出缓冲区中剩余的数据
			dataOutputStreamInstance.close();
		}catch( IOException e ){
			throw new IllegalStateException( "dataOutputStreamInstance.writeShort(curVal)", e );
		}finally{
			// This runs after a normal close and after a failed write alike, so the microphone is
			// stopped and released either way.
			recordInstance.stop();
			recordInstance.release();
		}
	}

	public void setFileName( File fileName ){
		this.fileName = fileName;
	}

	/**
	 * Only true notifies, because run waits only for recording to begin. A later false reaches the
	 * loop through the volatile field.
	 */
	public void setRecording( boolean isRecording ){
		synchronized( mutex ){
			this.isRecording = isRecording;
			if( isRecording )
				mutex.notify();
		}
	}

	public boolean isRecording(){
		return isRecording;
	}
}
