/*
 * Shows a countdown label, the message followed by the seconds left, refreshed each second by
 * Android's CountDownTimer.
 */
package in.calvelio.rummyvilla.timer;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * Counts down by seconds in a text view: the message followed by the seconds left.
 */
public class TajCountDownTimer extends CountDownTimer {

    private final TextView mTimerTv;
    private final String mTimerMsg;

    public TajCountDownTimer(int seconds, TextView timerTv, String timerMsg) {
        super(seconds * 1000L, 1000);
        mTimerTv = timerTv;
        mTimerMsg = timerMsg;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Rounds up: with 2400 ms left, (2400 + 999) / 1000 = 3. The first tick therefore shows
        // the full count rather than one less.
        showSeconds((millisUntilFinished + 999) / 1000);
    }

    @Override
    public void onFinish() {
        showSeconds(0);
    }

    private void showSeconds(long seconds) {
        mTimerTv.setText(String.format("%s %ds", mTimerMsg, seconds));
    }
}
