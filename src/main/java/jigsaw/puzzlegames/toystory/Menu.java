/*
 * Shows a full-screen menu of three image buttons and reports the user's choice to the activity
 * that started it, as a result Intent whose "menu_position" extra holds one of the MENU_ codes. A
 * button press, the MENU key or a touch outside the buttons all end the activity through
 * returnMenu.
 */
package jigsaw.puzzlegames.toystory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * 显示菜单界面 1,关于 2,声音(开/关) 3,更多应用
 */
public class Menu extends Activity {
	/**
	 * 关于
	 */
	static final int MENU_ABOUT = 1;
	/**
	 * 声音
	 */
	static final int MENU_SOUND = 2;
	/**
	 * 更多应用
	 */
	static final int MENU_MORE = 3;
	
	/**
	 * Code sent when the menu is dismissed without picking a button.
	 */
	static final int MENU_NONE = 4;

	private ImageView btnAbout, btnSound, btnMore;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 全屏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window features must be requested before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.menu);

		btnAbout = (ImageView) findViewById(R.id.about);
		btnSound = (ImageView) findViewById(R.id.menu_sound);
		btnMore = (ImageView) findViewById(R.id.more_app);
		
		// The button only reflects the stored "isSound" flag, which counts as on when never saved;
		// toggling it is left to whoever receives MENU_SOUND.
		if (Jigsaw.mSettings.getBoolean("isSound", true)) {
			btnSound.setBackgroundResource(R.drawable.sound_on);
		}
		else {
			btnSound.setBackgroundResource(R.drawable.sound_off);
		}

		btnAbout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnMenu(MENU_ABOUT);				
			}
		});

		btnSound.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnMenu(MENU_SOUND);
			}
		});

		btnMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnMenu(MENU_MORE);
			}
		});
	}
	
	@Override
	protected void onPause() {		
		// Finishing here keeps the menu from staying behind when the user leaves it; on this path
		// no result with "menu_position" is set.
		finish();
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			returnMenu(MENU_NONE);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches reach here only when no child view, such as a button, consumes them, so tapping
		// elsewhere closes the menu.
		returnMenu(MENU_NONE);
		return true;
	}
	
	private void returnMenu(int menu)
	{
		Intent i = new Intent();
		i.putExtra("menu_position", menu);
		// The caller reads RESULT_OK plus the extra once finish delivers the result.
		setResult(RESULT_OK, i);
		finish();
	}
}
