/*
 * Tells the recorder's callback that start2 was called in a state other than READY.
 */
package cn.lorvezo.dingbox.common.voice;

class StateErrorRunnable implements Runnable {
    final PcmRecorder recorder;

    StateErrorRunnable(PcmRecorder recorder) {
      this.recorder = recorder;
    }

    @Override
    public void run() {
      this.recorder.callback.onError(new RuntimeException("stateError"));
    }
  }
