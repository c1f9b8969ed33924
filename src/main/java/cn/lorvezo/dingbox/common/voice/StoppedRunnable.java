/*
 * Calls onStopped, then removes every pending task on the recorder's handler, dropping level
 * updates still queued.
 */
package cn.lorvezo.dingbox.common.voice;

class StoppedRunnable implements Runnable {
    final PcmRecorder recorder;

    StoppedRunnable(PcmRecorder recorder) {
      this.recorder = recorder;
    }

    @Override
    public void run() {
      this.recorder.callback.onStopped();
      this.recorder.mainHandler.removeCallbacksAndMessages(null);
    }
  }
