package org.ixdetix.heartmonitorfree;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler que guarda una referencia debil a su destinatario, para no retenerlo
 * mientras queden mensajes pendientes.
 */
public abstract class WeakReferenceHandler<T> extends Handler
{
    private final WeakReference<T> m_cReference;

    public WeakReferenceHandler(T cReference)
    {
        super(Looper.getMainLooper());
        m_cReference = new WeakReference<T>(cReference);
    }

    @Override
    public void handleMessage(Message msg)
    {
        T cReference = m_cReference.get();
        if (cReference != null)
        {
            handleMessage(cReference, msg);
        }
    }

    public abstract void handleMessage(T cReference, Message msg);
}
