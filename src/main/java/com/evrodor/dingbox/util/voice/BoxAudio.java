/*
 * Represents one numbered audio clip stored as "<index>.pcm" in the app's cache directory. Static
 * lookup accepts only indexes 15 to 25 and scans the cache directory for a file with that exact
 * name. createNewLocalPathByIndex builds the same path and deletes any file already there, so a
 * recorder can write a fresh clip. Duration is worked out from the file's byte length whenever the
 * file exists.
 */
package com.evrodor.dingbox.util.voice;

import android.content.Context;
import android.text.TextUtils;

import com.evrodor.dingbox.util.StorageUtil;

import java.io.File;
import java.io.Serializable;

/**
 * 百宝箱的音频，文件以“序号.pcm”命名，放在缓存目录下
  */
public class BoxAudio implements Serializable {

  // 起止序号
  public static final int BOXAUDIO_START_INDEX = 15; // 起始序号
  public static final int BOXAUDIO_END_INDEX = 25; // 结束序号

  private int index;
  private String localPath;
  private int seconds;

  public static BoxAudio getBoxAudioByIndex(Context context, int index) {
    // Out-of-range indexes return null before the directory is listed, just as an in-range index
    // with no matching file does.
    if (index < BOXAUDIO_START_INDEX || index > BOXAUDIO_END_INDEX) {
      return null;
    }

    File[] cachePlayFiles = StorageUtil.getCacheDirectory(context).listFiles();
    for (File file : cachePlayFiles) {
      // Only an exact name match counts, so for index 15 the file "15.pcm" matches and "015.pcm"
      // does not.
      if ((index +".pcm").equals(file.getName())) {
        BoxAudio boxAudio = new BoxAudio();
        boxAudio.setIndex(index);
        boxAudio.setLocalPath(file.getAbsolutePath());

        return boxAudio;
      }
    }


    return null;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public void clearAudioFile() {
    if (isValid()) {
      File file = new File(localPath);
      file.delete();
    }
  }

  public void createNewLocalPathByIndex(Context context) {
    // The path is set first so that clearAudioFile deletes any old clip at this new path rather
    // than at the previous one.
    setLocalPath(StorageUtil.getCacheDirectory(context).getAbsolutePath() + File.separator + getIndex() + ".pcm");
    clearAudioFile();
  }

  public String getLocalPath() {
    return localPath;
  }

  public void setLocalPath(String localPath) {
    this.localPath = localPath;
  }

  public void setSeconds(int mSeconds) {
    this.seconds = mSeconds;
  }

  public boolean isValid() {
    return !TextUtils.isEmpty(localPath) && new File(localPath).exists();
  }

  // 音频时长（秒），按文件大小换算；文件不存在时返回已知的时长
  public int getSeconds() {
    if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
      // Byte length is divided by 32000 and rounded: 48000 bytes gives 1.5, rounded to 2; 10000
      // bytes gives 0.31, rounded to 0 and then raised to 1 below.
      seconds = Math.round(new File(localPath).length() / 32000f);
      if (seconds == 0) {
        seconds = 1; //小于1秒按1秒算
      }
    }
    return seconds;
  }
}
