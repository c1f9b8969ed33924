/*
 * A main-thread task that passes a setup exception to whatever callback the recorder holds when it
 * runs.
 */
package cn.lorvezo.dingbox.common.voice;

class ErrorRunnable implements Runnable {
    final PcmRecorder recorder;
    final Exception exception;

    ErrorRunnable(PcmRecorder recorder, Exception e) {
      this.recorder = recorder;
      this.exception = e;
    }

    @Override
    public void run() {
      recorder.callback.onError(exception);
    }
  }
