/*
 * Wraps a two-button dialog that shows the given title and content. Both the ensure and cancel
 * buttons route to this object's onClick, which closes the dialog and reports true or false to the
 * OnEnsureListener. Touching outside does not close it.
 */
package com.jalritec.menu;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zennerel.pianopk.R;

public class DialogCreator implements View.OnClickListener {
	private Dialog dialog;
	private TextView dialog_title;
	private TextView dialog_content;

	private OnEnsureListener onEnsureListener;

	public DialogCreator(Context context,String title,String content) {
		dialog = new Dialog(context,R.style.qq_dialog_style);
		dialog.setContentView(R.layout.system_dialog);
		dialog_title = (TextView) dialog.findViewById(R.id.dialog_title);
		dialog_content = (TextView) dialog.findViewById(R.id.dialog_content);
		View btn_ensure = dialog.findViewById(R.id.dialog_ensure);
		View btn_cancel = dialog.findViewById(R.id.dialog_cancel);
		btn_ensure.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		dialog.setCanceledOnTouchOutside(false);
		initDataSet(title,content);
	}

	public void setOnEnsureListener(OnEnsureListener onEnsureListener) {
		this.onEnsureListener = onEnsureListener;
	}

	private void initDataSet(String title,String content) {
		dialog_title.setText(title);
		dialog_content.setText(content);
	}

	/**
	 * Each call looks the button up again and casts the view to Button.
	 */
	public void setEnsureButtonText(CharSequence content) {
		Button btn_ensure = (Button) dialog.findViewById(R.id.dialog_ensure);
		btn_ensure.setText(content);
	}

	public void setCanelButtonText(CharSequence content) {
		Button btn_cancel = (Button) dialog.findViewById(R.id.dialog_cancel);
		btn_cancel.setText(content);
	}

	public void showDialog() {
		if (dialog != null) {
			dialog.show();
		}
	}
	
	public void dismissDialog(){
		if(dialog!=null){
			dialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		int resID = v.getId();
		// The dialog is dismissed before the listener gets true for ensure or false for cancel. A
		// null listener just closes it.
		if (resID == R.id.dialog_ensure) {
			dismissDialog();
			if (onEnsureListener!=null) {
				onEnsureListener.ensure(true);
			}
		}else if(resID ==R.id.dialog_cancel){
			dismissDialog();
			if(onEnsureListener!=null){
				onEnsureListener.ensure(false);
			}
		}
	}

}
