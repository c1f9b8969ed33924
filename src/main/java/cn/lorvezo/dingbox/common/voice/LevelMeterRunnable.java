/*
 * A background loop that, while the recorder stays RECORDING, computes a decibel level from the
 * shared buffer and posts it to the main thread about every 100 ms.
 */
package cn.lorvezo.dingbox.common.voice;

class LevelMeterRunnable implements Runnable {
    final PcmRecorder recorder;

    LevelMeterRunnable(PcmRecorder recorder) {
      this.recorder = recorder;
    }

    @Override
    public void run() {
      while (this.recorder.state == PcmRecorder.State.RECORDING) {
        long sum = 0;
        for (int i = 0; i < this.recorder.buffer.length; i++) {
          sum += this.recorder.buffer[i] * this.recorder.buffer[i];
        }
        // Each signed byte is squared and summed, then divided by the last read size; for example,
        // a sum of 1000 over 1000 bytes gives 10*log10(1) = 0.
        final double dbLevel = 10.0 * Math.log10((double) sum / (double) this.recorder.lastReadSize);
        this.recorder.mainHandler.post(new LevelPostRunnable(this, dbLevel));
        try {
          synchronized (this.recorder.lock) {
            this.recorder.lock.wait(100l);
          }
        } catch (InterruptedException e) {
        }
      }
    }
  }
