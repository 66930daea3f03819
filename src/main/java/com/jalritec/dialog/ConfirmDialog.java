/*
 * Builds and shows a dialog with a single button. The Builder creates the dialog with a fixed
 * style, and its setters store the title, content, button text and listener directly on that
 * dialog. create() then inflates the layout and copies those values into the views, so every
 * setter must be called before create() to take effect. The one cancelAble setting controls both
 * dismissal by touching outside and the back key.
 */
package com.jalritec.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zennerel.pianopk.R;

public class ConfirmDialog extends Dialog {
    private CustomDialogInterface btnSingleOnClickListener;
    private CharSequence btnText;
    private CharSequence content;
    private CharSequence title;
    /**
     * onBackPressed reads this; create() sets it from the Builder, so the default true holds until
     * then.
     */
    private boolean cancelable = true;

    private ConfirmDialog(Context context) {
        super(context);
    }

    private ConfirmDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onBackPressed() {
        if (cancelable) {
            super.onBackPressed();
        }
    }

    public static class Builder {
        private Context context;

        private boolean cancelAble = true;

        /**
         * Each Builder owns one dialog instance, so calling create() again inflates the layout
         * again on that same dialog.
         */
        private ConfirmDialog dialog;

        public Builder(Context context) {
            this.context = context;
            dialog = new ConfirmDialog(context, R.style.qq_dialog_style);
        }

        public Builder setTitle(CharSequence title) {
            dialog.title = title;
            return this;
        }

        public Builder setContent(CharSequence content) {
            dialog.content = content;
            return this;
        }

        public Builder setSingleButton(CharSequence btnText, CustomDialogInterface listener) {
            dialog.btnText = btnText;
            dialog.btnSingleOnClickListener = listener;
            return this;
        }

        public ConfirmDialog create() {
            initView();
            dialog.setCanceledOnTouchOutside(cancelAble);
            dialog.cancelable = cancelAble;
            return dialog;
        }

        public Builder setCancelAble(boolean cancelAble) {
            this.cancelAble = cancelAble;
            return this;
        }

        private void initView() {

            dialog.setContentView(R.layout.confirm_dialog);
            TextView tv_title = (TextView) dialog.findViewById(R.id.tvTitle);
            TextView tv_content = (TextView) dialog.findViewById(R.id.tvContent);
            Button btnSingle = (Button) dialog.findViewById(R.id.btnSingle);
            tv_title.setText(dialog.title);
            tv_content.setText(dialog.content);
            btnSingle.setText(dialog.btnText);

            btnSingle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click, so the listener runs once per completed tap, key or accessibility
                    // action, and not for a press abandoned by sliding off the button.
                    if (v.getId() == R.id.btnSingle) {
                        // The listener runs before dismiss(). A null listener still lets the
                        // button close the dialog.
                        if (dialog.btnSingleOnClickListener != null) {
                            dialog.btnSingleOnClickListener.onClick(v);
                        }
                        dialog.dismiss();
                    }
                }
            });

        }
    }
}
