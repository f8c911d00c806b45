package com.gallanex;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class PCMPlayer {

	private AudioTrack track;	//音频流 
	private short[] music;		//音乐数据流 
	private Thread thread;		//线程
	private Playback playback;		//播放器
	private int position;		//当前播放位置
	private File filePCM;		//文件对象
	private int bufferSize;		//缓冲区大小
	private boolean isFull;		//非空判断
	private volatile boolean isPlaying;	//播放状态标记
	private volatile boolean isCreate;
	
	//构造方法
	public PCMPlayer(){
		isFull = false;	//未分配空间
		isPlaying = false;
		isCreate = false;
		bufferSize = 0;
	}
	
	//创建PCM播放器初始化创建缓冲区和读入文件音频流数据
	public void create( File fileName ){
		DataInputStream dis;
		int i = 0;
		//读入PCM音频流数据
		filePCM = fileName;
		// bufferSize is the file length in bytes, but the array is sized in shorts, so it holds
		// twice the samples. A 16000-byte file gives 8000 samples in a 16000-slot array.
		bufferSize = (int)filePCM.length();
		music = new short[bufferSize];
		try( InputStream is = new FileInputStream( filePCM ) ){
			BufferedInputStream bis = new BufferedInputStream( is );
			dis = new DataInputStream( bis );
			//为音频流赋值
			while( dis.available() > 0 ){
				music[i] = dis.readShort();
				i++;
			}
			dis.close();
		}catch( Throwable t ){
			Log.e( "PCMPlayer Eorro", "Create Failed" );
		}
		//播放器流对象初始化
		try{
			// The file's byte length is tried as the track buffer size; if the constructor throws,
			// a 4096-byte buffer is used instead.
			track = new AudioTrack (AudioManager.STREAM_MUSIC,	//音频流
									8000,												//采样频率           
									AudioFormat.CHANNEL_CONFIGURATION_MONO, 			//单声道
									AudioFormat.ENCODING_PCM_16BIT, 					//采样精度
									bufferSize,   										//缓冲大小               
									AudioTrack.MODE_STREAM		                           //播放模式：数据流模式
								);
		}catch( Throwable t ){
			track = new AudioTrack(	AudioManager.STREAM_MUSIC,	//音频流
									8000,												//采样频率           
									AudioFormat.CHANNEL_CONFIGURATION_MONO, 			//单声道
									AudioFormat.ENCODING_PCM_16BIT, 					//采样精度
									4096,												//缓冲大小               
									AudioTrack.MODE_STREAM
								  );
		}
		
		//音频流满
		isFull = true;
		isCreate = true;
	}
	
	//释放播放器
	public void release(){
		//缓冲区为空
		bufferSize = 0;
		isFull = false;
		isPlaying = false;
		//释放音频流
		music = null;
		track.release();
	}
	
	//播放音频流
	public void play(){
		//创建播放器
		playback = new Playback();
		thread = new Thread( playback );
		//可以播放音频流：)
		isPlaying = true;
		//线程开启
		thread.start();
	}
	
	//暂停播放
	public void pause(){
		track.pause();
		// Head position is in frames and is restored by rePlay().
		position = track.getPlaybackHeadPosition();
		isPlaying = false;
	}
	
	//继续播放
	public void rePlay(){
		track.setPlaybackHeadPosition( position );
		track.play();
		isPlaying = true;
	}
	
	//播放停止
	public void stop(){
		// Pauses rather than stops, so play state and buffered data are kept.
		track.pause();
		isPlaying = false;
	}
	
	//isPlaying标记的获取
	public boolean isPlaying(){
		return isPlaying;
	}
	
	//isFull标记的获取，播放器状态
	public boolean isFull(){
		return isFull;
	}
	
	//判断音频流播放器是否创建
	public boolean isCreate(){
		return isCreate;
	}
	
	//判断是否播放完毕
	public boolean isComplete(){
		// A mono 16-bit frame is 2 bytes, so playback is complete once the head reaches half the
		// byte length. For a 16000-byte file that is head 8000.
		return ( track.getPlaybackHeadPosition() >= bufferSize / 2 );
	}
	
	//播放录制的音频流
	private class Playback implements Runnable{
		public void run(){
			//开始播放音频流
			track.play();
			// In stream mode write blocks until the data is queued. isPlaying turning false means
			// everything is written, not necessarily heard.
			track.write( music, 0, bufferSize / 2 );
			//播放完毕，isPlaying标志变为false
			isPlaying = false;
		}
	}
	
}
