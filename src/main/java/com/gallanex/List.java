/*
 * Shows the files in the recorder folder on external storage as a list and lets the user pick,
 * delete or rename one, then returns the picked name to the calling activity. loadData fills both
 * the raw name array data and the adapter rows, in reverse, so row position p maps to
 * data[data.length - 1 - p]. onItemClick records the selection in filename, filepath, priItem and
 * priView, and onClick reads those fields to run the MyDialog confirm flows. After a delete or
 * rename, refreshAdapter reloads the folder and rebuilds the adapter; the mark button sets the
 * result and finishes the screen.
 */
package com.gallanex;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 音频文件列表类
 */
public class List extends Activity implements OnItemClickListener, OnClickListener{
	
	private ArrayList<HashMap<String,Object>> listItem;	//定义链表
	private String []data;		//定义一个存放字符数组
	private ListView lv;	//定义List_View对象
	/**
	 * Index into data, not a row position, of the highlighted entry; -1 means nothing is selected.
	 */
	private int priItem;	//前一次选择的item
	/**
	 * Row view currently highlighted, kept so its background can be reset when another row is
	 * chosen; null when nothing is selected.
	 */
	private View priView;
	private String filepath;	//选中文件的绝对路径
	private String filename;	//选中文件的名字
	private String voicedirpath;	//录音文件目录路径
	/**
	 * Holds the bare name typed into the rename dialog; the full path is voicedirpath plus "/"
	 * plus this value.
	 */
	private String newFilePath;	//更改后的文件名
	private MyDialog mDialog;	//Dialog弹出对话框
	private Button mark;	//确定按钮对象
	private Button delete;	//删除图标按钮对象
	private Button rename;	//重命名图标按钮对象
	private MediaScanner mMediaScanner;	//多媒体扫描对象
	
	//构建方法
	@Override
	public void onCreate( Bundle savedInstanceState ){
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE );	//去除标题栏 
		setContentView( R.layout.list_record );
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		
		mMediaScanner = new MediaScanner( List.this );

		//声明一个List_View对象		
		lv = (ListView)this.findViewById( R.id.list );	
		//设置监听器的监听
		lv.setOnItemClickListener( this );
		//创建屏幕链表
		listItem = new ArrayList< HashMap<String,Object> >();	
		//读入文件
		loadData(listItem);
		//显示文件目录
		SimpleAdapter listItemAdapter = new SimpleAdapter( this,listItem,		//数据源
				R.layout.listitem,				//xml实现
                new String[]{"FileName"}, 		//对应map的key
                new int[]{R.id.itemName}		//对应R的id
				);
		//删除键
		delete = (Button)this.findViewById( R.id.delete_list ); 
		//确定键
		mark = (Button)this.findViewById( R.id.mark_list );
		//重命名键
		rename = (Button)this.findViewById( R.id.rename_list );
		//设置监听器的监听
		delete.setOnClickListener( List.this );
		mark.setOnClickListener( List.this );
		rename.setOnClickListener( List.this );	
		//添加并且显示
		lv.setAdapter( listItemAdapter );	
		//尚未选择文件，选择对象设为空	
		filepath = null;
		// filename == null is the test that delete, rename and mark use to tell whether the user
		// picked a row.
		filename = null;
		priItem = -1;
		priView = null;
		//设置删除键的触摸事件
		delete.setOnTouchListener( new OnTouchListener(){
			// Switches to the highlighted drawable on press and back on release, but only while
			// the button is clickable; returning false leaves the event unconsumed, so the click
			// listener still fires.
			public boolean onTouch( View v, MotionEvent event ) {
				if( event.getAction() == MotionEvent.ACTION_DOWN && delete.isClickable() )
					v.setBackgroundResource( R.drawable.cancel_hl );
				else if( event.getAction() == MotionEvent.ACTION_UP && delete.isClickable() )
					v.setBackgroundResource( R.drawable.cancel );
				return false;
			}
		});
		//设置重命名键的触摸事件
		rename.setOnTouchListener( new OnTouchListener(){
			// Same press feedback as the delete button, using the rename drawables.
			public boolean onTouch( View v, MotionEvent event ) {
				if( event.getAction() == MotionEvent.ACTION_DOWN && rename.isClickable() )
					v.setBackgroundResource( R.drawable.rename_hl );
				else if( event.getAction() == MotionEvent.ACTION_UP && rename.isClickable() )
					v.setBackgroundResource( R.drawable.rename );
				return false;
			}
		});
		//设置确定键的触摸事件
		mark.setOnTouchListener( new OnTouchListener(){
			// Same press feedback as the delete button, using the confirm drawables.
			public boolean onTouch( View v, MotionEvent event ) {
				if( event.getAction() == MotionEvent.ACTION_DOWN && mark.isClickable() )
					v.setBackgroundResource( R.drawable.correct_hl );
				else if( event.getAction() == MotionEvent.ACTION_UP && mark.isClickable() )
					v.setBackgroundResource( R.drawable.correct );
				return false;
			}
		});
	}
	
	//读入文件目录
	public void loadData( ArrayList <HashMap<String, Object>> listItem ){
		//路径名
		File recorder = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/recorder" );
		// Cached for onItemClick and the rename flow, which build full paths as voicedirpath + "/"
		// + name.
		voicedirpath = recorder.getAbsolutePath();
		Log.v( "AbsolutePath", voicedirpath );
		// data is replaced only when the folder exists, and recorder.list() may still return null
		// when it cannot be read, hence the null check below; an empty array lets the loops and
		// index math run with zero files.
		if( recorder.isDirectory() )
			data = recorder.list();
		//目录不存在或无法读取时按空列表处理
		if( data == null )
			data = new String[0];
		//给字符数组传值
		for( int i = ( data.length - 1 ); i >= 0; i-- ){
			// Iterating from the last name to the first puts data[length-1] at row 0; with names
			// {a, b, c} the rows read c, b, a.
			HashMap <String, Object> map = new HashMap <String, Object>();
			System.out.println( data[i] );
			map.put( "FileName", data[i] );
			//加进屏幕链表
			listItem.add(map);
		}
	}
	
	//选择文件
	public void onItemClick( AdapterView <?> parent, View view, int position, long id ) {
		//选中改变颜色
		filename = data[ data.length - 1 - position ];
		// filename and filepath are set before the toggle check, and the second-tap branch below
		// clears them again; with 3 files, tapping row 0 picks data[2].
		filepath = voicedirpath + "/" + filename;
		//如果第二次点击则取消选择该文件
		if( ( data.length - 1 - position ) != priItem ){
			// The first selection has no previous view to restore.
			if( priView == null ){
				view.setBackgroundResource( R.drawable.popup_edit_hl );
				priItem = data.length - 1 - position;
				priView = view;			
			}else{
				// The previous row goes back to the normal background before the new one is
				// highlighted.
				priView.setBackgroundResource( R.drawable.background_listitem );
				view.setBackgroundResource( R.drawable.popup_edit_hl );
				priItem = data.length - 1 - position;
				priView = view;	
			}
		}else{
			view.setBackgroundResource( R.drawable.background_listitem );
			priItem = -1;
			filepath = null;
			filename = null;
			priView = null;
		}
	}
	
	//按键处理
	public void onClick( View v ){
		// Each button acts on the selection left by onItemClick; delete and rename only show a
		// toast when nothing is selected.
		Intent i;
		Bundle b;
		switch( v.getId() ){
			case R.id.delete_list:		//删除
				//未选择文件时提示
				if( filename == null ){
					Toast.makeText( this, "请选中一个文件", Toast.LENGTH_SHORT ).show(); 
				}else{
					// The dialog shows the file name, and its discard button closes it by default;
					// the confirm listener set here deletes the file, clears the selection and
					// reloads the list.
					mDialog = new MyDialog( List.this, MyDialog.DELETE_CONFIRM_DIALOG, filename );
					mDialog.setConfirmButtonListener( new Button.OnClickListener (){
						public void onClick( View arg0 ) {
							// refreshAdapter below rereads the folder, so the list reflects
							// whatever this delete left on disk.
							new File( filepath ).delete();
							filepath = null;
							filename = null;
							mDialog.dismiss();
							refreshAdapter();
						}
					});
					mDialog.show();
				}
				break;
			case R.id.mark_list:	//确认选择的保存文件
				// With nothing selected and at least one file, the top row (data[length-1]) is
				// returned; with no files, the result carries a null name.
				if( filename == null && data.length != 0 ){
					filename = data[ data.length - 1 ];
					System.out.println( filename );
				}
				i = new Intent();
				b = new Bundle();
				// Only the bare file name is put under the "filepath" key; the directory is not
				// included.
				b.putString( "filepath", filename );
				i.putExtras( b );
				setResult( RESULT_OK, i );
				finish();
				break;
			case R.id.rename_list:	//重命名
				//未选择文件时提示
				if( filename == null ){
					Toast.makeText( this, "请选中一个文件", Toast.LENGTH_SHORT ).show();			
				}else{
					// The dialog's text box starts with the current name.
					mDialog = new MyDialog( List.this, MyDialog.RENAME_DIALOG, filename);
					mDialog.setConfirmButtonListener( new Button.OnClickListener (){
						public void onClick(View arg0) {
							// An unchanged name just closes the dialog without touching the file.
							newFilePath = mDialog.getEditText();
							if(filename.equals(newFilePath) == true){
								mDialog.dismiss();
							}else{
								// Checks run in order: empty name, name already taken in the
								// folder, then the rename itself; each failure shows a toast and
								// keeps the dialog open.
								File temp = new File(voicedirpath + "/" + newFilePath);
								System.out.println("temp dir = " + temp.getAbsolutePath());
								if(newFilePath.length() <= 0){
									Toast.makeText( List.this, "请输入名字", Toast.LENGTH_SHORT).show();
								}else if(temp.exists() == true){
									Toast.makeText( List.this, "文件已存在", Toast.LENGTH_SHORT).show();;										
								}else{
									System.out.println( "select = " + filepath );
									// On failure, the return leaves the dialog open and the old
									// selection intact.
									if( new File( filepath ).renameTo(temp) == false ){
										Toast.makeText( List.this, "重命名失败", Toast.LENGTH_SHORT).show();
										return;
									}
									// filepath is pointed at the renamed file so the scanner is
									// given the new path; the selection is then cleared before the
									// reload.
									filepath = voicedirpath + "/" + newFilePath;
									mDialog.dismiss();
									mMediaScanner.scanFile( filepath, "" );
									filepath = null;
									filename = null;
									refreshAdapter();
								}
							}
						}
					});
					mDialog.show();
				}
				break;
		}
	}
	
	//刷新适配器
	public void refreshAdapter(){
		// Clearing first keeps old rows from being duplicated, since loadData only appends.
		listItem.clear();
		loadData( listItem );
		// The new adapter's rows are not highlighted.
		priItem = -1;
		//显示文件目录
		SimpleAdapter listItemAdapter = new SimpleAdapter(	this,listItem,		//数据源
															R.layout.listitem,				//xml实现
															new String[]{"FileName"},		//对应map的key
															new int[]{R.id.itemName}		//对应R的id
														);
		// A fresh adapter replaces the old one, so every row is drawn with the normal background.
		lv.setAdapter( listItemAdapter );
	}
	
	//按下回退键处理
	public boolean onKeyDown( int keycode, KeyEvent event ){
		//按下回退键不作处理
		if( keycode == KeyEvent.KEYCODE_BACK ) return true;
		else return super.onKeyDown( keycode, event );
	}
	 
}
