/*
 * A picture jigsaw game screen. fetchPuzzle picks the level's picture and grid size, scales the
 * picture to the play area and has initPicBlocks cut it into tiles placed at random cells. onTouch
 * drags a tile and, on release, snaps it to the nearest cell and swaps it with the tile there,
 * keeping hmR (cell index to tile view) in step. After each swap checkOK tests every cell; on
 * success the clock stops, the high level is saved and countScore may store a per-grid best.
 * Level, high level, sound and scores persist in shared preferences, while dialogs and the Menu
 * activity drive peek, wallpaper, save and mail.
 */
package jigsaw.puzzlegames.toystory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

public class Jigsaw extends Activity implements OnTouchListener, OnChronometerTickListener{
	/**
	 * SHOW_MAIN_MENU is both the startActivityForResult request code and the splash status value;
	 * SET_MSG and DIALOG_PEEK also equal 1 but are read in separate switches.
	 */
	private static final int SHOW_MAIN_MENU     = 1;
	private static final int SET_MSG            = 1;
	private static final int DIALOG_PEEK        = 1;
	private static final int DIALOG_EXIT        = 2;
	private static final int DIALOG_ABOUT       = 3;
	private static final int DIALOG_SET_CONFIRM = 4;
	private static final int DIALOG_HIGH_SCORE  = 5;
	
	/**
	 * Scene codes for playScene, each mapped to one sound; swaps and wins vibrate instead when
	 * sound is off.
	 */
	private static final int SCENE_WELCOME      = 1;
	private static final int SCENE_PUZZLE_SWAP  = 2;
	private static final int SCENE_PUZZLE_SUCC  = 3;
	private static final int SCENE_CLICK        = 4;
	private static final int SCENE_START        = 5;
	private static final int SCENE_SHOW_MENU    = 6;
	
	/**
	 * fetchPuzzle wraps levels within 1..MAX_LEVEL; LEVEL_1 to LEVEL_4 name the 3x3 to 6x6 bands
	 * that pick the grid and the high score key.
	 */
	private static final int MAX_LEVEL   = 130;
	private static final int LEVEL_1     = 1;
	private static final int LEVEL_2     = 2;
	private static final int LEVEL_3     = 3;
	private static final int LEVEL_4     = 4;
	/**
	 * A tile's view id is RES_ID_BASE plus the index of its home cell, so a tile is in place
	 * exactly when its id minus its current cell index equals this base.
	 */
	private static final int RES_ID_BASE = 1000;
		
	private Button btnPrevious, btnNext, btnNext2, btnPeek, btnMenu, btnSave, btnWallpaper, btnMail;
	private LinearLayout adPanal;
	private RelativeLayout rl;
	private ViewFlipper viewFlipper;
	private TextView tvLevel, tvMoves;
	/**
	 * Raw screen point of the finger at ACTION_DOWN; ACTION_MOVE offsets the tile by the travel
	 * since then.
	 */
	private float oldX, oldY;
	private Chronometer mChronometer;
	private AlertDialog dlg;
	/**
	 * gesture 0 slides the flipper right with showPrevious; any other value slides left with
	 * showNext.
	 */
	private int status = SHOW_MAIN_MENU, gesture = 1;
	private int currentLevel = 1;
	private int moveSteps = 0, firstPicture = R.drawable.icon, currentPicture = R.drawable.image_0001;
	private int rows = 3, cols = 3;
	/**
	 * picX and picY hold the dragged tile's margins from ACTION_DOWN until ACTION_UP reuses them;
	 * maxX and maxY are the largest margins that keep a tile inside the play area.
	 */
	private int picX, picY, maxX, maxY, resId;
	/**
	 * peekCount is the number of peeks left, reset to 3 for each new puzzle.
	 */
	private int peekCount = 0, timeCount = 0, levelType = LEVEL_1, newHighScore = 0;
	/**
	 * The play area is 318 px square and tile size is that divided by rows or cols with integer
	 * division: 3x3 gives 106, 4x4 gives 79 (316 px used), 5x5 gives 63, 6x6 gives 53.
	 */
	private int pViewHeight = 318, pViewWidth = 318,
	            picHeight = 106,   picWidth = 106;
	/**
	 * Static copy of the isSound preference, loaded in onCreate and flipped by setSound; playScene
	 * reads it through isSound().
	 */
	private static boolean isSound;
	private boolean startGame = false,
	                isPlaying = false;
	Date cd = new Date();
	/**
	 * Both generators are seeded from the creation time, the second from that time divided by 35;
	 * one draws the row and the other the column of each tile's starting cell.
	 */
	Random    mixRX = new Random(cd.getTime()),
	          mixRY = new Random(cd.getTime()/35);
	Bitmap sourcePicture, saveImage = null,
	 wpImage, wpResizedBitmap = null;
	/**
	 * Keys are cell indexes, cols * row + column; initPicBlocks fills one entry per cell and each
	 * release in onTouch swaps two entries.
	 */
	HashMap<Integer, ImageView> hmR = new HashMap<Integer, ImageView>();
	static SharedPreferences mSettings;
	private MediaPlayer mp;
	private LinearLayout splash;
	private Vibrator vibrator;
	private Promote promote;
	private SoundPoolManager soundPool;
	private Animation slideLeftIn, slideLeftOut, slideRightIn, slideRightOut; 
	/**
	 * The splash is checked for hiding every SPLASHTIME milliseconds.
	 */
	private static final long SPLASHTIME = 3000;
	private static final int STOPSPLASH = 0;
	
	/**
	 * Sets up a full-screen window, loads ten sounds, wires every button, then restores the saved
	 * level and builds its puzzle before scheduling the splash check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which comes later in this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		requestWindowFeature(Window.FEATURE_PROGRESS); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		promote = new Promote(this);
		soundPool = new SoundPoolManager(this);
		soundPool.addSound(R.raw.appear, false);
		soundPool.addSound(R.raw.blip, false);
		soundPool.addSound(R.raw.bonus2, false);
		soundPool.addSound(R.raw.click_minus, false);
		soundPool.addSound(R.raw.click_plus, false);
		soundPool.addSound(R.raw.drop_menu, false);
		soundPool.addSound(R.raw.level_up, false);
		soundPool.addSound(R.raw.puzzleswap, false);
		soundPool.addSound(R.raw.start, false);
		soundPool.addSound(R.raw.win1, false);
		// Read before the first playScene call so the welcome sound honours the stored setting.
		isSound = mSettings.getBoolean("isSound", true);
		soundPool.startSound();
		
		setContentView(R.layout.main);
		
		tvLevel     = (TextView)findViewById(R.id.text_level);
		tvMoves     = (TextView)findViewById(R.id.text_moves);
		mChronometer = (Chronometer)findViewById(R.id.time);
		rl          = (RelativeLayout)findViewById(R.id.MovePanel);
		adPanal     = (LinearLayout)findViewById(R.id.ad_panal);
		
	    btnPrevious = (Button)findViewById(R.id.previous);
	    btnPeek     = (Button)findViewById(R.id.peek);
	    btnMenu     = (Button)findViewById(R.id.menu);
	    btnNext     = (Button)findViewById(R.id.next);
	    btnSave     = (Button)findViewById(R.id.btn_save);
	    btnWallpaper = (Button)findViewById(R.id.btn_set);
	    btnMail     = (Button)findViewById(R.id.btn_mail);	    
	    btnNext2    = (Button)findViewById(R.id.btn_next);

	    viewFlipper		= (ViewFlipper)findViewById(R.id.flipper);
	    
	    mChronometer.setOnChronometerTickListener(this);
	    vibrator     = (Vibrator)getSystemService(VIBRATOR_SERVICE);
	    slideLeftIn  = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		slideRightIn  = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
		
		btnPrevious.setOnClickListener(new OnClickListener(){			
			public void onClick(View v) {
				playScene(SCENE_CLICK);
				// The level may drop to 0 here; fetchPuzzle wraps it to MAX_LEVEL and then caps it
				// at one past the highest solved level, so with HighLevel 5 it lands on 6 with a
				// toast.
				currentLevel--;
				gesture = 0;
				fetchPuzzle();
			}
	    });
	    
	    btnNext.setOnClickListener(new OnClickListener(){			
			public void onClick(View v) {
				playScene(SCENE_CLICK);
				// fetchPuzzle refuses levels beyond HighLevel + 1, so with HighLevel 4, Next from
				// level 5 stays on 5 and shows the finish_level toast.
				currentLevel++;
				gesture = 1;
				fetchPuzzle();
			}
	    });
	    
	    // Same action as btnNext, bound to the second next button.
	    btnNext2.setOnClickListener(new OnClickListener(){			
			public void onClick(View v) {
				playScene(SCENE_CLICK);
				currentLevel++;
				gesture = 1;
				fetchPuzzle();
			}
	    });
	    
	    btnPeek.setOnClickListener(new OnClickListener(){			
			public void onClick(View v) {
				playScene(SCENE_CLICK);
				// Zero means all three peeks of this puzzle are used.
				if(peekCount==0)
					Toast.makeText(getApplicationContext(), getText(R.string.no_more_peek), Toast.LENGTH_SHORT).show();
				else
					showTips();
			}
	    });
	    
	    btnMenu.setOnClickListener(new OnClickListener(){			
			public void onClick(View v) {
				playScene(SCENE_CLICK);
				showMenu();
			}
	    });
	    btnSave.setOnClickListener(new OnClickListener(){			
			public void onClick(View v) {
				playScene(SCENE_CLICK);
				savePicture();
			}
	    });
	    btnWallpaper.setOnClickListener(new OnClickListener(){			
			public void onClick(View v) {
				playScene(SCENE_CLICK);
				showDialog(DIALOG_SET_CONFIRM);
			}
	    });
	    btnMail.setOnClickListener(new OnClickListener(){			
			public void onClick(View v) {
				playScene(SCENE_CLICK);
				sendMail();
			}
	    });
		// fetchPuzzle uses the views and animations found above, so it has to run after them.
		currentLevel = getSavedLevel();
		fetchPuzzle();
		
		splash = (LinearLayout)findViewById(R.id.splashscreen);
		// Schedules the first splash check on the main thread.
		splashHandler.sendEmptyMessageDelayed(STOPSPLASH, SPLASHTIME); 
		playScene(SCENE_WELCOME); 
	}
	
	private Handler splashHandler = new Handler() {  
        /*
         * @see android.os.Handler#handleMessage(android.os.Message)
         */  
        @Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) {
            case STOPSPLASH:  
               // status starts at SHOW_MAIN_MENU, so the splash hides after the first 3 s. Any
               // other value re-checks every 3 s.
               if (status==SHOW_MAIN_MENU){
                   //Remove SplashScreen
            	   splash.setVisibility(View.GONE);
               }else{
            	   splashHandler.sendEmptyMessageDelayed(STOPSPLASH, SPLASHTIME);
               }
               break;  
            }  
            super.handleMessage(msg);  
        }  
    }; 
	
	/**
	 * Storing the level here lets the next onCreate resume on it through getSavedLevel.
	 */
	@Override
	public void onStop() {
        super.onStop();
        saveLevel();
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		soundPool.stopSound();
	}
	
	/**
	 * Back opens the exit dialog rather than closing the screen, Menu opens the Menu activity, and
	 * other keys go to the default handling; the click sound plays for every key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
    	playScene(SCENE_CLICK);
    	boolean ret = true;
    	switch (keyCode) {
    	case KeyEvent.KEYCODE_BACK:
    		showDialog(DIALOG_EXIT);
        	break;
    	case KeyEvent.KEYCODE_MENU: 
    		showMenu();
		    break;
    	default:
    		ret = super.onKeyDown(keyCode, msg);
    	}
    	return ret;
    }
	
	/**
	 * Removing these three dialogs as they are prepared drops the cached instance, so the next
	 * showDialog builds them again in onCreateDialog with the current level, peek count and score;
	 * the about and wallpaper dialogs are built once and reused.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case DIALOG_PEEK:
			removeDialog(DIALOG_PEEK);
			break;
		case DIALOG_EXIT:
			removeDialog(DIALOG_EXIT);
			break;
		case DIALOG_HIGH_SCORE:
			removeDialog(DIALOG_HIGH_SCORE);
			break;
		}
	}
	
	/**
	 * Builds each dialog from the current fields, so values such as the level picture or score are
	 * fixed at creation time.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog dlg = null;
		LayoutInflater inflater = LayoutInflater.from(getBaseContext());
		switch (id) {
		case DIALOG_PEEK:
			View peek = inflater.inflate(R.layout.peek, null);
			ImageView iv = (ImageView)peek.findViewById(R.id.peek);
			TextView  tv = (TextView)peek.findViewById(R.id.peek_count);
			// The picture id is firstPicture plus the level, the same sum fetchPuzzle stores in
			// currentPicture.
			iv.setImageResource(firstPicture + currentLevel);
			// showTips lowers peekCount only after showDialog, so the text counts the peek being
			// used: with 3 left it reads 1 / 3, with 1 left 3 / 3.
			tv.setText((3-peekCount+1) + " / 3");
			// Any touch on the peek image closes it through the field dlg.
			peek.setOnTouchListener(new OnTouchListener(){
				public boolean onTouch(View v, MotionEvent event){
					Jigsaw.this.dlg.dismiss();
					return true;
				}
			});
			// Kept in the field so the touch listener above can dismiss it; the local dlg is what
			// this method returns.
			this.dlg = new AlertDialog.Builder(this)
			            .setView(peek)
						.create();
			dlg = this.dlg;
			break;
		case DIALOG_EXIT:
			View promo = inflater.inflate(R.layout.promotion, null);
			// promoteView chooses a random game into promote.currentGame, which startInstall later
			// reads, so Install opens the game shown.
			promoteView(promo);
			dlg = new AlertDialog.Builder(this)
			            .setView(promo)
			            .setPositiveButton(getText(R.string.quit), new DialogInterface.OnClickListener() {
			              public void onClick(DialogInterface dialog, int whichButton) {
			            	  finish();
			              }
			            })
			            .setNeutralButton(getText(R.string.install), new DialogInterface.OnClickListener() {
			              public void onClick(DialogInterface dialog, int whichButton) {
			            	  startInstall();
			              }
			            })
			            .setNegativeButton(getText(R.string.more_app), new DialogInterface.OnClickListener() {
			              public void onClick(DialogInterface dialog, int whichButton) {
			            	  Uri uri = Uri.parse("market://search?q=pub:\"Sample Studio\"");  
			                  Intent it = new Intent(Intent.ACTION_VIEW,uri);  
			                  startActivity(it);
			              }
			            })
			            .create();
			break;
		case DIALOG_ABOUT:
			dlg = new AlertDialog.Builder(this)
			            .setIcon(R.drawable.icon)
			            .setTitle(R.string.about)
			            .setMessage(getText(R.string.about_message))
			            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			              public void onClick(DialogInterface dialog, int whichButton) {
			            	  
			              }
			            })
			            .setNegativeButton(R.string.more_app, new DialogInterface.OnClickListener() {
			              public void onClick(DialogInterface dialog, int whichButton) {
			            	  Uri uri = Uri.parse("market://search?q=pub:\"Sample Studio\"");  
			                  Intent it = new Intent(Intent.ACTION_VIEW,uri);  
			                  startActivity(it);
			              }
			            })
			            .create();
			break;
		case DIALOG_SET_CONFIRM:
			dlg = new AlertDialog.Builder(this)
			            .setMessage(getText(R.string.set_confirm))
			            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			              public void onClick(DialogInterface dialog, int whichButton) {
			            	  setMyWallpaper();
			              }
			            })
			            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			              public void onClick(DialogInterface dialog, int whichButton) {
			            	  
			              }
			            })
			            .create();
			break;
		case DIALOG_HIGH_SCORE:
			// Grid label for the message, chosen from the level band set by fetchPuzzle.
			String level = "3X3";
			switch(levelType) {
			case LEVEL_1:
				level = "3X3";
				break;
			case LEVEL_2:
				level = "4X4";
				break;
			case LEVEL_3:
				level = "5X5";
				break;
			case LEVEL_4:
				level = "6X6";
				break;
			}
			
			// countScore shows this dialog right after a win, so moveSteps and timeCount still
			// describe the solved puzzle.
			dlg = new AlertDialog.Builder(this)
			            .setIcon(R.drawable.icon)
			            .setTitle(R.string.high_score)
			            .setMessage(getText(R.string.status_level)+ level + '\n' +
			            		    getText(R.string.status_moves)+ moveSteps + '\n' +
			            		    getText(R.string.status_time) + timeCount + '\n' +
			            		    getText(R.string.score)       + newHighScore)
			            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			              public void onClick(DialogInterface dialog, int whichButton) {
			            	 
			              }
			            })
			            .create();
			break;
		}
		return dlg;
	}
	
	/**
	 * Drags and swaps tiles only while startGame is set; every event returns false.
	 */
	public boolean onTouch(View v, MotionEvent event){
		if(startGame)
		{
		  // Raw screen coordinates keep the drag delta independent of the tile moving under the
		  // finger.
		  float   x = event.getRawX(),
	              y = event.getRawY();
		  switch (event.getAction())   
		  {   
		      case MotionEvent.ACTION_DOWN:
		          RelativeLayout.LayoutParams lpBlock = (RelativeLayout.LayoutParams)v.getLayoutParams();

		          // Start margins of the tile, used as the drag origin and, on release, to find
		          // the cell it came from.
		          picX = lpBlock.leftMargin;   
		          picY = lpBlock.topMargin;   
		    
		          // Drawn last so the dragged tile stays above the others.
		          rl.bringChildToFront(v);

		          oldX = x;   
		          oldY = y;   
		          break;   
		      case MotionEvent.ACTION_UP:
		    	  // Start cell from the margins saved at ACTION_DOWN, with 5 px of slack: at 106
		    	  // px tiles, margins (212, 106) give column 2, row 1, key 3 * 1 + 2 = 5.
		    	  int pJ   = (picX + 5)/picWidth,
		    	      pI   = (picY + 5)/picHeight,
		    	      tempKey = cols * pI + pJ;      	         //tempKey = pI * cols + pJ
		    	  RelativeLayout.LayoutParams lpBlock3 = (RelativeLayout.LayoutParams)v.getLayoutParams();
		    	  picX = lpBlock3.leftMargin;   
				  // Rounds the drop point to the nearest cell: at 106 px a left margin of 160
				  // gives (160 + 53) / 106 = 2, so 212.
				  picX = ((picX+picWidth/2) / picWidth) * picWidth;
				  picY = lpBlock3.topMargin;  
				  picY = ((picY+picHeight/2)/ picHeight)* picHeight;
				  int pJN = (picX + 5)/picWidth,
	    	          pIN = (picY + 5)/picHeight,
	    	      tempKeyN = cols * pIN + pJN;
				  // The tile now in the target cell. When the drop cell is the start cell this is
				  // the dragged tile itself, both puts leave the map as it was, the tile snaps
				  // back, and the release still counts as a move.
				  ImageView ivc = hmR.get(tempKeyN);
				  RelativeLayout.LayoutParams lpBlock4 = (RelativeLayout.LayoutParams)ivc.getLayoutParams();
				  // The displaced tile moves to the dragged tile's start cell, completing the
				  // swap.
				  lpBlock4.leftMargin = picWidth * pJ;
				  lpBlock4.topMargin  = picHeight* pI;
				  ivc.setLayoutParams(lpBlock4);
				  hmR.put(tempKey, ivc);
				  lpBlock3.leftMargin = picX;
				  lpBlock3.topMargin  = picY;
				  v.setLayoutParams(lpBlock3);
				  hmR.put(tempKeyN, (ImageView)v);
				  
		          if (startGame)   
		          {   
		              moveSteps++;
		          }
		          // The clock starts on the first swap, not when the puzzle loads; initPicBlocks
		          // stops it and resets its base.
		          if(moveSteps == 1)
		          {
		        	  mChronometer.start();
		        	  // setBase in initPicBlocks and start() each tick once; seconds count from here.
		        	  timeCount = 0;
		          }
		          tvMoves.setText(String.valueOf(moveSteps));
		          
		          // With startGame false, onTouch ignores the board until the next fetchPuzzle.
		          if(checkOK())
		          {
		        	  startGame = false;
		        	  mChronometer.stop();
		        	  adPanal.setVisibility(View.GONE);
		        	  // Recorded before scoring so reaching the next level is unlocked even when
		        	  // no new high score is set.
		        	  saveHighLevel();
					  playScene(SCENE_PUZZLE_SUCC);
		        	  countScore();		        	  
		          }
		          else
		        	  playScene(SCENE_PUZZLE_SWAP);
		          break;   
		      case MotionEvent.ACTION_MOVE: 
		    	  // New margin is the start margin plus the finger's travel, clamped to 0..maxX
		    	  // and 0..maxY so the tile stays inside the play area.
		    	  int tempPicX = (int)(picX + x - oldX);   
		          if (tempPicX < 0)   
		              tempPicX = 0;   
		          else if (tempPicX > maxX)   
		              tempPicX = maxX;   
		    
		          int tempPicY = (int)(picY + y - oldY);   
		          if (tempPicY < 0)   
		              tempPicY = 0;   
		          else if (tempPicY > maxY)   
		              tempPicY = maxY;  

		          RelativeLayout.LayoutParams lpBlock2 = (RelativeLayout.LayoutParams)v.getLayoutParams();
		     
		          lpBlock2.leftMargin = tempPicX;
		     
		          lpBlock2.topMargin = tempPicY;
		     
		          v.setLayoutParams(lpBlock2);   
		          break;
		      default:
		          break;
		  }  
		}
		return false;
	}
	
	/**
	 * Handles the item returned by the Menu activity that showMenu starts, read from the
	 * menu_position extra.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
	        final int resultCode, final Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);
	    switch (requestCode) {
	    case SHOW_MAIN_MENU:
		    if (resultCode == RESULT_OK) {
		        // Any other position, such as MENU_NONE, is ignored.
		        final int menuItem = intent.getExtras().getInt("menu_position");
		        switch(menuItem) {
		        case Menu.MENU_ABOUT:
		        	playScene(SCENE_CLICK);
		        	showDialog(DIALOG_ABOUT);
			        break;
		        case Menu.MENU_SOUND:
		        	playScene(SCENE_CLICK);
		        	setSound();
		        	break;
		        case Menu.MENU_MORE:
			        playScene(SCENE_CLICK);
		        	Uri uri = Uri.parse("market://search?q=pub:\"Sample Studio\"");  
	                Intent it = new Intent(Intent.ACTION_VIEW,uri);  
	                startActivity(it);
		        }
		    }
	    break;
	    }
	}
	
	/**
	 * Builds rows * cols tile views, each at a random free cell; the tile cut from row i, column j
	 * gets id RES_ID_BASE + cols * i + j, which checkOK later compares with the cell it sits in.
	 */
	private void initPicBlocks()
	{
		rl.removeAllViews();
		hmR.clear();
		tvLevel.setText(String.valueOf(currentLevel));
		for(int i=0; i<rows; i++)
		{
			for(int j=0; j<cols; j++)
			{
				int pI, pJ, hmKey;
				// Draws again until a free cell comes up; as exactly rows * cols tiles are placed,
				// a free cell always exists for each.
				do{
					pI     = mixRX.nextInt(rows);
					pJ     = mixRY.nextInt(cols);
					hmKey = cols * pI + pJ;
				}while(hmR.containsKey(hmKey));
				ImageView curView = new ImageView(this);
				hmR.put(hmKey, curView);
				
				RelativeLayout.LayoutParams lpBlock = new RelativeLayout.LayoutParams
				(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				int tempMX = pJ * picWidth,
					tempMY = pI * picHeight;
				
				// Encodes the tile's home cell, for example row 1, column 2 of a 3x3 grid gives
				// 1005.
				curView.setId(cols*i + RES_ID_BASE + j);
				lpBlock.leftMargin = tempMX;
				lpBlock.topMargin  = tempMY;
				
				curView.setLayoutParams(lpBlock);
				// The tile shows the part of sourcePicture at its home cell, whatever cell it
				// starts in.
				curView.setImageBitmap(Bitmap.createBitmap(sourcePicture, picWidth*j, picHeight*i, picWidth, picHeight));
				curView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				curView.setOnTouchListener(this);
				curView.setLongClickable(true);
				rl.addView(curView);
			}
		}
		// Resets the game state and the clock for the new board; the clock itself starts on the
		// first swap.
		startGame   = true;
		moveSteps   = 0;
		peekCount   = 3;
		timeCount   = 0;
		tvMoves.setText(String.valueOf(moveSteps));
		mChronometer.stop();
		mChronometer.setBase(SystemClock.elapsedRealtime());
		
		playScene(SCENE_START);
	}
	
	/**
	 * Solved when every cell holds the tile whose id is RES_ID_BASE plus that cell's index, for
	 * example cell 4 of a 3x3 grid must hold id 1004; it needs hmR to have an entry for every
	 * cell.
	 */
	public boolean checkOK()
	{
		for(int i=0; i<rows; i++)
		{
			for(int j=0; j<cols; j++)
			{
				int hmKey = cols*i + j;
				ImageView iv = hmR.get(hmKey);
				int ivID = iv.getId();
				if((ivID - hmKey)!=RES_ID_BASE)
				{
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Normalises currentLevel, animates the flipper, sets the grid for the level band, scales the
	 * picture and rebuilds the tiles.
	 */
	private void fetchPuzzle()
	{
		adPanal.setVisibility(View.VISIBLE);
		// Wraps around: 131 becomes 1 and 0 becomes 130.
		if(currentLevel > MAX_LEVEL)
			currentLevel = 1;
		if(currentLevel<1)
			currentLevel = MAX_LEVEL;
		// HighLevel defaults to 0, so a new player is held to level 1.
		if(currentLevel>getHighLevel()+1)
		{
			 currentLevel = getHighLevel()+1;
			 Toast.makeText(getApplicationContext(), getText(R.string.finish_level), Toast.LENGTH_SHORT).show();
		}
		if(gesture == 0)
		{
			viewFlipper.setInAnimation(slideRightIn);
			viewFlipper.setOutAnimation(slideRightOut);  
			viewFlipper.showPrevious();
		}
		else
		{
			viewFlipper.setInAnimation(slideLeftIn);
			viewFlipper.setOutAnimation(slideLeftOut);
			viewFlipper.showNext();
		}
		
		currentPicture = firstPicture + currentLevel;
		
		// Bands: 1 to 20 use 3x3, 21 to 50 4x4, 51 to 90 5x5, and the rest up to 130 6x6.
		if(currentLevel>=LEVEL_1 && currentLevel<=20)
		{
			rows = 3;
			cols = 3;
			levelType = LEVEL_1;
		}
		else if(currentLevel>=21 && currentLevel<=50)
		{
			rows = 4;
			cols = 4;
			levelType = LEVEL_2;
		}
		else if(currentLevel>=51 && currentLevel<=90)
		{
			rows = 5;
			cols = 5;
			levelType = LEVEL_3;
		}
		else
		{
			rows = 6;
			cols = 6;
			levelType = LEVEL_4;
		}
		
		// Tile sizes and drag limits follow from the grid; with 4x4, picWidth is 79 and maxX is
		// 239.
		picHeight = pViewHeight/rows;
		picWidth  = pViewWidth /cols;
		maxX = pViewWidth  - picWidth;
		maxY = pViewHeight - picHeight;
		// Scaled to exactly the play area so each tile cut in initPicBlocks, at most cols *
		// picWidth wide, fits inside the bitmap.
		sourcePicture = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), currentPicture)
				,pViewWidth,pViewHeight,false);
		
		initPicBlocks();
	}
	
	/**
	 * Called only when peekCount is above zero; the count drops after the dialog is requested so
	 * its text counts this peek.
	 */
	private void showTips()
	{
		playScene(SCENE_SHOW_MENU);
		showDialog(DIALOG_PEEK);
		peekCount--;
	}
	
	/**
	 * The chosen item comes back to onActivityResult under request code SHOW_MAIN_MENU.
	 */
	private void showMenu()
	{
		playScene(SCENE_SHOW_MENU);
		Intent i = new Intent(getApplicationContext(), Menu.class);   
        startActivityForResult(i, SHOW_MAIN_MENU); 
	}
	
	/**
	 * Maps a scene code to its sound; only swaps and wins fall back to a short vibration (30 ms
	 * and 80 ms) when sound is off.
	 */
	@SuppressWarnings("deprecation")
	private void playScene(int scene)
	{
		switch(scene)
		{
		case SCENE_WELCOME:
			if(isSound())
				soundPool.playSound(R.raw.appear);
			break;
		case SCENE_PUZZLE_SWAP:
			if(isSound())
				soundPool.playSound(R.raw.puzzleswap);
			else
				vibrator.vibrate(30);
			break;
		case SCENE_PUZZLE_SUCC:
			if(isSound())
				soundPool.playSound(R.raw.win1);
			else
				vibrator.vibrate(80);
			break;
		case SCENE_CLICK:
			if(isSound())
				soundPool.playSound(R.raw.click_plus);
			break;
		case SCENE_START:
			if(isSound())
				soundPool.playSound(R.raw.start);
			break;
		case SCENE_SHOW_MENU:
			if(isSound())
				soundPool.playSound(R.raw.drop_menu);
			break;
		}
	}
	
	/**
	 * Plays a raw resource with MediaPlayer on a new thread, first stopping and releasing a player
	 * still marked as playing; the resource id goes through a field so the thread can read it.
	 */
	private void playSound(int resid)
	{
		resId = resid;
		new Thread()
		{
	        public void run()
	        {
	           try{
				   if(isPlaying)
				   {
					  mp.stop();
					  mp.release();
					  mp = null;
				   }
				   mp = MediaPlayer.create(Jigsaw.this, resId);
				   mp.start();
				   isPlaying = true;
				   mp.setOnCompletionListener(new OnCompletionListener(){
					  public void onCompletion(MediaPlayer mp)
					  {
						  mp.stop();
						  mp.release();
						  isPlaying = false;
					  }
				   });
			   }
	    	   catch(Exception e)
	    	   {
	    		   
	    	   }
	        }
		}.start();
	}
	
	/**
	 * Saves the full level picture through MyUtils.saveFile under a name built from the current
	 * time to the second, so saves in different seconds get different names.
	 */
	private void savePicture(){
	    try{
	    	saveImage = BitmapFactory.decodeResource(getResources(), firstPicture + currentLevel);
	    	if(saveImage!=null)
	    	{
	    		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH-mm-ss");
	    		Date date = new Date(System.currentTimeMillis());
	    		String curDate = formatter.format(date);
	    		MyUtils.saveFile(saveImage, curDate + ".jpg");
	    		Toast.makeText(getApplicationContext(), getText(R.string.save_success)+"/sdcard/JigsawPuzzle/", Toast.LENGTH_SHORT).show();
	    	}
	    }catch(IOException e){
	         e.printStackTrace();  
	    }
    }
	
	/**
	 * Decodes and scales the level picture on a worker thread, sets it as wallpaper and reports
	 * the result through mHandler.
	 */
	private void setMyWallpaper() {
		new Thread () {
	        public void run() {
	        	// Frees the bitmap from a previous call before a new one is made.
	        	if(wpResizedBitmap!=null)
	        	{
	        		wpResizedBitmap.recycle();         
	                wpResizedBitmap     = null; 
	        	}
	        	try{
		    		wpImage    = BitmapFactory.decodeResource(getResources(), firstPicture + currentLevel);
		    		if(wpImage!=null){
			    		int ih     = wpImage.getHeight();
			    		int iw     = wpImage.getWidth();
	    			    DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
	    			    int screenWidth  = dm.widthPixels;   
	    			    int screenHeight = dm.heightPixels;
	    			    // On a landscape screen the width is used, so the target is the longer
	    			    // side.
	    			    if(screenWidth>screenHeight)
	    			    	screenHeight  = screenWidth;
				    	
				    	// One factor for both axes keeps the aspect: a 480 px tall picture on an
				    	// 800 px screen scales by 800 / 480, about 1.67.
				    	float scaleHeight = ((float) screenHeight) / ih;   
				    	
				    	Matrix m = new Matrix();
				    	m.postScale(scaleHeight, scaleHeight);
				    	try{
				    		wpResizedBitmap = Bitmap.createBitmap(wpImage, 0, 0, iw, ih, m, true);
				    	}
		    	        catch (OutOfMemoryError e)
		    	        {
				       		e.printStackTrace();
				       		// arg1 0 selects the out-of-memory text and the wallpaper is left
				       		// unchanged.
				       		mHandler.sendMessage(mHandler.obtainMessage(SET_MSG,0, 0));
				       		return;
				       	}
				    	
			    		setWallpaper(wpResizedBitmap);
			    		// mHandler was created on the main thread, so the toasts are shown there
			    		// rather than on this worker thread; arg1 is 1 for success, 0 for no memory.
			    		mHandler.sendMessage(mHandler.obtainMessage(SET_MSG,1, 0));
		    		}
	    	    }
		        catch(IOException e){
		    		e.printStackTrace();
		        }
	        }
		}.start();
	}
	
	/**
	 * Shows the wallpaper result; arg1 1 picks the success text and any other value the
	 * out-of-memory text.
	 */
	private Handler mHandler = new Handler() {

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SET_MSG:					
					Toast.makeText(getApplicationContext(), getText(msg.arg1==1 ? R.string.set_success : R.string.outofmemory), Toast.LENGTH_SHORT).show();							
					break;							
				default:							
					super.handleMessage(msg);						
				}
		}
	};
	
	/**
	 * Writes the level picture to picture.jpg through MyUtils.saveFile, then opens a chooser to
	 * share it as a file URI; a failed write shows a toast and nothing is sent.
	 */
	private void sendMail(){
		
		try{
			Bitmap bm = BitmapFactory.decodeResource(getResources(), firstPicture + currentLevel);
	    	if(bm!=null)
	    	    MyUtils.saveFile(bm, "picture.jpg");
	    }catch(IOException e){
	    	Toast.makeText(getApplicationContext(), getText(R.string.send_mail_fail), Toast.LENGTH_SHORT).show();
	    	return;
	    }
		
		Intent i = new Intent(Intent.ACTION_SEND);  
		i.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name));  
        i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/JigsawPuzzle/picture.jpg"));  
        i.setType("image/jpeg");
		i.setType("text/plain");
		startActivity(Intent.createChooser(i, getText(R.string.choose_email)));
        
	}

	/**
	 * Called about once a second while the clock runs, so timeCount is seconds since the first
	 * swap; countScore and the high score dialog read it.
	 */
	public void onChronometerTick(Chronometer chronometer) {
		timeCount++;		
	}
	
	/**
	 * Starts at 1000 and loses 2 per second, 50 per peek used and 5 per move: 60 s, one peek and
	 * 20 moves give 1000 - 120 - 50 - 100 = 830. Negative results are dropped; a result above the
	 * stored best for this grid size is saved and shown.
	 */
	private void countScore(){
		int totalScore = 1000-timeCount*2-(3-peekCount)*50-moveSteps*5;
		if(totalScore>=0)
		{
			int oldHighScore = getHighScore();
			if(totalScore>oldHighScore)
			{
				setHighScore(totalScore);
				newHighScore = totalScore;
				showDialog(DIALOG_HIGH_SCORE);
			}
		}
	}
	
	/**
	 * Fills the exit dialog's promotion views from a randomly chosen game held by promote.
	 */
	private void promoteView(View v){
		
		ImageView icon     = (ImageView)v.findViewById(R.id.promo_icon);
		ImageView preview1 = (ImageView)v.findViewById(R.id.promo_image1);
		ImageView preview2 = (ImageView)v.findViewById(R.id.promo_image2);
		TextView  tvTitle  = (TextView)v.findViewById(R.id.promo_title);
		TextView  tvContent= (TextView)v.findViewById(R.id.promo_content);
		
		promote.getRandomGame();
		icon.setImageResource(promote.currentGame.gameIcon);
		preview1.setImageResource(promote.currentGame.gamePreview1);
		preview2.setImageResource(promote.currentGame.gamePreview2);
		tvTitle.setText(promote.currentGame.gameTitle);
		tvContent.setText(promote.currentGame.gameContent);
	}
	
	/**
	 * Opens the URI of the game last shown by promoteView.
	 */
	private void startInstall(){
		Uri uri = Uri.parse(promote.currentGame.gameUri);
		Intent it = new Intent(Intent.ACTION_VIEW,uri);  
        startActivity(it);
	}
	
	/**
	 * Stores the level being played so the next launch starts there.
	 */
	private void saveLevel(){
		SharedPreferences.Editor mEditor = mSettings.edit();
		mEditor.putInt("CurrentLevel", currentLevel);
		mEditor.commit();
	}
	
	/**
	 * Only raises HighLevel, so replaying an earlier level keeps later levels open.
	 */
	private void saveHighLevel(){
		if(currentLevel>getHighLevel())
		{
			SharedPreferences.Editor mEditor = mSettings.edit();
			mEditor.putInt("HighLevel", currentLevel);
			mEditor.commit();
		}
	}
	
	/**
	 * A new install starts at level 1.
	 */
	private int getSavedLevel(){
		return mSettings.getInt("CurrentLevel", 1);
	}
	
	/**
	 * Defaults to 0, so only level 1 is open until a puzzle is solved.
	 */
	private int getHighLevel(){
		return mSettings.getInt("HighLevel", 0);
	}
	
	/**
	 * Flips the stored value and the static copy together, so playScene picks up the change at
	 * once.
	 */
	private void setSound(){
		SharedPreferences.Editor mEditor = mSettings.edit();
		if(mSettings.getBoolean("isSound", true)){
			mEditor.putBoolean("isSound", false);
			isSound = false;
		}
		else{
			mEditor.putBoolean("isSound", true);
			isSound = true;
		}
		mEditor.commit();
	}
	
	public static boolean isSound() {
		return isSound;
	}
	
	/**
	 * Each grid band has its own key, defaulting to 0 so the first positive score is a record; an
	 * unknown levelType returns 1000, which no score can exceed.
	 */
	private int getHighScore(){
		int result;
		switch(levelType) {
		case LEVEL_1:
			result = mSettings.getInt("LEVEL_1_SCORE", 0);
			break;
		case LEVEL_2:
			result = mSettings.getInt("LEVEL_2_SCORE", 0);
			break;
		case LEVEL_3:
			result = mSettings.getInt("LEVEL_3_SCORE", 0);
			break;
		case LEVEL_4:
			result = mSettings.getInt("LEVEL_4_SCORE", 0);
			break;
		default:
			result = 1000;
			break;
		}
		return result;
	}
	
	/**
	 * Writes under the same per-band key getHighScore reads; an unknown levelType writes nothing.
	 */
	private void setHighScore(int score){
		SharedPreferences.Editor mEditor = mSettings.edit();
		switch(levelType) {
		case LEVEL_1:
			mEditor.putInt("LEVEL_1_SCORE", score);
			break;
		case LEVEL_2:
			mEditor.putInt("LEVEL_2_SCORE", score);
			break;
		case LEVEL_3:
			mEditor.putInt("LEVEL_3_SCORE", score);
			break;
		case LEVEL_4:
			mEditor.putInt("LEVEL_4_SCORE", score);
			break;
		}
		mEditor.commit();
	}
}
