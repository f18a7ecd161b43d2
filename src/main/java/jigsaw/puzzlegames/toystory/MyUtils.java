/*
 * Writes a bitmap as a JPEG at quality 100, the highest, into a JigsawPuzzle folder under external
 * storage, creating the folder when absent; write failures reach the caller as IOException.
 */
package jigsaw.puzzlegames.toystory;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 保存图片到 SD 卡的 JigsawPuzzle 目录
 */
public class MyUtils {

	static void saveFile(Bitmap bm, String fileName) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), "JigsawPuzzle");
		if (!dir.exists())
			dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, fileName));
		try {
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} finally {
			out.close();
		}
	}
}
