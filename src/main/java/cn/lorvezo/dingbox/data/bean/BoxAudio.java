/*
 * Represents a box voice clip stored as "<id>.pcm" in the audio directory from StorageUtils.
 * findAudioById scans that directory for an existing clip, resetStoragePath points an instance at
 * its slot and clears any old file, and getDuration estimates length from file size and caches the
 * last result.
 */
package cn.lorvezo.dingbox.data.bean;

import android.content.Context;
import android.text.TextUtils;

import cn.lorvezo.dingbox.utils.StorageUtils;

import java.io.File;
import java.io.Serializable;

public class BoxAudio implements Serializable {
    private int audioId;
    private String filePath;
    private int duration;

    public static BoxAudio findAudioById(Context context, int audioId) {
        // Only ids 15 to 25 are looked up, the same range MedPlan.nextFreeSlot hands out; any
        // other id returns null without touching disk.
        if (audioId < 15 || audioId > 25) {
            return null;
        }
        String filename = audioId + ".pcm";
        for (File file : StorageUtils.getAudioDir(context).listFiles()) {
            if (filename.equals(file.getName())) {
                BoxAudio audio = new BoxAudio();
                audio.setAudioId(audioId);
                audio.setFilePath(file.getAbsolutePath());
                // Duration is not set here; getDuration computes it on demand.
                return audio;
            }
        }
        return null;
    }

    public int getAudioId() {
        return audioId;
    }

    public void setAudioId(int audioId) {
        this.audioId = audioId;
    }

    public void resetStoragePath(Context context) {
        String name = StorageUtils.getAudioDir(context).getAbsolutePath() + File.separator + getAudioId() + ".pcm";
        setFilePath(name);
        deleteFile();
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void deleteFile() {
        if (fileExists()) {
            new File(filePath).delete();
        }
    }


    public boolean fileExists() {
        return !TextUtils.isEmpty(filePath) && new File(filePath).exists();
    }

    // 按文件字节数估算秒数，最少为1
    public int getDuration() {
        if(!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
            // Example: a 64000-byte file gives 2, and a 10000-byte file rounds to 0 and is raised
            // to 1.
            duration = Math.round(new File(filePath).length()/32000f);
            if(duration == 0) {
                duration = 1;
            }
            return duration;
        }
        // Without a file, returns the last computed value, or 0 if none was ever computed.
        return duration;
    }
}
