/*
 * Confirmation dialog shown before the running workout is cancelled. onAttach keeps the host
 * activity as listener only if it implements OnDialogResult. The positive button reports
 * onDialogContinue and the negative button reports onDialogCancel. Both buttons close the dialog,
 * and without a listener they do nothing else.
 */
package org.ixdetix.heartmonitorfree.dialogos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import org.ixdetix.heartmonitorfree.activities.R;

/**
 * Pide confirmacion antes de cancelar el entrenamiento en curso
 */
public class DialogoCancelWorkout extends DialogFragment
{
    public interface OnDialogResult{
    	void onDialogContinue();
    	void onDialogCancel();
    }
	public static DialogoCancelWorkout newInstance()
	{
        return new DialogoCancelWorkout();
    }
	
	private OnDialogResult m_cListener = null;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// A host that does not implement the interface leaves the listener null; the click
		// handlers check for that.
		if(activity instanceof OnDialogResult)
		{
			m_cListener = (OnDialogResult) activity;
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.strCancelWorkout)
			.setPositiveButton(R.string.str_continue, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(m_cListener != null) m_cListener.onDialogContinue();
				}
			})
			.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(m_cListener != null) m_cListener.onDialogCancel();
				}
			})
			.create();
	}
}
