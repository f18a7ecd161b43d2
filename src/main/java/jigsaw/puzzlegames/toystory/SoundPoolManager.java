/*
 * Loads registered sound resources into a SoundPool and plays or stops them at the music-stream
 * volume captured at construction. Every sound must be registered with addSound before startSound,
 * which sizes the pool to that count and loads each one. playSound looks up the load handle and
 * records the returned stream so stopSound(int) can stop it. stopSound() releases the pool, so
 * startSound must run again before further playback.
 */
package jigsaw.puzzlegames.toystory;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 音效池管理
 */

public class SoundPoolManager {
	private Context context;
    //设置音频流的合适的音量大小
    //AudioManager的STREAM_MUSIC指示我们处理的是媒体类型的声音流，音量由硬件按钮控制
    //下面是AudioManager对象初始化，和获得音频流当前音量
	AudioManager mgr;
    float streamVolume;
    private SoundPool soundPool;//声音池
    private HashMap<Integer, Integer> handles; //保存播放对应资源和触发码
    private HashMap<Integer, Boolean> sounds; //存放将播放的资源的id及是否循环播放的标志
    private HashMap<Integer, Integer> streams = new HashMap<Integer, Integer>(); //保存资源最近一次播放的流
    
    public SoundPoolManager(Context context) {
    	this.context = context;
    	sounds = new HashMap<Integer, Boolean>();
        handles = new HashMap<Integer, Integer>();
        mgr =  (AudioManager)context.getSystemService(Context.AUDIO_SERVICE); 
    	// Volume as a fraction of the maximum, e.g. level 7 of 15 gives about 0.47; it is read
    	// once, so later volume changes are not picked up.
    	streamVolume = (float) mgr.getStreamVolume(AudioManager.STREAM_MUSIC) / mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);  
    }

    public void addSound(int resid,boolean isLooping) {
        sounds.put(resid, isLooping);
    }

    public void startSound() {
        // 初始化声音池, 支持总数， 是音频流类型，源品质
        soundPool = new SoundPool(sounds.size(), AudioManager.STREAM_MUSIC, 100);
        Iterator<Integer> it = sounds.keySet().iterator();
        while (it.hasNext()) {
            int soundid = it.next();
            int soundhandle = soundPool.load(context, soundid, 1);
            handles.put(soundid, soundhandle);
        }
    }

    public void stopSound() {
    	try {
    		Iterator<Integer> it = sounds.keySet().iterator();
	        while (it.hasNext()) {
	            int soundid = it.next();
	            soundPool.pause(handles.get(soundid));
	            soundPool.stop(handles.get(soundid));
	        }
    	} catch (Exception ex) {    		
    	} finally {
    		// The release sits in finally so the pool is freed even when stopping throws.
    		try {
		    	soundPool.release();
	    	}
	    	catch (Exception ex) {
	    		// Ignore any errors
	    	}
    	}
    }

    public void stopSound(int resid) {
    	try {
    		// Uses the stream ID from the latest playSound for this resource; a resource never
    		// played unboxes null, and the exception is ignored.
    		soundPool.stop(streams.get(resid));
    	} catch (Exception ex) {
    		// Ignore any errors
    	}
    }

    public void playSound(int resid) {
    	if (Jigsaw.isSound()) {    	
	    	
	    	try {
		        // A loop count of -1 repeats until stopped and 0 plays once, chosen by the flag
		        // given to addSound; any failure, such as an unregistered resource or playing
		        // before startSound, is silently skipped.
		        streams.put(resid, soundPool.play(handles.get(resid)//获取声音速源
		        		,streamVolume, streamVolume//设置左右声道音量，
		        		,1,sounds.get(resid) ? -1 : 0, 1.0f));//设置优先级，循环次数，播放速度
	    	}
	    	catch (Exception ex) {
	    		// Ignore any errors
	    	}
    	}
    }
}
