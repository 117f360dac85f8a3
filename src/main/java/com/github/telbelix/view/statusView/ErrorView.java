/*
 * Inflates the error layout into itself and shows a default message in its prompt TextView until a
 * caller replaces it. Every constructor runs the same setup, so the prompt exists before any
 * setter is called.
 */
package com.github.telbelix.view.statusView;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalmevex.commons.R;

public class ErrorView extends FrameLayout {
    private TextView prompt;

    public ErrorView(Context context) {
        super(context);
        initView();
    }


    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ErrorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.error_layout, this);
        prompt=findViewById(R.id.prompt);
        prompt.setText("数据错误");
    }
    public TextView getPrompt(){
        return prompt;
    }

    /**
     * 设置错误信息
     * @param errorText 错误内容文本
     */
    public void setErrorText(String errorText) {
        // Null or empty text is ignored, so the previous message (at first the default one) stays
        // on screen.
        if (prompt != null&& !TextUtils.isEmpty(errorText)) {
            prompt.setText(errorText);
        }
    }
}
