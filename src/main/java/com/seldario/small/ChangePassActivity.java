/*
 * Changes the login password. attemptChange checks the current password, the new one and the
 * repeat in that order. It stops at the first failure with a toast and focuses that field.
 * Otherwise it shows the spinner and sends the change request through DataRequester on this
 * screen's bus. The result arrives in withChangeEvent, where success signs the user out and goes
 * to the main screen, and failure shows the first error.
 */
package com.seldario.small;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.seldario.small.data.DataRequester;
import com.seldario.small.data.ResponseUserInfo;
import com.seldario.small.data.User;
import com.orhanobut.logger.Logger;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class ChangePassActivity extends SecureActivity {
    private EditText inputPass,inputNewPass,inputNewPassAgain;
    private SwipeRefreshLayout refreshLayout;
    private Bus bus=new Bus();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pass);
        initAppBar();
        inputPass=(EditText)findViewById(R.id.input_pass);
        inputNewPass=(EditText)findViewById(R.id.input_new_pass);
        inputNewPassAgain=(EditText)findViewById(R.id.input_new_pass_again);
        // Any editor action on the last field, such as the keyboard's done key, submits the form
        // and consumes the event.
        inputNewPassAgain.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
               attemptChange();
                return true;
            }
        });
        // Used only as a busy indicator while the request is pending.
        refreshLayout=(SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
        Button button=(Button)findViewById(R.id.complete);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptChange();
            }
        });
        startManageBus(bus,this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning false means no options menu is shown.
        return false;
    }

    @Subscribe
    public void withChangeEvent(ResponseUserInfo s){
        Logger.d(s.toString());
        // Responses that arrive after the activity starts finishing are ignored.
        if(isFinishing())return;
        refreshLayout.setRefreshing(false);
        if(s.isSuccess()){
            // On success the user is signed out before MainActivity.toMain(true) is called.
            User.signOut(false);
            showToast("修改成功");
            MainActivity.toMain(true);
        }else{
            showToast("修改失败:"+s.firstError());
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void attemptChange(){
        if(!checkPass())return;
        if(!checkNewPass())return;
        if(!checkNewPassAgain())return;
        refreshLayout.setRefreshing(true);
        // Only the current and new passwords are sent, along with the cached user id. The repeat
        // is only compared locally.
        DataRequester.getInstance().changePass(bus, User.getUserInfo().id,inputPass.getText().toString(), inputNewPass.getText().toString());
    }
    private boolean checkPass(){
        String pass=inputPass.getText().toString();
        // The current and new passwords are both checked with the same MatchUtils.matchPass rule.
        if(MatchUtils.matchPass(pass))return true;
        showToast("请输入有效密码");
        inputPass.requestFocus();
        return false;
    }
    private boolean checkNewPass(){
        String pass=inputNewPass.getText().toString();
        if(MatchUtils.matchPass(pass))return true;
        showToast("请输入有效密码");
        inputNewPass.requestFocus();
        return false;
    }
    private boolean checkNewPassAgain(){
        // An exact string comparison, reached only after the new password has passed the format
        // check.
        if(inputNewPass.getText().toString().equals(inputNewPassAgain.getText().toString()))return true;
        inputNewPassAgain.requestFocus();
        showToast(R.string.error_password_not_match);
        return false;
    }
}
