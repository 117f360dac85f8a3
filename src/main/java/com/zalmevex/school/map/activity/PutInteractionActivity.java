/*
 * Lets the user write a post for a polygon and send it through the presenter. Tapping the put view
 * checks the text, then calls sendMessage with the user code, the polygonid extra and the message.
 * Results come back through sendError, which only shows the message, or through sendSuccess, which
 * announces the post on the default EventBus and closes the screen.
 */
package com.zalmevex.school.map.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseActivity;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.presenter.PutInteractionPresenter;
import com.zalmevex.school.map.utils.UserUtils;
import com.zalmevex.school.map.viewInterface.PutInteractionInterface;

import org.greenrobot.eventbus.EventBus;

public class PutInteractionActivity extends BaseActivity implements View.OnClickListener ,PutInteractionInterface{
    private TextView textSend,textLeft;
    private EditText editMessage;
    private PutInteractionPresenter presenter;
    private long polygonid;
    @Override
    public int getLayout() {
        return R.layout.activity_put_interaction;
    }

    @Override
    public BasePresenter initData() {
        presenter = new PutInteractionPresenter(this);
        // A missing extra gives 0.
        polygonid = getIntent().getLongExtra("polygonid",0);
        return presenter;
    }

    @Override
    public void initView(View view) {
        setTitle("发布动态");
        hideToolBar();
        textLeft = findViewById(R.id.btn_left);
        editMessage = findViewById(R.id.message);
        textSend = findViewById(R.id.put);
        textSend.setOnClickListener(this);
        textLeft.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_left) {
            finish();
        } else if (id == R.id.put) {
            // Only exactly empty text is refused, so text made only of spaces is still sent.
            if(editMessage.getText().toString().equals(""))
                ToastUtil.showShortError(getContext(),"发送内容不能为空");
            else presenter.sendMessage(UserUtils.getUserCode(getContext()),polygonid,editMessage.getText().toString());
        }
    }

    @Override
    public void sendError(String message) {
        ToastUtil.showShortError(getContext(),message);
    }

    @Override
    public void sendSuccess() {
        ToastUtil.showShortTrue(getContext(),"发送成功");
        // Subscribers on the default bus that take a String receive the text sendSuccess as the
        // signal. It is posted before the screen finishes.
        EventBus.getDefault().post("sendSuccess");
        getActivity().finish();
    }
}
