/*
 * Posted to the main thread by PcmRecorder.prepare, it reports the IOException to the callback
 * captured when it was posted, not to the recorder's current callback field.
 */
package cn.lorvezo.dingbox.common.voice;

import java.io.IOException;

class CallbackErrorRunnable implements Runnable {
    final PcmRecorder recorder;
    final PcmRecorder.RecordCallBack callback;
    final IOException exception;

    CallbackErrorRunnable(PcmRecorder recorder, PcmRecorder.RecordCallBack callback, IOException e) {
      this.recorder = recorder;
      this.callback = callback;
      this.exception = e;
    }

    @Override
    public void run() {
      callback.onError(exception);
    }
  }
