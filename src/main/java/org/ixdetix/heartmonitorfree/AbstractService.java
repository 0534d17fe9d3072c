package org.ixdetix.heartmonitorfree;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

/**
 * Clients bind, then register their replyTo messenger to receive everything passed to send.
 */
public abstract class AbstractService extends Service implements Handler.Callback
{

    /** Keeps track of all current registered clients. */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();

    /** Sent by a client to register its replyTo messenger. */
    static final int MSG_REGISTER_CLIENT = 9991;

    /** Sent by a client to unregister its replyTo messenger. */
    static final int MSG_UNREGISTER_CLIENT = 9992;

    public static final int MSG_REGISTER_FINISH = 9993;

    /**
     * Target we publish for clients to send messages to.
     * */
    final Messenger mMessenger = new Messenger(new android.os.Handler(this));

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Subclass start-up runs after the base service is created.
        onStartService();
    }

    public abstract void onStartService();

    public abstract void onStopService();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Return the interface to Messenger's Binder.
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        onStopService();

        Log.i("MyService","Service Stopped.");
    }

    protected void send(Message pMessage)
    {
        for (int iClient = mClients.size() -1; iClient >= 0 ; iClient--)
        {
            try {
                // Each client gets its own copy, since one Message cannot be delivered twice; the
                // caller keeps pMessage.
                mClients.get(iClient).send(Message.obtain(pMessage));
            } catch (RemoteException e) {
                // The client is dead. Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(iClient);
            }
        }
    }

    public abstract void onReceiveMessage(Message msg);

    @Override
    public boolean handleMessage(Message msg)
    {
        boolean lbResult = false;

        switch (msg.what) {
            case MSG_REGISTER_CLIENT:
                // Registering twice adds the messenger twice, so it gets every broadcast twice;
                // unregister removes one entry.
                mClients.add(msg.replyTo);
                Message lcResponse = Message.obtain();
                lcResponse.what = MSG_REGISTER_FINISH;
                try {
                    // Only the registering client is told it has finished registering; if that
                    // fails, it is dropped at once.
                    msg.replyTo.send(lcResponse);
                } catch (RemoteException e) {
                    mClients.remove(msg.replyTo);
                }
                break;
            case MSG_UNREGISTER_CLIENT:
                mClients.remove(msg.replyTo);
                break;
            default:
                // Every other code goes to the subclass, and the result stays false either way.
                onReceiveMessage(msg);
                break;
        }

        return lbResult;
    }
}
