/*
 * Records microphone audio into a raw PCM file and reports back through a callback on the main
 * thread. Calls go constructor, prepare with a path and callback, start2, stop, then release,
 * while state moves through INITIALIZING, READY, RECORDING and STOPPED, or to ERROR on misuse or
 * failure. During recording, PositionListener fills buffer each period and appends it to
 * outputStream, and a LevelMeterRunnable thread reads the same buffer to post levels.
 * startPlayback replays a file on another thread and sets enabled while it plays.
 */
package cn.lorvezo.dingbox.common.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * PCM录音机
 */
public class PcmRecorder {
  static final int MIN_BUFFER_SIZE =
      AudioRecord.getMinBufferSize(16000 / 2, AudioFormat.CHANNEL_IN_DEFAULT,
          AudioFormat.ENCODING_PCM_16BIT);

  private boolean enabled = false;
  AudioRecord audioRecord;
  private boolean keepRecording;
  /**
   * Holds the bytes returned by the latest read; PositionListener writes that many and the level
   * meter divides by it. It starts at the AudioRecord buffer size.
   */
  int lastReadSize;
  byte[] buffer;
  RecordCallBack callback;

  /**
   * Every callback is posted through this handler, so callbacks run on the main thread and
   * StoppedRunnable can clear those still queued.
   */
  Handler mainHandler = new Handler(Looper.getMainLooper());
  DataOutputStream outputStream;
  /**
   * The level meter thread waits on it.
   */
  Object lock = new Object();
  State state;

  private AudioRecord.OnRecordPositionUpdateListener positionListener =
      new PositionListener(this);

  private String filePath;

  public PcmRecorder() {
    this(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
        AudioFormat.ENCODING_PCM_16BIT);
    lock = new Object();
  }

  public PcmRecorder(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat) {
    int bitsPerSample = 8;
    if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
      bitsPerSample = 16;
    } else if (audioFormat == AudioFormat.ENCODING_PCM_8BIT) {
      bitsPerSample = 8;
    }

    try {
      int nChannels;
      if (channelConfig == AudioFormat.CHANNEL_IN_MONO
          || channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO) {
        nChannels = 1;
      } else {
        nChannels = 2;
      }

      // With 16000 Hz, 16-bit mono, framePeriod is 16000*120/1000 = 1920 frames and bufferSize is
      // 1920*2*16*1/8 = 7680 bytes, twice one period. If the device minimum is larger, bufferSize
      // becomes that minimum and framePeriod is recomputed from it, which is minimum / 4 for this
      // format.
      int timerInterval = 120;
      int framePeriod = sampleRateInHz * timerInterval / 1000;
      int bufferSize = framePeriod * 2 * bitsPerSample * nChannels / 8;
      if (bufferSize < AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat)) {
        bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        framePeriod = bufferSize / (2 * bitsPerSample * nChannels / 8);
      }
      lastReadSize = bufferSize;

      // Holds one period of samples: 1920 frames times 2 bytes, or 3840 bytes, in the default
      // case.
      buffer = new byte[framePeriod * bitsPerSample / 8 * nChannels];
      audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat,
          bufferSize);
      if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
        throw new Exception("PcmRecorder init failed");
      }

      audioRecord.setRecordPositionUpdateListener(positionListener);
      audioRecord.setPositionNotificationPeriod(framePeriod);

      state = State.INITIALIZING;

    } catch (Exception e) {
      e.printStackTrace();
      state = State.ERROR;
      if (callback != null) {
        mainHandler.post(new ErrorRunnable(this, e));
      }
    }
  }

  public synchronized void startPlayback(final String inputPath) {
    new Thread(new PlaybackRunnable(this, inputPath)).start();
  }

  /**
   * Refuses while recording or when the AudioRecord is missing or uninitialized, setting ERROR
   * without any callback. A READY recorder first closes its previous stream, and the target file
   * is then deleted if present and recreated empty, so each prepare starts a fresh recording.
   */
  public void prepare(String filePath, RecordCallBack callBack) {
    try {
      if (state == State.RECORDING || audioRecord == null
          || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
        state = State.ERROR;
        return;
      }
      if (state == State.READY) {
        outputStream.close();
      }

      this.callback = callBack;
      this.filePath = filePath;
      state = State.READY;

      File destFile = new File(filePath);
      if (destFile.exists()) {
        destFile.delete();
      }
      destFile.createNewFile();
      outputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(destFile)));

    } catch (IOException e) {
      Log.e("PcmRecorder", "-------PcmRecorder-------" + e.getMessage());
      state = State.ERROR;
      if (callBack != null) {
        mainHandler.post(new CallbackErrorRunnable(this, callBack, e));
      }
    }
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isRecording() {
    return state == State.RECORDING;
  }

  /**
   * Only READY may start. State becomes RECORDING before capture begins, so the listener and the
   * new meter thread, which both check for RECORDING, act at once; otherwise onError receives a
   * "stateError" RuntimeException.
   */
  public void start2() {
    if (state == State.READY) {
      state = State.RECORDING;
      audioRecord.startRecording();
      new Thread(new LevelMeterRunnable(this)).start();
    } else {
      state = State.ERROR;
      if (callback != null) {
        mainHandler.post(new StateErrorRunnable(this));
      }
    }
  }

  /**
   * From RECORDING it closes the file before posting onStopped, so the file is complete when the
   * callback runs. Any other state becomes ERROR; from READY the file is closed first.
   */
  public void stop() {
    keepRecording = false;
    if (state == State.RECORDING) {
      audioRecord.stop();
      try {
        outputStream.close();
      } catch (IOException e) {
        state = State.ERROR;
        if (callback != null) {
          mainHandler.post(new IoErrorRunnable(this, e));
        }
        return;
      }
      // Leaving RECORDING ends the meter thread's loop and stops the listener from writing further
      // periods.
      state = State.STOPPED;

      if (callback != null) {
        mainHandler.post(new StoppedRunnable(this));
      }
    } else {
      if (state == State.READY) {
        try {
          outputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      state = State.ERROR;
    }
  }

  /**
   * From RECORDING it stops and keeps the file, and from READY, where nothing was recorded, it
   * closes and deletes the file. The AudioRecord is then released, so a later prepare refuses
   * because the record is no longer initialized.
   */
  public void release() {

    if (state == State.RECORDING) {
      stop();

    } else if (state == State.READY) {

      try {
        outputStream.close();
      } catch (IOException e) {
        e.printStackTrace();

        if (callback != null) {
          mainHandler.post(new IoErrorRunnable(this, e));
        }
      }

      File file = new File(filePath);
      file.delete();
    }
    if (audioRecord != null) {
      audioRecord.release();
    }
  }

  public boolean isEnabled() {
    return enabled;
  }

  public enum State {INITIALIZING, READY, RECORDING, ERROR, STOPPED}

  public interface RecordCallBack {
    void onStopped();
    void onLevel(double dbLevel);
    void onError(Exception e);
  }

}
