/*
 * A hold-to-record voice button with a countdown dialog. A long press on the icon checks
 * permissions, records through PcmRecorder into the bound BoxAudio's file path and shows a dialog
 * with the input level and the seconds left. A release seen by the touch listener, or the
 * six-second timer, ends the recording through stopRecord. When the recorder reports onStopped,
 * refreshView switches the widget to its playback state and the callback receives
 * onRecordFinished. Once a file exists, a tap on the icon deletes it and a tap on the text beside
 * it plays it back.
 */
package cn.lorvezo.dingbox.common.baseWidget;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.common.dialog.AudioRecordDialog;
import cn.lorvezo.dingbox.common.voice.PcmRecorder;
import cn.lorvezo.dingbox.data.bean.BoxAudio;
import cn.lorvezo.dingbox.ui.dialog.DingToast;

public class AudioRecordButton extends LinearLayout {


    /**
     * Icon that starts recording on a long press and deletes the recording on a tap; its selector
     * background follows hasAudio().
     */
    private ImageView voiceButton;
    private TextView voiceDisplay;

    /**
     * Created once in initView and reused for every recording; shows the input level and the
     * seconds left.
     */
    AudioRecordDialog recordDialog;
    private Context context;
    /**
     * Set by setAudio and may be null; every call site checks it first.
     */
    AudioRecordCallback callback;
    /**
     * Shared by recording and playback: the long press creates one to record, and refreshView
     * replaces it with a new instance for the playback click.
     */
    PcmRecorder recorder;
    /**
     * Audio read from the display's tag when playback last started.
     */
    BoxAudio currentAudio;
    /**
     * Bound by setAudio; hasAudio(), the recording path, the duration text and the delete action
     * all read it.
     */
    BoxAudio audio;

    public interface AudioRecordCallback {

        /**
         * 录音完成
         *
         * @param audio
         */
        void onRecordFinished(BoxAudio audio);

        /**
         * audio文件删除
         */
        void onAudioDeleted();
    }

    public AudioRecordButton(Context context) {
        super(context);
        initView(context);
    }

    public AudioRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * 倒计时*
     */
    MyCountDownTimer countDownTimer;

    /**
     * Formats the whole seconds left with ding_record_time; does nothing while no dialog exists.
     */
    private void showRecordTime(final int rstSec) {
        if (recordDialog != null) {
            recordDialog.setSeconds(context.getString(R.string.ding_record_time, rstSec));
        }
    }


    /**
     * Called by both constructors. All three listeners sit on the same icon: the long press
     * records, the click deletes, and the touch listener ends a recording.
     */
    private void initView(Context context) {
        inflate(context, R.layout.ding_audio_record_layout, this);
        this.context = context;
        voiceButton = (ImageView) findViewById(R.id.voice_btn);
        voiceDisplay = (TextView) findViewById(R.id.voice_display);
        recordDialog = new AudioRecordDialog(context);

        voiceButton.setLongClickable(true);

        voiceButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.e("AudioRecordButton", "onLongClick: " );
                // An existing recording blocks a new one; returning false lets the normal click
                // run on release, and that click deletes the file.
                if (hasAudio()) {
                    return false;
                }
                if (!hasStoragePermission()) {
                    DingToast.showToast(getContext().getString(R.string.ding_no_sd_permission));
                    return false;
                }
                if (!hasRecordPermission()) {
                    DingToast.showToast(getContext().getString(R.string.ding_no_audio_permission));
                    return false;
                }
                recorder = new PcmRecorder();
                // The path comes from the bound audio, so setAudio must run before any long press.
                recorder.prepare(audio.getFilePath(), new PcmRecorder.RecordCallBack() {
                    @Override
                    public void onError(Exception e) {
                    }

                    @Override
                    public void onLevel(double db) {
                        if (recordDialog != null && recordDialog.isShowing()) {
                            if (db < 30.0) {
                                recordDialog.setIconLevel(0);
                            } else if (db < 34.5) {
                                recordDialog.setIconLevel(1);
                            } else {
                                recordDialog.setIconLevel(2);
                            }
                        }
                    }

                    @Override
                    public void onStopped() {
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                        refreshView();
                        if (callback != null) {
                            callback.onRecordFinished(audio);
                        }
                    }

                });
                // If start2 throws, neither the dialog nor the countdown starts, and the long
                // press is not consumed.
                try {
                    recorder.start2();
                } catch (Exception e) {
                    DingToast.showToast(getContext().getString(R.string.ding_no_audio_permission));
                    return false;
                }
                if (recordDialog != null) {
                    recordDialog.showAtBottom(getRootView());
                }
                // Six seconds in one-second steps: start() shows 6 at once, then 5, 4, 3, 2 and 1
                // a second apart, and when 6000 ms have passed onFinish calls stopRecord.
                final int TIME_UP = 6 * 1000; // 倒计时总时间6秒，可以自己定义
                final int TIME_INTERVAL = 1000; // 间隔时间-1秒
                // 构造CountDownTimer对象
                countDownTimer = new MyCountDownTimer(TIME_UP, TIME_INTERVAL) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        showRecordTime((int) (millisUntilFinished / 1000));
                    }

                    @Override
                    public void onFinish() {
                        stopRecord();
                    }
                }.start();

                // Consumes the long press, so no click follows the release.
                return true;
            }
        });

        voiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("AudioRecordButton", "onClick: ");
                // A tap acts only once a recording exists: it removes the file, resets the view,
                // then notifies the callback.
                if (hasAudio()) {
                    audio.deleteFile();
                    refreshView();
                    if (callback != null) {
                        callback.onAudioDeleted();
                    }
                }
            }
        });

        voiceButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A recording ends here only while hasAudio() is true; returning false keeps the
                // long-click and click handling working.
                if (hasAudio()) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP: {
                            Log.e("AudioRecordButton", "ACTION_UP: ");
                            if (recorder != null && recorder.isRecording()) {
                                stopRecord();
                            }
                        }
                        break;
                        // A cancelled gesture deletes the partial file before the recorder stops.
                        case MotionEvent.ACTION_CANCEL: {
                            if (recorder != null && recorder.isRecording()) {
                                audio.deleteFile();
                                stopRecord();
                            }
                        }
                        break;
                    }
                }

                return false;
            }
        });
    }

    /**
     * Negative durations show as 0; the HTML adds an underlined orange prompt after the formatted
     * duration.
     */
    private Spanned buildVoiceText(int duration) {
        duration = duration < 0 ? 0 : duration;
        Resources resources = this.getResources();
        String sampleText = resources.getString(R.string.ding_voice, duration);
        return Html.fromHtml(sampleText + "<u><font color=\"#ff9b00\">点击试听</font></u>");
    }

    /**
     * Stops and releases the recorder and prints any exception, so the dialog is still dismissed.
     * It is called by both the touch listener and the countdown.
     */
    final void stopRecord() {
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (recordDialog != null) {
            recordDialog.dismiss();
        }
    }


    /**
     * Switches between two states based on hasAudio(). With a file, the text shows the duration
     * and plays the audio when clicked, and the icon uses the delete selector. Without one, the
     * text is cleared and disabled, and the icon uses the record selector.
     */
    final void refreshView() {
        if (hasAudio()) {
            // A new instance replaces the recording one; the playback click below uses it through
            // this field.
            recorder = new PcmRecorder();
            voiceDisplay.setText(buildVoiceText(audio.getDuration()));
            voiceDisplay.setEnabled(true);
            voiceDisplay.setTag(audio);
            voiceDisplay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Playback starts only while recorder.isEnabled() is false, using the audio
                    // stored in the view's tag.
                    if (!recorder.isEnabled()) {
                        currentAudio = (BoxAudio) v.getTag();
                        recorder.startPlayback(currentAudio.getFilePath());
                    }
                }
            });
            voiceButton.setSelected(true);
            voiceButton.setBackgroundResource(R.drawable.ding_audio_record_del_selector);
        } else {
            voiceDisplay.setText("");
            voiceDisplay.setEnabled(false);
            voiceButton.setSelected(false);
            voiceButton.setBackgroundResource(R.drawable.ding_audio_record_selector);
        }
    }

    /**
     * An unbound widget, or a bound audio whose file is missing, counts as empty.
     */
    final boolean hasAudio() {
        return audio != null && audio.fileExists();
    }

    /**
     * Redraws right away, so a file already on disk shows as a finished recording.
     */
    public void setAudio(BoxAudio audio, AudioRecordCallback callback) {
        this.audio = audio;
        this.callback = callback;
        refreshView();
    }


    /**
     * On API 23 and above, reads the RECORD_AUDIO app-op for this app's uid and package. Only
     * MODE_IGNORED counts as denied, so ALLOWED, DEFAULT and ERRORED all return true. Below API 23
     * it returns true.
     */
    public boolean hasRecordPermission() {
        boolean canPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            AppOpsManager appOpsManager = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
            int checkResult = appOpsManager.checkOp(AppOpsManager.OPSTR_RECORD_AUDIO, android.os.Process.myUid(), getContext().getPackageName());
            if (checkResult == AppOpsManager.MODE_IGNORED) {
                canPermission = false;
            }
        }
        return canPermission;
    }

    /**
     * Same check as hasRecordPermission, for the WRITE_EXTERNAL_STORAGE app-op.
     */
    public boolean hasStoragePermission() {
        boolean canPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            AppOpsManager appOpsManager = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
            int checkResult = appOpsManager.checkOp(AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE, android.os.Process.myUid(), getContext().getPackageName());
            if (checkResult == AppOpsManager.MODE_IGNORED) {
                canPermission = false;
            }
        }
        return canPermission;
    }


    /**
     * A countdown driven by a Handler, so its callbacks run on the Looper of the thread that built
     * it. Before each tick, remaining drops by interval; once it reaches zero or less, onFinish
     * runs instead of onTick.
     */
    static abstract class MyCountDownTimer {
        final Runnable ticker;
        final Handler handler;
        long interval;
        long remaining;

        public MyCountDownTimer(long millisInFuture, final long interval) {
            remaining = millisInFuture;
            this.interval = interval;
            handler = new Handler();
            ticker = new Runnable() {
                @Override
                public void run() {
                    remaining = remaining - interval;
                    if (remaining <= 0) {
                        onFinish();
                    } else {
                        // The next tick is posted before onTick, so an onTick that calls cancel()
                        // also removes it.
                        handler.postDelayed(ticker, interval);
                        onTick(remaining);
                    }
                }
            };
        }

        abstract public void onTick(long millisUntilFinished);

        public abstract void onFinish();

        /**
         * Shows the full time at once, then schedules the first decrement one interval later.
         */
        public MyCountDownTimer start() {
            onTick(remaining);
            handler.postDelayed(ticker, interval);
            return this;
        }

        /**
         * Removes the pending tick; onFinish is not called.
         */
        public void cancel() {
            handler.removeCallbacks(ticker);
        }
    }
}
