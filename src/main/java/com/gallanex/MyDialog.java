/*
 * Builds one of four popup dialogs from a type constant passed to the three-argument constructor.
 * Each type has its own layout, the shared popup background, a confirm button and a discard
 * button, and all types but delete also have a text box prefilled from the given file name.
 * Callers attach their action with setConfirmButtonListener and read the edited text with
 * getEditText; the discard button closes the dialog unless setDiscardButtonListener replaces that
 * behaviour. Touch listeners restyle both buttons while pressed. bSubstring is a standalone helper
 * that cuts a string to a width in which characters with a nonzero high byte count two and others
 * count one.
 */
package com.gallanex;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class MyDialog extends Dialog implements android.view.View.OnClickListener{
	
	/**
	 * Type codes for the three-argument constructor; STORE_DIALOG and VOICE_CHANGE_DIALOG share a
	 * layout and differ only in their prefilled text.
	 */
	public static final int DELETE_CONFIRM_DIALOG = 0;
	public static final int RENAME_DIALOG = 1;
	public static final int STORE_DIALOG = 2;
	public static final int VOICE_CHANGE_DIALOG = 3;
	Window window;			//Dialog窗口
	Button confirm, discard;//按键
	/**
	 * Null for the delete dialog, so getEditText then returns null.
	 */
	EditText mText;			//文本框
	
	//构造方法
	public MyDialog( Context context ) {
		// Leaves window, confirm, discard and mText unset, so the button setters need the
		// three-argument constructor instead.
		super( context );
	}
	
	//构造方法(第二个参数值代表着弹出不同的对话框)
	public MyDialog( Context context, int dialog_type, String filename ) {
		super( context );
		// requestWindowFeature has to come before setContentView, which each case below calls.
		requestWindowFeature( Window.FEATURE_NO_TITLE );	//去除标题
		mText = null;
		// dialog_type must be one of the four constants; any other value leaves confirm and
		// discard null, and the calls after the switch then throw NullPointerException.
		switch( dialog_type ){
			//删除确认对话框
			case DELETE_CONFIRM_DIALOG:
				//赋值对应的布局文件
				setContentView( R.layout.delete_confirm );
				window = getWindow();
				//重贴背景
				window.setBackgroundDrawableResource( R.drawable.pop_up_bg );
				//获取与布局文件绑定的按钮
				confirm = (Button)findViewById( R.id.delete_confirm );
				discard = (Button)findViewById( R.id.delete_discard );
				//设置监听器(监听按下discard按钮的事件，关闭对话框)
				discard.setOnClickListener( this );
				//monitor the event of touching confirm's button's background
				confirm.setOnTouchListener( new OnTouchListener(){
					public boolean onTouch( View v, MotionEvent event ) {
						if( event.getAction() == MotionEvent.ACTION_DOWN ){
							confirm.setBackgroundResource( R.drawable.popup_btn_hl );
							//set the text's color of the button
							confirm.setTextColor( Color.WHITE );
							confirm.setShadowLayer( 1, 0, 1, 0xbf000000 );
						}else if( event.getAction() == MotionEvent.ACTION_UP ){
							confirm.setBackgroundResource( R.drawable.popup_btn_nor );
							confirm.setTextColor( 0xff242424 );
							confirm.setShadowLayer( 1, 0, 1, 0xffffffff );
						}
						return false;
					}
				});
				break;
			//重命名对话框
			case RENAME_DIALOG:
				setContentView( R.layout.rename );
				window = getWindow();
				window.setBackgroundDrawableResource( R.drawable.pop_up_bg );
				//获取对话框的确认及取消按钮
				confirm = (Button)findViewById( R.id.ok );
				discard = (Button)findViewById( R.id.discard );
				//获取文本框与其文本
				mText = (EditText)findViewById( R.id.title );
				// Prefilled so the user edits the current name; getEditText later returns the
				// edited value.
				mText.setText( filename );
				break;
			//保存对话框
			case STORE_DIALOG:
				setContentView( R.layout.store_confirm );
				window = getWindow();
				window.setBackgroundDrawableResource( R.drawable.pop_up_bg );
				confirm = (Button)findViewById( R.id.store_ok );
				discard = (Button)findViewById( R.id.store_discard );
				mText = (EditText)findViewById( R.id.store_title );
				mText.setText( filename );
				confirm.setOnTouchListener( new OnTouchListener(){
					public boolean onTouch( View v, MotionEvent event ) {
						if( event.getAction() == MotionEvent.ACTION_DOWN ){
							confirm.setBackgroundResource( R.drawable.popup_btn_hl );
							//set the text's color of the button
							confirm.setTextColor( Color.WHITE );
							confirm.setShadowLayer( 1, 0, 1, 0xbf000000 );
						}else if( event.getAction() == MotionEvent.ACTION_UP ){
							confirm.setBackgroundResource( R.drawable.popup_btn_nor );
							confirm.setTextColor( 0xff242424 );
							confirm.setShadowLayer( 1, 0, 1, 0xffffffff );
						}
						return false;
					}
				});
				break;		
			//变声对话框
			case VOICE_CHANGE_DIALOG:
				setContentView( R.layout.store_confirm );
				window = getWindow();
				window.setBackgroundDrawableResource( R.drawable.pop_up_bg );
				confirm = (Button)findViewById( R.id.store_ok );
				discard = (Button)findViewById( R.id.store_discard );
				mText = (EditText)findViewById( R.id.store_title );
				// Prefills the suggested name as "Changed-" followed by the given name, e.g. rec1
				// becomes Changed-rec1.
				mText.setText( "Changed-" + filename );
				confirm.setOnTouchListener( new OnTouchListener(){
					public boolean onTouch( View v, MotionEvent event ) {
						if( event.getAction() == MotionEvent.ACTION_DOWN ){
							confirm.setBackgroundResource( R.drawable.popup_btn_hl );
							//set the text's color of the button
							confirm.setTextColor( Color.WHITE );
							confirm.setShadowLayer( 1, 0, 1, 0xbf000000 );
						}else if( event.getAction() == MotionEvent.ACTION_UP ){
							confirm.setBackgroundResource( R.drawable.popup_btn_nor );
							confirm.setTextColor( 0xff242424 );
							confirm.setShadowLayer( 1, 0, 1, 0xffffffff );
						}
						return false;
					}
				});
				break;
		}
		
		// For every type, discard closes the dialog by default; setDiscardButtonListener can
		// replace this.
		discard.setOnClickListener( this );
		//monitor the event of touching confirm's button's background
		confirm.setOnTouchListener( new OnTouchListener(){
			public boolean onTouch( View v, MotionEvent event ) {
				if( event.getAction() == MotionEvent.ACTION_DOWN ){
					confirm.setBackgroundResource( R.drawable.popup_btn_hl );
					//set the text's color of the button
					confirm.setTextColor( Color.WHITE );
					confirm.setShadowLayer( 1, 0, 1, 0xbf000000 );
				}else if( event.getAction() == MotionEvent.ACTION_UP ){
					confirm.setBackgroundResource( R.drawable.popup_btn_nor );
					confirm.setTextColor( 0xff242424 );
					confirm.setShadowLayer( 1, 0, 1, 0xffffffff );
				}
				return false;
			}
		});
		
		//monitor the event of touching discard's button's background
		discard.setOnTouchListener( new OnTouchListener(){
			public boolean onTouch( View v, MotionEvent event ) {
				if( event.getAction() == MotionEvent.ACTION_DOWN ){
					discard.setBackgroundResource( R.drawable.popup_btn_hl );
					discard.setTextColor( Color.WHITE );
					discard.setShadowLayer( 1, 0, 1, 0xbf000000 );
				}else if( event.getAction() == MotionEvent.ACTION_UP ){
					discard.setBackgroundResource( R.drawable.popup_btn_nor );
					discard.setTextColor( 0xff242424 );
					discard.setShadowLayer( 1, 0, 1, 0xffffffff );
				}
				return false;
			}
		});
	}
	
	//set the confirm's button listener (listen: Did you click the button?)
	public void setConfirmButtonListener( android.view.View.OnClickListener listener ){
		// Needs the three-argument constructor; the given listener alone decides what confirm
		// does, including whether it dismisses the dialog.
		confirm.setOnClickListener( listener );
	}
	
	//set the discard's button listener (listen: Did you click the button?)
	public void setDiscardButtonListener( android.view.View.OnClickListener listener ){
		discard.setOnClickListener( listener );
	}
	
	//get the text in the EditText
	public String getEditText()
	{
		// Returns the current box text, or null for the delete dialog.
		return mText == null ? null : mText.getText().toString();
	}

	/**
	 * Registered on discard, so any click on that button closes the dialog.
	 */
	public void onClick( View v ) 
	{
		//close the dialog
		this.dismiss();
	}
	
	public static String bSubstring( String s, int length ) throws Exception{
        // The "Unicode" charset encodes UTF-16 big-endian with a two-byte byte-order mark first,
        // so each character takes two bytes starting at index 2, with the high byte at the even
        // index.
        byte[] bytes = s.getBytes( "Unicode" );
        int n = 0; // 表示当前的字节数
        int i = 2; // 要截取的字节数，从第3个字节开始
        // At an even index, a nonzero high byte adds one to n, and every odd index adds one, so a
        // character with a nonzero high byte weighs 2 and others weigh 1; for "ab" with length 1,
        // i=2 adds nothing, i=3 makes n=1, and the loop exits at i=4, keeping "a".
        for ( ; i < bytes.length && n < length; i++ ){
            // 奇数位置，如3、5、7等，为UCS2编码中两个字节的第二个字节
            if ( i%2 == 1 ){
                n++; // 在UCS2第二个字节时n加1
            }else{
                // 当UCS2编码的第一个字节不等于0时，该UCS2字符为汉字，一个汉字算两个字节
                if ( bytes[ i ] != 0 ){
                    n++;
                }
            // 如果UCS2第一个字节为0，则该UCS2字符为字母或数字，
            // 这时候要是n大于length就不能再加了，因为一个字母或数字算一个字节
            }
        }
        // Exiting at an odd index means the last character counted was wide and only its high byte
        // was passed; stepping back to its start drops it, so "a" followed by a CJK character with
        // length 2 exits at i=5, i becomes 4, and only "a" is kept.
        if ( i%2 == 1 ){
            // 如果i为奇数时，处理成偶数
            if ( bytes[ i-1 ] != 0 )
                // 该UCS2字符是汉字时，去掉这个截一半的汉字
            i = i-1;
            else{
                // 该UCS2字符是字母或数字，则保留该字符
                i = i+1;
            }
        }
        // The range starts at 0 so it includes the byte-order mark, which the decoder consumes;
        // the result holds only the kept characters.
        return new String(bytes, 0, i, "Unicode");
	}

}
