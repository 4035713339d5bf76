/*
 * Foreground service that applies the stored speaker and bass boost to audio effects on session 0.
 * onCreate posts the ongoing notification, registers for MainActivity's local broadcast and for
 * device shutdown, builds the effects and applies the stored values. Each broadcast just rereads
 * MyShared and ignores the intent's extras. Speaker boost goes to a LoudnessEnhancer when one can
 * be created, otherwise to a shaped equalizer curve, and bass goes straight to BassBoost.
 * onDestroy releases everything and clears the stored on flag.
 */
package taldazo.speaker.booster;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class MyService extends Service {
    public static String MSERVICEBROADCASTRECEIVERACTION = "taldazo.speaker.booster_8485939390684";
    final static int SERVICE_ID = 5517;
    /**
     * Effect priority for Equalizer and BassBoost; a higher priority wins control when other apps
     * attach effects to the same session.
     */
    private static final int PRIORITY = 87654325;
    static Context context;
    MyShared myShared;
    int boostValue;
    /**
     * Scale of the stored speaker boost, matching MainActivity.NOMINAL_RANGE_HIGH.
     */
    public static final int NOMINAL_RANGE_HIGH = 1500;
    Equalizer equalizer = null;
    private LoudnessEnhancer le = null;
    BassBoost bassBoost = null;
    /**
     * Factor for the LoudnessEnhancer target gain in millibels: boostValue*750/100.
     */
    public static final int LOUDNESS_RANGE = 750;
    ShutdownReceiver shutdownReceiver;
    NotificationUtils notificationUtils;


    private BroadcastReceiver mServiceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setSpeakerBoost();
            setBassBoost();
        }
    };

    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        notificationUtils = NotificationUtils.getInstance(getApplicationContext());
        // Keeps the service in the foreground under SERVICE_ID with the ongoing notification,
        // making the system less likely to kill it.
        startForeground(SERVICE_ID, notificationUtils.createInfoNotification(context.getString(R.string.booster_is_on)));

        myShared = new MyShared(getApplicationContext());
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceBroadcastReceiver,new IntentFilter(MSERVICEBROADCASTRECEIVERACTION));

        // Session 0 attaches the effects to the global output mix instead of to one player.
        equalizer = new Equalizer(PRIORITY,0);
        bassBoost = new BassBoost(PRIORITY,0);
        bassBoost.setEnabled(true);
        // LoudnessEnhancer exists from KitKat on; if it can't be created, le stays null and
        // setEqualizer falls back to the equalizer.
        if(Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT){
            try{
                le = new LoudnessEnhancer(0);
            }catch(Exception e){
                le = null;
            }
        }
        shutdownReceiver = new ShutdownReceiver();
        IntentFilter filter = new IntentFilter("android.intent.action.ACTION_SHUTDOWN");
        registerReceiver(shutdownReceiver, filter);
        // Applies the stored values now, since broadcasts only arrive for later changes.
        setSpeakerBoost();
        setBassBoost();
    }
    /**
     * If the process is killed, the system recreates the service and onCreate reapplies the stored
     * boost.
     */
    @Override
    public int onStartCommand(Intent intent, int flags,int startId){
        // run until explicitly stopped.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; MainActivity reaches it only through the local broadcast.
        return null;
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        if(le != null){
            le.release();
        }
        if(equalizer != null){
            equalizer.release();
        }
        if(bassBoost != null){
            bassBoost.release();
        }
        unregisterReceiver(shutdownReceiver);

        notificationUtils.clearNotification();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceBroadcastReceiver);


        // Clearing the flag makes MainActivity show the switch off and stop broadcasting.
        myShared.setIsOn(false);
    }
    public void setSpeakerBoost(){
        boostValue=myShared.getSpeakerBoost();
        setEqualizer();
    }
    @SuppressLint("NewApi")
    private void setBassBoost(){
        // MainActivity stores only 0 or 1000 here, which fits in a short.
        bassBoost.setStrength((short)myShared.getBassBoost());
    }
    @SuppressLint("NewApi")
    public void setEqualizer(){
        int targetGain;
        if(le!=null){
            // E.g. boost 1500 gives 11250 mB, and boost 0 gives 0, which disables the enhancer.
            targetGain = (boostValue * LOUDNESS_RANGE) / 100;
            Log.v("SpeakerBoost","setting loudness boost to "+targetGain+" in state "+ le.getEnabled() +" "+le.hasControl());
            try{
                // Toggles only when the enabled state differs from whether any gain is wanted;
                // effect exceptions are logged, not rethrown.
                if(le.getEnabled()!=targetGain>0)
                    le.setEnabled(targetGain>0);
                if(Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT){
                    le.setTargetGain(targetGain);
                }
            }catch(Exception e){
                Log.e("SpeakerBoost","le "+e);
            }
        }else {
            setEqualizer(boostValue);
        }


    }
    @SuppressLint("NewApi")
    private void setEqualizer(int boost) {
        short max = equalizer.getBandLevelRange()[1];
        short bands = equalizer.getNumberOfBands();
        if (equalizer != null) {
            // Scales boost to max, rounded to nearest, e.g. max 1500 and boost 750 give
            // (1125000+750)/1500 = 750, then clamps to 0..max.
            short level = (short)((boost*max+(NOMINAL_RANGE_HIGH/2))/NOMINAL_RANGE_HIGH);
            if(level < 0 )
                level = 0;
            if(level > max)
                level = max;
            if (level != 0) {
                equalizer.setEnabled(true);
                // lows are left flat, low-mids get half, highs get three quarters of the boost
                for (short band = 0; band < bands; band++) {
                    short bandLevel = level;
                    // getCenterFreq returns millihertz, so this is Hz; with level 800, 60 Hz stays
                    // 0, 230 Hz gets 400, 14000 Hz gets 600 and 3600 Hz gets 800.
                    int hz = equalizer.getCenterFreq(band)/1000;
                    if (hz < 150) {
                        bandLevel = 0;
                    } else if (hz < 250) {
                        bandLevel = (short)(level / 2);
                    } else if (hz > 8000) {
                        bandLevel = (short)( 3 * level / 4);
                    }
                    // A band that rejects its level is skipped so the rest still get set.
                    try{equalizer.setBandLevel(band, bandLevel);}catch(Exception ex){}
                }
            } else {
                // A zero level turns the equalizer off rather than flattening every band.
                equalizer.setEnabled(false);
            }
        }
    }

}
