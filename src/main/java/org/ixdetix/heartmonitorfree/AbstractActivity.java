/*
 * A base activity that sends Message objects to its subclass's handleMessage through a nested
 * handler built in the constructor.
 */
package org.ixdetix.heartmonitorfree;

import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

public abstract class AbstractActivity extends AppCompatActivity implements Handler.Callback
{
    /**
     * Built in the constructor, so it exists before onCreate runs.
     */
    protected AbstractActivity.IncomingHandler m_cIncomingHandler;

    private static class IncomingHandler extends WeakReferenceHandler<AbstractActivity>
    {
        public IncomingHandler(AbstractActivity cActivity)
        {
            super(cActivity);
        }

        @Override
        public void handleMessage(AbstractActivity cActivity, Message msg)
        {
            // The boolean from the subclass is ignored here.
            cActivity.handleMessage(msg);
        }
    }

    public AbstractActivity()
    {
        m_cIncomingHandler = new AbstractActivity.IncomingHandler(this);
    }

    public abstract boolean handleMessage(Message msg);
}
