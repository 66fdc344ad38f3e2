/*
 * A two-button dialog set up through chained setters before it is shown; onCreate copies the
 * stored strings into the layout and wires both buttons. The setter values are read only in
 * onCreate, so changes made after the first show do not reach the views. Each button dismisses the
 * dialog first and then calls its listener if one is set; with no listener the click only closes
 * it.
 */
package com.fenridor.uniplugin.wiget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenridor.uniplugin.nativemethod.R;

/**
 * 标题、内容和两个按钮的提示框。点击任一按钮先关闭弹框，再回调对应的监听
 */
public class SimpleDialog extends Dialog {

    public interface OnConfirmClickListener {
        void onConfirm();
    }

    public interface OnCancelClickListener {
        void onCancel();
    }

    private String title;
    private String content;
    private String positiveText;
    /**
     * Text of the second button, tv_passive, whose click leads to the cancel listener.
     */
    private String passiveText;
    private OnConfirmClickListener onConfirmClickListener;
    private OnCancelClickListener onCancelClickListener;

    public SimpleDialog(@NonNull Context context) {
        // The dialog_style theme is taken from the module's resources.
        super(context, R.style.dialog_style);
        // 只能通过按钮关闭，保证每次都有回调
        setCancelable(false);
    }

    public SimpleDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public SimpleDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public SimpleDialog setPositiveText(String positiveText) {
        this.positiveText = positiveText;
        return this;
    }

    public SimpleDialog setPassiveText(String passiveText) {
        this.passiveText = passiveText;
        return this;
    }

    public SimpleDialog setOnConfirmClickListener(OnConfirmClickListener listener) {
        this.onConfirmClickListener = listener;
        return this;
    }

    public SimpleDialog setOnCancelClickListener(OnCancelClickListener listener) {
        this.onCancelClickListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide tv_title, tv_content, tv_positive and tv_passive for the lookups
        // below; a null title or content shows as empty text.
        setContentView(R.layout.dialog_simple);

        ((TextView) findViewById(R.id.tv_title)).setText(title);
        ((TextView) findViewById(R.id.tv_content)).setText(content);
        TextView tvPositive = findViewById(R.id.tv_positive);
        TextView tvPassive = findViewById(R.id.tv_passive);
        tvPositive.setText(positiveText);
        tvPassive.setText(passiveText);

        tvPositive.setOnClickListener(view -> {
            // Dismissing first means the listener runs with the dialog already closing, so it can
            // show another dialog or finish the activity.
            dismiss();
            if (onConfirmClickListener != null) {
                onConfirmClickListener.onConfirm();
            }
        });
        tvPassive.setOnClickListener(view -> {
            dismiss();
            if (onCancelClickListener != null) {
                onCancelClickListener.onCancel();
            }
        });
    }
}
