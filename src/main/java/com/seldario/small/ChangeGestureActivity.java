/*
 * Walks the user through changing the lock pattern in three steps: confirm the stored pattern,
 * draw a new one, then draw it again. Each finished pattern arrives in onPatternDetected, which
 * either advances state or shows an error. After an error, runnable clears the pattern and
 * restores the current prompt 500 ms later. stateRes holds the prompt for the current step so that
 * the reset can restore it. The retry button appears once a new pattern is recorded and returns to
 * the draw-new step.
 */
package com.seldario.small;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gesturelock.LockPatternView;
import com.seldario.small.data.User;

import java.util.ArrayList;
import java.util.List;

public class ChangeGestureActivity extends SecureActivity implements View.OnClickListener,LockPatternView.OnPatternListener {
    private static final int STATE_INPUT_OLD=0,STATE_INPUT_NEW=1,STATE_INPUT_NEW_AGAIN=2;
    private LockPatternView lockPatternView;
    private TextView stateText;
    private Button retry;
    private int state=STATE_INPUT_OLD;
    private int stateRes=R.string.prompt_input_old_gesture;
    /**
     * The first drawing of the new pattern, kept until the second drawing confirms it.
     */
    ArrayList<LockPatternView.Cell>gesture;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_gesture);
        initAppBar();
        lockPatternView=(LockPatternView)findViewById(R.id.lock_pattern);
        lockPatternView.setOnPatternListener(this);
        stateText=(TextView)findViewById(R.id.state_text);
        retry=(Button)findViewById(R.id.retry);
        retry.setOnClickListener(this);
        retry.setClickable(false);
        retry.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Retry only resets the step. The stored first drawing is replaced when the next new
        // pattern is drawn.
        state=STATE_INPUT_NEW;
        v.setVisibility(View.INVISIBLE);
        v.setClickable(false);
        stateRes=R.string.title_set_lock;
        stateText.setText(stateRes);
        lockPatternView.clearPattern();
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
        // Patterns under four cells are rejected at every step without changing state.
        if(pattern.size()<4){//小于四个点
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            stateText.setText(R.string.lockpattern_recording_incorrect_too_short);
            handler.postDelayed(runnable,500);
        }else if(state==STATE_INPUT_OLD){//输入旧手势密码
            // Compares the stored gesture string with the drawn pattern converted by
            // patternToString.
            if(User.getGesture().equals(LockPatternView.patternToString(pattern))){
                state=STATE_INPUT_NEW;
                lockPatternView.clearPattern();
                stateRes=R.string.title_set_lock;
                stateText.setText(R.string.title_set_lock);
                lockPatternView.clearPattern();
            }else{//密码错误
                lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                stateText.setText("手势密码错误");
                handler.postDelayed(runnable,500);
            }
        }else if(state==STATE_INPUT_NEW){//输入新密码阶段，
            // Copied into its own list, so the stored first drawing does not depend on the list
            // passed in.
            gesture=new ArrayList<>(pattern);
            state=STATE_INPUT_NEW_AGAIN;
            stateRes=R.string.title_set_lock_again;
            stateText.setText(stateRes);
            lockPatternView.clearPattern();
            retry.setVisibility(View.VISIBLE);
            retry.setClickable(true);
        }else if(state==STATE_INPUT_NEW_AGAIN){//输入新密码并确认阶段
            // The pattern is saved only when the second drawing equals the first, and then the
            // screen closes.
            if(gesture.equals(pattern)){//两次密码一样
                User.saveGesture(LockPatternView.patternToString(gesture));
                finish();
            }else{
                lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                stateText.setText("手势密码错误");
                handler.postDelayed(runnable,500);
            }
        }
    }
    Runnable runnable=new Runnable() {
        @Override
        public void run() {
            // Also resets the prompt's text color, so it must run after every error display.
            lockPatternView.clearPattern();
            stateText.setText(stateRes);
            stateText.setTextColor(-6509365);
        }
    };
}
