/*
 * On device shutdown, clears the stored on flag, since the service does not survive the reboot.
 */
package taldazo.speaker.booster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShutdownReceiver
        extends BroadcastReceiver
{
    MyShared myShared;
    @Override
    public void onReceive(Context context, Intent intent)
    {
        myShared = new MyShared(context);
        myShared.setIsOn(false);
    }
}
