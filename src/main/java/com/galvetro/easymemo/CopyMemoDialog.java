/*
 * Shows a memo's text in a dialog with OK and cancel buttons; OK calls the listener's onConfirm
 * and then dismisses, cancel only dismisses, and the dialog itself copies nothing.
 */
package com.galvetro.easymemo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CopyMemoDialog extends Dialog implements View.OnClickListener {
    Context context;
    String memoText;
    int memoType;
    OnCopyConfirmListener listener;

    public interface OnCopyConfirmListener {
        public void onConfirm ();
    }

    /**
     * Only stores its arguments; the views are inflated and filled in onCreate.
     */
    public CopyMemoDialog (Context context, OnCopyConfirmListener listener, int theme, String text, int type) {
        super(context, theme);
        memoText = text;
        this.listener = listener;
        this.context = context;
        memoType = type;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mmdialog_copy_ok_btn:
                // The listener runs before dismiss, while the dialog is still on screen.
                listener.onConfirm();
                dismiss();
                break;
            case R.id.mmdialog_copy_cancel_btn:
                dismiss();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.copymemo_dialog);
        setTitle(context.getResources().getString(R.string.label_copymemo));
        TextView txt = (TextView) findViewById(R.id.mmdialog_copy_textview);
        txt.setText(memoText);

        // Both buttons share this dialog as click listener, and onClick tells them apart by id.
        Button btn = (Button) findViewById(R.id.mmdialog_copy_ok_btn);
        btn.setOnClickListener(this);
        btn = (Button) findViewById(R.id.mmdialog_copy_cancel_btn);
        btn.setOnClickListener(this);
    }
}
