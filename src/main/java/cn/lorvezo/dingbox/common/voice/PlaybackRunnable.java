/*
 * Plays a raw 16-bit mono 16000 Hz PCM file through a streaming AudioTrack on the thread started
 * by PcmRecorder.startPlayback. The file is read in chunks sized to the track's minimum buffer,
 * each sample is byte-swapped, and each chunk is written to the track until the stream reports
 * nothing left. The recorder's enabled flag marks the playback as active.
 */
package cn.lorvezo.dingbox.common.voice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

class PlaybackRunnable implements Runnable {
    final PcmRecorder recorder;
    final String path;

    PlaybackRunnable(PcmRecorder recorder, String inputPath) {
      this.recorder = recorder;
      this.path = inputPath;
    }

    @Override
    public void run() {
      // enabled stays true while playback runs and is cleared when playback finishes
      // or fails.
      recorder.setEnabled(true);

      int minBufferSize = AudioTrack.getMinBufferSize(16000,
          AudioFormat.CHANNEL_CONFIGURATION_MONO,
          AudioFormat.ENCODING_PCM_16BIT);
      // The minimum size is in bytes and each sample takes two, so a 4096-byte minimum gives
      // chunks of 2048 samples.
      short[] samples = new short[minBufferSize / 2];

      DataInputStream dis = null;
      AudioTrack audioTrack = null;
      try {
        dis = new DataInputStream(
            new BufferedInputStream(new FileInputStream(path)));

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
            16000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
            AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);

        audioTrack.play();
        // Reads the file in chunks of up to samples.length samples until no bytes remain.
        while (dis.available() > 0) {
          int i = 0;
          // Samples are stored little-endian; DataInputStream reads big-endian
          while (dis.available() > 0 && i < samples.length) {
            samples[i] = dis.readShort();
            samples[i] = Short.reverseBytes(samples[i]);
            i++;
          }

          // Only the i samples filled are written, so a short final chunk plays no stale samples
          // left from the previous round.
          audioTrack.write(samples, 0, i);
        }
        audioTrack.stop();
        dis.close();
        audioTrack.release();
        recorder.setEnabled(false);

      } catch (Exception e) {
        // On any failure the stream and track are closed or released if they were created, and
        // enabled is cleared so the recorder does not stay marked as playing.
        Log.e("PlaybackRunnable", "Playback failed", e);
        if (dis != null) {
          try {
            dis.close();
          } catch (IOException ignored) {
          }
        }
        if (audioTrack != null) {
          audioTrack.release();
        }
        recorder.setEnabled(false);
      }
    }
  }
