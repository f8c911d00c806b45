/*
 * Loads a raw 16-bit PCM file into a short array, multiplies its samples by a cosine of a chosen
 * frequency, and writes the result as a new file in the recorder folder on external storage. The
 * file-taking constructor fills spectrum, translate changes it in place and sets isShift, and
 * getOutput writes it out and returns the new bare file name, in the folder List reads. The cosine
 * assumes 8000 samples per second, the rate PCMPlayer plays at.
 */
package com.gallanex;

import android.os.Environment;
import android.util.Log;

import dalvik.system.VMRuntime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class VoiceShifter {
	
	private File filePCM;
	private int bufferSize;
	private int bufferSize_raw;				//the true length of the PCM file
	private short[] spectrum;				//original data
	private volatile boolean isShift;

	//构造方法
	VoiceShifter(){
		isShift = false;
	}
	
	//将文件转移至缓冲区，该方法取该PCM文件的长度，然后用位运算求出不小于该长度的最小2的幂
	//再以此作为数组长度动态分配数组空间并将数据读入，读取失败时抛出IllegalStateException。不足部分补0
	VoiceShifter( File input){
		VMRuntime.getRuntime().setTargetHeapUtilization( 0.75f );
		filePCM = input;
		bufferSize_raw = (int)filePCM.length();
		int h = 1;
		// Rounds the byte length up to a power of two, e.g. 5000 bytes gives h=8192; lengths 0 and
		// 1 give 1.
		for( ; h < bufferSize_raw; h = (h << 1) );
		bufferSize = h;
		//map the spectrum to bufferSize's space
		spectrum = new short[bufferSize];
		//read the data into the spectrum
		try( InputStream is = new FileInputStream( filePCM ) ){
			int i = 0;		//count of the data read
			BufferedInputStream bis = new BufferedInputStream( is );
			DataInputStream dis = new DataInputStream( bis );
			while( dis.available() > 0 ){
				// readShort reads each pair of bytes as one big-endian sample.
				spectrum[i] = dis.readShort();
				i++;
			}
			dis.close();
			//the rest of the spectrum is padded with 0
			for(; i < bufferSize; i++)
				spectrum[i] = 0;
		}catch( IOException ioe ){
						// A missing file also ends here, since FileNotFoundException is an
						// IOException.
						throw new IllegalStateException( "Cannot close buffered writer." );
					}
	}
	
	//变声方法：将每个采样值乘以cos（2*M_PI*m*n/8000）( m为频率 )
	public void translate( int m ){
		for( int i = 0; i < bufferSize_raw; i++ ){
			// Math.PI makes the product a double before i joins it, so m*i cannot overflow int;
			// with m=1000 the factor repeats every 8 samples and is 0 at i=2.
			double temp = Math.cos( 2 * Math.PI * m * i / 8000 );
			spectrum[i] = (short) (spectrum[i]*temp);
		}
		isShift = true;
	}
	
	//将改变后的数据保存为文件，并返回该变声文件的名字
	public String getOutput(){
		File voice;
		File fileName;
		//timeNow记录保存的系统时间，Date用作文件的保存名字，格式为Date-年-月-日-时-分-秒
		String timeNow;
		String filename, filepath, voiceDir;
		//当前时间
		Calendar c =Calendar.getInstance();  
		int mYear = c.get( Calendar.YEAR );
        // Calendar.MONTH counts from 0, hence the +1 below.
        int mMonth = c.get( Calendar.MONTH ); 
        int mDay = c.get( Calendar.DAY_OF_MONTH );
        int mHour = c.get( Calendar.HOUR_OF_DAY );
        int mMinute = c.get( Calendar.MINUTE );
        int mSecond = c.get( Calendar.SECOND );
        
        //将系统时间格式化为字符串，作为文件保存名字
        StringBuilder currenttime = new StringBuilder()
        .append( mYear ).append( "-" )
        .append( mMonth + 1 ).append( "-" )
        .append( mDay ).append( "-" )
        .append( mHour ).append( "-" )
        .append( mMinute ).append( "-" )
        .append( mSecond );
        timeNow = currenttime.toString();
        filename = "Date-" + timeNow;
		String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        voice = new File( sdcardPath + "/recorder" );
        voice.mkdir();
		voiceDir = voice.getAbsolutePath() + "/";
		Log.v( "AbsolutePath", voiceDir );
		filepath = voiceDir + filename;
		fileName = new File( filepath );
		try{
			fileName.createNewFile();
		}catch (IOException e){
			throw new IllegalStateException( "Cannot create file: " + fileName.toString() );
		}
		BufferedOutputStream bufferedStreamInstance;
		try{
				bufferedStreamInstance= new BufferedOutputStream(new FileOutputStream(fileName));
		}catch (FileNotFoundException e){
			throw new IllegalStateException( "Cannot Open File", e );
		} 

		DataOutputStream dataOutputStreamInstance =new DataOutputStream(bufferedStreamInstance);
	 	try( dataOutputStreamInstance ){
			// Writes bufferSize_raw/2 shorts, the same byte count as the input (a 16000-byte file
			// gives 8000 shorts); the zero padding is left out.
			for( int i = 0; i < bufferSize_raw / 2; i++ )
			{
				dataOutputStreamInstance.writeShort( spectrum[i] );
			}
			//写出缓冲区中剩余的数据
			dataOutputStreamInstance.close();
		}catch (IOException e){
			throw new IllegalStateException( "dataOutputStreamInstance.writeShort(curVal)" );
		}
		return filename;		
	}
	
	public boolean isShift(){
		return isShift;
	}
}
