/*
 * Wraps the start, binding and messaging of one Service class through Messengers. start launches
 * and binds the service. Once the connection arrives, the client registers itself so the service
 * can reply to the Handler given to the constructor. send attaches that reply Messenger to every
 * message. unbind unregisters and drops the binding, and stop only stops the service.
 */
package org.ixdetix.heartmonitorfree;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Arranca y enlaza un AbstractService, y le envia mensajes. Las respuestas del
 * servicio llegan al Handler indicado.
 */
public class ServiceManager
{
    private Context m_cContext;
    private Class<? extends Service> m_cServiceClass;
    /**
     * Wraps the caller's Handler; replies from the service arrive on it through msg.replyTo.
     */
    private Messenger m_cClientMessenger;
    /**
     * Null until onServiceConnected and after any disconnect or unbind; send checks it before
     * every call.
     */
    private Messenger m_cService = null;
    /**
     * Records what bindService returned, so unbind only calls unbindService after a binding was
     * actually accepted.
     */
    private boolean m_bBound = false;

    private ServiceConnection m_cConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            m_cService = new Messenger(service);
            try
            {
                // Registration goes through send, so the message already carries replyTo and the
                // service learns where to answer.
                send(Message.obtain(null, AbstractService.MSG_REGISTER_CLIENT));
            }
            catch (RemoteException e)
            {
                // El servicio ha caido antes de poder registrarnos
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Called when the service process goes away; later sends are dropped until the system
            // reconnects the binding.
            m_cService = null;
        }
    };

    public ServiceManager(Context cContext, Class<? extends Service> cServiceClass, Handler cIncomingHandler)
    {
        m_cContext = cContext;
        m_cServiceClass = cServiceClass;
        m_cClientMessenger = new Messenger(cIncomingHandler);
    }

    public void start()
    {
        // Starting before binding keeps the service running after unbind, until stop is called.
        m_cContext.startService(new Intent(m_cContext, m_cServiceClass));
        m_bBound = m_cContext.bindService(new Intent(m_cContext, m_cServiceClass), m_cConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Does not unbind; call unbind first, or the binding stays in place.
     */
    public void stop()
    {
        m_cContext.stopService(new Intent(m_cContext, m_cServiceClass));
    }

    public void unbind() throws RemoteException
    {
        if (m_bBound)
        {
            if (m_cService != null)
            {
                // The unregister message is only possible while connected; if the service has
                // already gone, the binding is released without it.
                send(Message.obtain(null, AbstractService.MSG_UNREGISTER_CLIENT));
            }
            m_cContext.unbindService(m_cConnection);
            m_bBound = false;
            m_cService = null;
        }
    }

    /**
     * Silently drops the message when not connected, so callers get no error before
     * onServiceConnected has run.
     */
    public void send(Message msg) throws RemoteException
    {
        if (m_cService != null)
        {
            msg.replyTo = m_cClientMessenger;
            m_cService.send(msg);
        }
    }
}
