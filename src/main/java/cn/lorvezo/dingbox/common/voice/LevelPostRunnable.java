/*
 * Delivers one level value, computed on the meter thread, to the recorder callback's onLevel on
 * the main thread.
 */
package cn.lorvezo.dingbox.common.voice;

class LevelPostRunnable implements Runnable {
    final LevelMeterRunnable outer;
    final double level;

    LevelPostRunnable(LevelMeterRunnable levelMeterRunnable, double dbLevel) {
      this.outer = levelMeterRunnable;
      this.level = dbLevel;
    }

    @Override
    public void run() {
      this.outer.recorder.callback.onLevel(level);
    }
  }
