/*
 * Preference dialog for the resting heart rate, stored as a string through DialogPreference
 * persistence. Each time the dialog binds, the edit box is filled from the stored value, or from
 * the default resource if none is stored. OK stores the typed text if the change listener accepts
 * it, then notifies the optional listener. The assistant button closes the dialog and hands
 * control to the listener, whose result comes back through setValue.
 */
package org.ixdetix.heartmonitorfree.dialogos;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.ixdetix.heartmonitorfree.activities.R;

public class DialogoRHR extends DialogPreference
{
	public interface OnRHRDialogEventListener
	{
		void onDialogOK();
		void onAssistantClick();
	}

	private OnRHRDialogEventListener	m_cListener		= null;
	private EditText					m_cEdtRHR		= null;

	public DialogoRHR(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setDialogLayoutResource(R.layout.dialogo_rhr);
	}

	public void setOnAssistantClickListener(OnRHRDialogEventListener listener)
	{
		m_cListener = listener;
	}

	// Guarda el valor (p. ej. el del asistente) y avisa al listener de cambios
	public void setValue(int iValue)
	{
		String sValue = Integer.toString(iValue);
		// Uses callChangeListener just as the OK path does, so a preference change listener can
		// also reject a value from the assistant.
		if (callChangeListener(sValue)) persistString(sValue);
	}

	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);

		m_cEdtRHR = (EditText) view.findViewById(R.id.edtRHRValue);
		m_cEdtRHR.setText(getPersistedString(getContext().getString(R.string.default_user_rhr_value)));

		((Button) view.findViewById(R.id.btnRHRAssistant)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// El asistente sustituye al dialogo: su resultado llega por setValue()
				getDialog().dismiss();
				// The dialog is already dismissed before the assistant starts, so only setValue
				// can store its result.
				if (m_cListener != null) m_cListener.onAssistantClick();
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);

		// Cancel or back stores nothing and does not notify the listener.
		if (positiveResult)
		{
			String sValue = m_cEdtRHR.getText().toString();
			if (callChangeListener(sValue)) persistString(sValue);
			if (m_cListener != null) m_cListener.onDialogOK();
		}
	}
}
