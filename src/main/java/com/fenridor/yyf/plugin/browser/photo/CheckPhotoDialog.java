/*
 * A bottom-sheet dialog with three buttons: take a photo, pick from the album, and cancel. Each
 * button forwards its click to a listener the caller supplies. Callers can only get the dialog
 * through Builder, which creates it up front and writes the listeners straight into its fields, so
 * they are set before show triggers onCreate. onCreate inflates the layout, sizes the window and
 * then wires the three TextViews, because findViewById only finds them once the content view is
 * set. A button click never dismisses the dialog by itself; dismissing is left to the listeners.
 */
package com.fenridor.yyf.plugin.browser.photo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenridor.yyf.plugin.browser.R;

public class CheckPhotoDialog extends Dialog {

    /**
     * Passes the dialog itself so a handler can dismiss it, along with the clicked view.
     */
    public interface OnClickListener {
        void onClick(CheckPhotoDialog dialog, View view);
    }

    public static class Builder {
        private final CheckPhotoDialog dialog;

        public Builder(Context context) {
            this.dialog = new CheckPhotoDialog(context);
        }

        public CheckPhotoDialog build() {
            return dialog;
        }

        /**
         * Each setter replaces any earlier listener, and a button whose listener is left unset
         * does nothing when clicked, because the click handlers in initView skip null listeners.
         */
        public Builder setOnAlbumClickListener(OnClickListener onAlbumClickListener) {
            dialog.onAlbumClickListener = onAlbumClickListener;
            return this;
        }

        public Builder setOnCancelClickListener(OnClickListener onCancelClickListener) {
            dialog.onCancelClickListener = onCancelClickListener;
            return this;
        }

        public Builder setOnSnapClickListener(OnClickListener onSnapClickListener) {
            dialog.onSnapClickListener = onSnapClickListener;
            return this;
        }
    }


    private CheckPhotoDialog(@NonNull Context context) {
        super(context, R.style.dialog_style);
    }

    private CheckPhotoDialog.OnClickListener onSnapClickListener;

    private CheckPhotoDialog.OnClickListener onAlbumClickListener;

    private CheckPhotoDialog.OnClickListener onCancelClickListener;


    private void initView() {
        TextView tvSnap = findViewById(R.id.tv_checker_snap);
        TextView tvAlbum = findViewById(R.id.tv_checker_album);
        TextView tvCancel = findViewById(R.id.tv_checker_cancel);

        tvSnap.setOnClickListener(view -> {
            if (onSnapClickListener != null) {
                onSnapClickListener.onClick(this, view);
            }
        });

        tvAlbum.setOnClickListener(view -> {
            if (onAlbumClickListener != null) {
                onAlbumClickListener.onClick(this, view);
            }
        });

        tvCancel.setOnClickListener(view -> {
            if (onCancelClickListener != null) {
                onCancelClickListener.onClick(this, view);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_photo_checker);

        // Stretches the window to the full screen width, lets its height follow the layout and
        // pins it to the bottom edge, so it appears as a sheet rising from below.
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attributes.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(attributes);

        // Taps outside the sheet do not close it, so a choice or cancel has to go through the
        // buttons' listeners.
        setCanceledOnTouchOutside(false);

        initView();
    }

    @Override
    public void show() {
        super.show();

        // 全屏窗体透明

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
}
