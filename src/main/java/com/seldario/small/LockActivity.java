/*
 * Locks the app behind the saved gesture. A completed pattern is turned into a string and compared
 * with User.getGesture(). A match finishes the screen. A mismatch marks the pattern wrong and
 * shows an error, and the shared handler and runnable clear the pattern and restore the prompt
 * half a second later.
 */
package com.seldario.small;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.gesturelock.LockPatternView;
import com.seldario.base.BaseActivity;
import com.seldario.small.data.User;

import java.util.List;

/**
 * Unlocks after a long pause: the saved gesture must be drawn again.
 */
public class LockActivity extends BaseActivity implements LockPatternView.OnPatternListener {
    private LockPatternView lockPatternView;
    private TextView stateText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);
        lockPatternView=(LockPatternView)findViewById(R.id.lock_pattern);
        lockPatternView.setOnPatternListener(this);
        stateText=(TextView)findViewById(R.id.state_text);
        stateText.setText("请绘制手势密码解锁");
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
        // The comparison uses the string form from patternToString, the same form
        // LockSetupActivity saves, so both screens must keep using that conversion.
        if(LockPatternView.patternToString(pattern).equals(User.getGesture())){
            // The idle clock restarts, so SecureActivity lets the user in again.
            IApplication.lastInteractionTime=System.currentTimeMillis();
            finish();
        }else{//密码错误
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            stateText.setText("手势密码错误");
            // The 500 ms delay keeps the wrong pattern and the error text on screen before
            // runnable resets them.
            handler.postDelayed(runnable,500);
        }
    }

    Runnable runnable=new Runnable() {
        @Override
        public void run() {
            lockPatternView.clearPattern();
            stateText.setText("请绘制手势密码解锁");
            stateText.setTextColor(-6509365);
        }
    };
}
