/*
 * A progress dialog with no dimming and a transparent window background, so only the inflated
 * layout's content shows over the screen. Cancel behaviour and the cancel listener come from the
 * constructor, and onCreate builds the content view.
 */
package name.galvirex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import net.belsalin.tut.R;

public class TSDMProgressDialog extends AlertDialog {
	Context context;
	View contentView;

	public TSDMProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taps outside the dialog never dismiss it; whether back-press cancels still follows the
		// constructor's cancelable flag.
		this.setCanceledOnTouchOutside(false);
		getWindow().setDimAmount(0f);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		contentView = LayoutInflater.from(context).inflate(R.layout.dialog_tsdm_progress, null);
		setContentView(contentView);
	}

}
