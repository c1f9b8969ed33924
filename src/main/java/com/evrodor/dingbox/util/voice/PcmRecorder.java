/*
 * Records microphone PCM into a file and plays PCM files back. A recording needs this call order:
 * construct, setOutputFileAndCallBack (opens the output stream and sets READY), start (sets
 * RECORDING), then stop and release. While recording, each periodic notification from AudioRecord
 * reads into the shared buffer and appends those bytes to the stream. A separate thread reads the
 * same buffer about every 100 ms to compute a volume level. All callbacks are posted to the main
 * looper. play runs on its own thread and does not depend on the recording state.
 */
package com.evrodor.dingbox.util.voice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PcmRecorder {
  /**
   * Milliseconds per position notification; the constructor turns it into a frame count for
   * AudioRecord.
   */
  public static final int TIMER_INTERVAL = 120;
  private AudioRecord audioRecorder;

  private RecordCallBack recordCallback;
  /**
   * Shared between the notification listener, which fills it, and the volume thread, which reads
   * it without locking.
   */
  private byte[] buffer;

  private DataOutputStream dos;

  /**
   * Starts as the record buffer size, then holds the byte count of the most recent read; the
   * volume thread divides by it.
   */
  private int mBuffsize;
  private boolean isGetVoiceRun; //是否处于录音状态
  Object mLock = new Object();
  private String filePath;
  private Handler mHandler = new Handler(Looper.getMainLooper());
  public static final int SAMPLES = 16000;
  public static final int CHANNEL_RECORD = AudioFormat.CHANNEL_CONFIGURATION_MONO; // 单声道
  public static final int CHANNEL_PLAY = AudioFormat.CHANNEL_CONFIGURATION_MONO; // 单声道
  public static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT; //
  static final int SAMPLE_RATE_IN_HZ = 8000;
  static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT, AUDIO_FORMAT);
  // 描述当前的录音状态
  private State state;
  private boolean isPlaying = false; // 是否正在播放文件

  // 录音监听事件
  private AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord.OnRecordPositionUpdateListener() {
    public void onMarkerReached(AudioRecord recorder) {
    }

    public void onPeriodicNotification(AudioRecord recorder) {
      if (state == State.RECORDING) {
        // Up to buffer.length bytes are read on each notification; the count is kept so that only
        // those bytes are written.
        int read = audioRecorder.read(buffer, 0, buffer.length);
        mBuffsize = read;
        try {
          dos.write(buffer, 0, read);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

  };

  public interface RecordCallBack {
    void success();

    void failed(Exception e);

    void volume(double decibel);
  }

  public enum State {
    INITIALIZING, READY, RECORDING, ERROR, STOPPED
  }

  public PcmRecorder() {
    this(MediaRecorder.AudioSource.MIC, SAMPLES, CHANNEL_RECORD, AUDIO_FORMAT);
    mLock = new Object();
  }

  public PcmRecorder(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
    // Holds 16 for 16-bit PCM and 8 for any other format; the sizes below divide it by 8.
    int bytesPerFrame = audioFormat == AUDIO_FORMAT ? 16 : 8;
    try {
      int channelnums = (channelConfig == AudioFormat.CHANNEL_IN_MONO || channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO) ? 1
          : 2;
      // Defaults traced: 16000 Hz × 120 ms / 1000 = 1920 frames; 1920 × 2 × 16 × 1 / 8 = 7680
      // bytes for mono 16-bit.
      int frames = sampleRate * TIMER_INTERVAL / 1000;
      int buffsize = frames * 2 * bytesPerFrame * channelnums / 8;
      // The larger of the computed size and the platform minimum is used, so AudioRecord is never
      // given less than it accepts.
      int lenBuff = (buffsize) < AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat) ? AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat) : buffsize;

      // Frames are recomputed from the final size so the notification period matches it: 7680 /
      // (16 × 2 × 1 / 8) = 1920 frames.
      frames = lenBuff / (bytesPerFrame * 2 * channelnums / 8);
      mBuffsize = lenBuff;

      // One notification period's worth of bytes, half the record buffer: 1920 × 16 / 8 × 1 = 3840
      // bytes.
      buffer = new byte[frames * bytesPerFrame / 8 * channelnums];
      audioRecorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, lenBuff);
      if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
        throw new Exception("PcmRecorder init failed");
      }
      audioRecorder.setRecordPositionUpdateListener(updateListener);
      audioRecorder.setPositionNotificationPeriod(frames);

      state = State.INITIALIZING;
    } catch (final Exception e) {
      e.printStackTrace();
      state = State.ERROR;
      // No callback can have been set yet during construction, so a failure here shows only as
      // state ERROR.
      if (recordCallback != null) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            recordCallback.failed(e);
          }
        });
      }
    }
  }

  public boolean getVoicePlaying() {
    return isPlaying;
  }

  public boolean isRecording() {
    return state == State.RECORDING;
  }

  /**
   * The lock covers only starting the thread, so overlapping calls each start their own playback
   * thread.
   */
  public synchronized void play(final String path) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        setVoicePlaying(true);
        int bufsize = AudioTrack.getMinBufferSize(SAMPLES, CHANNEL_PLAY, AUDIO_FORMAT);
        short[] buffer = new short[bufsize / 2];
        DataInputStream dis = null;
        AudioTrack audioTrack = null;
        try {
          dis = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
          audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLES, CHANNEL_RECORD, AUDIO_FORMAT, bufsize, AudioTrack.MODE_STREAM);
          audioTrack.play();
          // The inner loop fills the short buffer until it is full or the file runs out, then
          // writes exactly i samples. An odd trailing byte makes readShort hit end of stream and
          // ends playback in the catch block.
          while (dis.available() > 0) {
            int i = 0;
            while (dis.available() > 0 && i < buffer.length) {
              buffer[i] = dis.readShort();
              // 大小端转换
              buffer[i] = Short.reverseBytes(buffer[i]);
              i++;
            }
            audioTrack.write(buffer, 0, i);

          }
          audioTrack.stop();
          dis.close();
          audioTrack.release();
          setVoicePlaying(false);
        } catch (Exception e) {
          Log.e(PcmRecorder.class.getSimpleName(), "-------PcmRecorder play-------" + e.getMessage());
          if (dis != null) {
            try {
              dis.close();
            } catch (IOException ignored) {
            }
          }
          if (audioTrack != null) {
            audioTrack.release();
          }
          setVoicePlaying(false);
        }
      }
    }).start();
  }

  public void release() {
    // From RECORDING the clip is finished through stop; from READY the empty output file is closed
    // and deleted. The AudioRecord is released in every case, so the instance cannot record again.
    if (state == State.RECORDING) {
      stop();
    } else if (state == State.READY) {
      try {
        dos.close();
      } catch (final IOException e) {
        e.printStackTrace();
        if (recordCallback != null) {
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              recordCallback.failed(e);
            }
          });
        }
      }
      new File(filePath).delete();
    }
    if (null != audioRecorder) {
      audioRecorder.release();
    }
  }

  public void setOutputFileAndCallBack(String filePath, RecordCallBack callBack) {
    try {
      // Calling this while recording, or on a recorder that failed to initialize, sets ERROR and
      // leaves the current file and callback in place.
      if (state != State.RECORDING && audioRecorder != null
          && audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
        // A prepared but unstarted stream is closed before the new file replaces it.
        if (state == State.READY)
          dos.close();
        // The callback is assigned before any file work, so an IOException below is reported to
        // the new callback.
        this.recordCallback = callBack;
        this.filePath = filePath;
        state = State.READY;
        File f = new File(filePath);
        // Any existing file is deleted and recreated empty, so each recording starts from zero
        // bytes.
        if (f.exists())
          f.delete();
        f.createNewFile();
        FileOutputStream os = new FileOutputStream(f);
        BufferedOutputStream bos = new BufferedOutputStream(os);
        dos = new DataOutputStream(bos);
      } else {
        state = State.ERROR;
      }
    } catch (final IOException e) {
      Log.e(PcmRecorder.class.getSimpleName(), "-------PcmRecorder-------" + e.getMessage());
      state = State.ERROR;
      if (recordCallback != null) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            recordCallback.failed(e);
          }
        });
      }
    }
  }

  public void setVoicePlaying(boolean isPlaying) {
    this.isPlaying = isPlaying;
  }

  public void start() {
    if (state == State.READY) {
      state = State.RECORDING;
      audioRecorder.startRecording();
      new Thread(new Runnable() {
        @Override
        public void run() {
          // Sums the squares of the signed byte values across the whole buffer, divides by the
          // last read count and converts to 10·log10. Example: every byte 10 over 3840 bytes gives
          // 384000 / 3840 = 100, which is 20. An all-zero buffer gives log10(0), negative
          // infinity. The loop ends once state leaves RECORDING.
          while (state == State.RECORDING) {
            long v = 0;
            for (int i = 0; i < buffer.length; i++) {
              v += buffer[i] * buffer[i];
            }
            final double times = (double) v / mBuffsize;
            final double volume = 10 * Math.log10(times);
            mHandler.post(new Runnable() {
              @Override
              public void run() {
                recordCallback.volume(volume);
              }
            });
            synchronized (mLock) {
              try {
                mLock.wait(100);
              } catch (InterruptedException e) {
              }
            }
          }
        }
      }).start();
    } else {
      state = State.ERROR;
      if (recordCallback != null) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            recordCallback.failed(new RuntimeException("stateError"));
          }
        });
      }
    }
  }

  public void stop() {
    isGetVoiceRun = false;
    // Only RECORDING is finalized; any other state becomes ERROR and success is never posted.
    // From READY the file is closed first.
    if (state == State.RECORDING) {
      audioRecorder.stop();
      try {
        dos.close();
      } catch (final IOException e) {
        state = State.ERROR;
        if (recordCallback != null) {
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              recordCallback.failed(e);
            }
          });
        }
        return;
      }
      state = State.STOPPED;
      if (recordCallback != null) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            recordCallback.success();
            // Clears everything still queued on this handler, such as pending volume updates, once
            // success has been delivered.
            mHandler.removeCallbacksAndMessages(null);
          }
        });
      }
    } else {
      if (state == State.READY) {
        try {
          dos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      state = State.ERROR;
    }
  }

}
