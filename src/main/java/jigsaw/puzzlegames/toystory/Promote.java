/*
 * Holds a fixed catalogue of promoted games built from app resources and picks one at random for
 * display. The constructor fills the list with eleven Game entries, each pairing a name and a
 * category text with an icon, two preview drawables and a store URI. getRandomGame then stores one
 * entry in the public currentGame field, which callers read afterwards. currentGame stays null
 * until getRandomGame has run at least once.
 */
package jigsaw.puzzlegames.toystory;

import android.content.Context;

import java.util.ArrayList;

/**
 * 游戏内置的推广
 */
public class Promote {

	/**
	 * Insertion order fixes the index each entry has for getRandomGame; the list is not changed
	 * after the constructor.
	 */
	private ArrayList<Game> gameList = new ArrayList<Game>();
	private Context mContext;
	public Game currentGame = null;

	public Promote(Context ctx) {
		// The context is used only to resolve string resources while the list is built.
		mContext = ctx;
		// The first text is the game's own name; the second is its category, shared by entries of
		// the same kind.
		gameList.add(new Game(mContext.getText(R.string.dora_mem),
				mContext.getText(R.string.memory), R.drawable.dora_mem_icon,
				R.drawable.dora1_mem, R.drawable.dora2_mem,
				"market://details?id=memory.goodgames.kids"));
		gameList.add(new Game(mContext.getText(R.string.dora),
				mContext.getText(R.string.puzzle), R.drawable.dora_icon,
				R.drawable.dora1, R.drawable.dora2,
				"market://details?id=jigsaw.puzzlegames.puzzle"));
		gameList.add(new Game(mContext.getText(R.string.mario),
				mContext.getText(R.string.puzzle),
				R.drawable.mario_icon,
				R.drawable.mario1,
				R.drawable.mario2,
				"market://details?id=jigsaw.puzzlegames.supermario"));		
		gameList.add(new Game(mContext.getText(R.string.princess),
				mContext.getText(R.string.puzzle),
				R.drawable.princess_icon,
				R.drawable.princess1,
				R.drawable.princess2,
				"market://details?id=jigsaw.puzzlegames.princess"));
		gameList.add(new Game(mContext.getText(R.string.fairy),
				mContext.getText(R.string.puzzle),
				R.drawable.fairy_icon,
				R.drawable.disneyfairy1,
				R.drawable.disneyfairy2,
				"market://details?id=jigsaw.puzzlegames.fairy"));
		gameList.add(new Game(mContext.getText(R.string.barbie),
				mContext.getText(R.string.puzzle),
				R.drawable.barbie_icon,
				R.drawable.barbie1,
				R.drawable.barbie2,
				"market://details?id=jigsaw.puzzlegames.barbie"));
		gameList.add(new Game(mContext.getText(R.string.bratz),
				mContext.getText(R.string.puzzle),
				R.drawable.bratz_icon,
				R.drawable.bratz1,
				R.drawable.bratz2,
				"market://details?id=jigsaw.puzzlegames.bratz"));
		gameList.add(new Game(mContext.getText(R.string.mermaid),
				mContext.getText(R.string.puzzle),
				R.drawable.mermaid_icon,
				R.drawable.mermaid1,
				R.drawable.mermaid2,
				"market://details?id=jigsaw.puzzlegames.mermaid"));
		gameList.add(new Game(mContext.getText(R.string.kitty),
				mContext.getText(R.string.puzzle),
				R.drawable.hellokitty_icon,
				R.drawable.hellokitty2,
				R.drawable.hellokitty1,
				"market://details?id=jigsaw.puzzlegames.hellokitty"));
		gameList.add(new Game(mContext.getText(R.string.family),
				mContext.getText(R.string.puzzle),
				R.drawable.familyguy_icon,
				R.drawable.familyguy1,
				R.drawable.familyguy2,
				"market://details?id=jigsaw.puzzlegames.familyguy"));
		gameList.add(new Game(mContext.getText(R.string.mariotetris),
				mContext.getText(R.string.tetris),
				R.drawable.mariotetris_icon,
				R.drawable.mariotetris1,
				R.drawable.mariotetris2,
				"market://details?id=antris.gamestorm.mario"));		
	}

	/**
	 * 随机的游戏
	 */
	public void getRandomGame() {
		int total = gameList.size();
		// Math.random gives a value in [0, 1), so the cast yields an index from 0 to total - 1;
		// for example 0.95 * 11 = 10.45 truncates to 10, the last entry. The list always holds
		// eleven entries, so get stays in range.
		int random = (int)(Math.random() * total);
		currentGame = gameList.get(random);
	}

	/**
	 * 封装的游戏对象
	 */
	public class Game {
		/**
		 * gameIcon and both preview fields are drawable resource IDs; gameUri opens the game's
		 * store page.
		 */
		public int gameIcon;
		public CharSequence gameTitle;
		public CharSequence gameContent;
		public String gameUri;
		public int gamePreview1;
		public int gamePreview2;

		/**
		 * Argument order differs from field order: name, category, icon, two previews, then URI.
		 */
		public Game(CharSequence title, CharSequence content,
				int icon, int image1, int image2, String uri) {
			gameIcon = icon;
			gameTitle = title;
			gameContent = content;
			gamePreview1 = image1;
			gamePreview2 = image2;
			gameUri = uri;
		}
	}
}
