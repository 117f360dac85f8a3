/*
 * A FrameLayout that inflates the error layout into itself and keeps its prompt TextView, which
 * gets a fixed default text at construction; setErrorText replaces that text.
 */
package com.github.telbelix.mvp.view.statusView;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalmevex.commons.R;

public class ErrorView extends FrameLayout{
    private TextView prompt;

    public ErrorView(Context context) {
        super(context);
        initLayout();
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public ErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.error_layout,this);
        prompt = findViewById(R.id.prompt);
        prompt.setText("数据错误");
    }

    public TextView getPrompt() {
        return prompt;
    }

    /**
     * Null or empty text is ignored and the prompt keeps its current text, so setErrorText("")
     * leaves the default in place.
     */
    public void setErrorText(String text) {
        if (prompt!=null&&!TextUtils.isEmpty(text))
        prompt.setText(text);
    }
}
