/*
 * Records a new unlock gesture in two steps tracked by state. The first valid draw is copied into
 * gesture and the prompt switches to the confirm text, and the second draw is compared with it. A
 * match saves the pattern's string form through User.saveGesture and finishes. A too-short draw or
 * a mismatch shows an error, and runnable later clears the view and shows the prompt held in
 * stateRes.
 */
package com.seldario.small;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.gesturelock.LockPatternView;
import com.seldario.base.BaseActivity;
import com.seldario.small.data.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the gesture: draw it, then draw it again. It is saved only when both entries match; a
 * mismatch starts over.
 */
public class LockSetupActivity extends BaseActivity implements LockPatternView.OnPatternListener {
    private static final int STATE_INPUT_NEW=1,STATE_INPUT_NEW_AGAIN=2;
    private LockPatternView lockPatternView;
    private TextView stateText;
    private int state=STATE_INPUT_NEW;
    /**
     * Holds the prompt for the current step, so runnable can put it back after an error message
     * has replaced it.
     */
    private int stateRes=R.string.title_set_lock;
    ArrayList<LockPatternView.Cell>gesture;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_setup);
        initAppBar();
        lockPatternView=(LockPatternView)findViewById(R.id.lock_pattern);
        lockPatternView.setOnPatternListener(this);
        stateText=(TextView)findViewById(R.id.state_text);
        stateText.setText(stateRes);
    }

    @Override
    public void onPatternStart() {

    }

    @Override
    public void onPatternCleared() {

    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

    }

    Handler handler=new Handler();
    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        // The length check comes first, so a short draw is rejected in either step without
        // changing state. For example, three cells drawn on the confirm step keep the first entry
        // and simply ask again.
        if(pattern.size()<4){//小于四个点
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            stateText.setText(R.string.lockpattern_recording_incorrect_too_short);
            handler.postDelayed(runnable,500);
        }else if(state==STATE_INPUT_NEW){//第一次输入
            // Keeps its own copy of the first entry for the equals check on the second draw.
            gesture=new ArrayList<>(pattern);
            state=STATE_INPUT_NEW_AGAIN;
            stateRes=R.string.title_set_lock_again;
            stateText.setText(stateRes);
            lockPatternView.clearPattern();
        }else if(gesture.equals(pattern)){//两次密码一样
            User.saveGesture(LockPatternView.patternToString(gesture));
            finish();
        }else{//两次不一样，重新设置
            state=STATE_INPUT_NEW;
            stateRes=R.string.title_set_lock;
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            stateText.setText("两次手势密码不一致");
            handler.postDelayed(runnable,500);
        }
    }
    /**
     * Runs 500 ms after an error: it clears the pattern and restores the prompt for the current
     * step.
     */
    Runnable runnable=new Runnable() {
        @Override
        public void run() {
            lockPatternView.clearPattern();
            stateText.setText(stateRes);
            stateText.setTextColor(-6509365);
        }
    };
}
