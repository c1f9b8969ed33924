/*
 * A main-thread task posted when closing the recording file fails, which hands the IOException to
 * the recorder's current callback.
 */
package cn.lorvezo.dingbox.common.voice;

import java.io.IOException;

class IoErrorRunnable implements Runnable {
    final PcmRecorder recorder;
    final IOException exception;

    IoErrorRunnable(PcmRecorder recorder, IOException e) {
      this.recorder = recorder;
      this.exception = e;
    }

    @Override
    public void run() {
      recorder.callback.onError(exception);
    }
  }
