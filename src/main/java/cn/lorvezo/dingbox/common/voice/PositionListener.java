/*
 * An audio callback that, on each periodic notification while recording, reads one period into the
 * recorder's buffer and appends the bytes read to the output file.
 */
package cn.lorvezo.dingbox.common.voice;

import android.media.AudioRecord;

import java.io.IOException;

class PositionListener implements AudioRecord.OnRecordPositionUpdateListener {
    final PcmRecorder recorder;

    PositionListener(PcmRecorder r) {
      this.recorder = r;
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {
    }

    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
      if (this.recorder.state == PcmRecorder.State.RECORDING) {
        this.recorder.lastReadSize = this.recorder.audioRecord.read(this.recorder.buffer, 0, this.recorder.buffer.length);
        try {
          // Write errors are only printed, so recording continues and the next period is still
          // attempted.
          this.recorder.outputStream.write(this.recorder.buffer, 0, this.recorder.lastReadSize);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }
