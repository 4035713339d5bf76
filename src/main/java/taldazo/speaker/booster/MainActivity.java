/*
 * Main screen with a master switch, a bass switch, a boost slider and a volume slider, plus banner
 * and interstitial ads. Each control stores its value in MyShared. While the stored on flag is
 * set, it also sends a local broadcast that makes MyService reread and apply the stored values.
 * The master switch starts or stops MyService, while the volume slider and the hardware volume
 * keys drive the music stream directly. Slider positions convert to and from real ranges through
 * toSlider and fromSlider on a 0..SLIDER_MAX scale.
 */
package taldazo.speaker.booster;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.suke.widget.SwitchButton;

public class MainActivity extends AppCompatActivity {
    MyShared myShared;
    SwitchButton switchButton;
    SwitchButton bassSwitchButton;
    SeekBar speakerBooster;
    SeekBar volumeController;
    int SLIDER_MAX=10000;
    /**
     * Top of the stored speaker boost range; MyService scales the stored value with its own
     * constant of the same value.
     */
    public final int NOMINAL_RANGE_HIGH = 1500;
    /**
     * Strength stored when bass is switched on; 1000 is the top of the BassBoost strength scale.
     */
    final int BASS_MAX_VALUE=1000;
    final int BASS_MIN_VALUE=0;
    AudioManager am;
    Context context;
    /**
     * Static, so the count survives recreation of the activity; onResume uses it to pace
     * interstitials.
     */
    private static int adCounter = 1;
    private InterstitialAd mInterstitialAd;
    AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, "ca-app-pub-~");
        setUpInterstitial();
        updateInterstitial();

        // context must be set before setShared, and setShared before setUI, because the switch
        // setup reads myShared.
        context = this;
        setShared();
        setUI();
    }

    private void updateAd() {
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    private void setUpInterstitial() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-/");
    }
    private void updateInterstitial() {
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }
    private void showInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        // Volume keys are consumed here and applied to the music stream with no flags, so no
        // system volume panel appears, then the slider is resynced; other keys get default
        // handling.
        boolean answer=true;
        if(keyCode==KeyEvent.KEYCODE_VOLUME_UP){
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
            updateVolumeDisplay();
        }else if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN){
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
            updateVolumeDisplay();
        }else{
            answer=super.onKeyDown(keyCode, event);
        }
        return answer;
    }
    public void setShared(){
        myShared = new MyShared(context);
    }
    @SuppressLint("NewApi")
    public void setUI(){
        // am must be assigned first, because setVolumeController and updateVolumeDisplay both
        // query it.
        am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        setSwitchButtonOnOff();
        setBassSwitchButton();
        setSpeakerBooster();
        setVolumeController();
        updateVolumeDisplay();
    }

    private void setSwitchButtonOnOff() {
        switchButton = findViewById(R.id.switch_button);
        // The saved flag is restored before the listener is attached, so restoring it neither
        // starts nor stops the service.
        switchButton.setChecked(myShared.getIsOn());
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                myShared.setIsOn(isChecked);
                if (isChecked) {
                    // enable
                    startService(new Intent(context, MyService.class));
                } else {
                    // disable
                    stopService(new Intent(context, MyService.class));
                }
            }
        });
    }

    private void setBassSwitchButton() {
        bassSwitchButton = findViewById(R.id.bass_switch_button);
        bassSwitchButton.setChecked(myShared.getBassIsOn());
        bassSwitchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                myShared.setBassIsOn(isChecked);
                // Bass is all or nothing: the stored strength is either BASS_MIN_VALUE or
                // BASS_MAX_VALUE. When the service is off, nothing is sent and the stored value
                // applies when it next starts.
                if(isChecked){
                    // enable
                    myShared.setBassBoost(BASS_MAX_VALUE);
                    sendMyDataToServer("2", BASS_MAX_VALUE + "");
                }
                else {
                    // disable
                    myShared.setBassBoost(BASS_MIN_VALUE);
                    sendMyDataToServer("2", BASS_MIN_VALUE + "");
                }
            }
        });
    }

    private void setSpeakerBooster() {
        speakerBooster = findViewById(R.id.speaker_booster);
        speakerBooster.setProgress(myShared.getSpeakerBoost());
        setSeekBarColor(speakerBooster);
        // Stored boost is in 0..NOMINAL_RANGE_HIGH; e.g. 750 maps to (750*10000+750)/1500 = 5000,
        // the slider midpoint.
        speakerBooster.setProgress(toSlider(myShared.getSpeakerBoost(),0,NOMINAL_RANGE_HIGH));
        speakerBooster.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int currentProgress = toSlider(myShared.getSpeakerBoost(),0,NOMINAL_RANGE_HIGH);
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentProgress = progress;
                // Stored as the real boost, e.g. progress 5000 becomes (5000*1500+5000)/10000 =
                // 750; MyService rereads this stored value, not the extra.
                myShared.setSpeakerBoost(fromSlider(currentProgress,0,NOMINAL_RANGE_HIGH));
                sendMyDataToServer("1",currentProgress+"");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
    private void setVolumeController(){
        final int maxVolume=am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeController = findViewById(R.id.volume_controller);
        setSeekBarColor(volumeController);
        volumeController.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also fires when updateVolumeDisplay sets the progress; rounding in both helpers
                // makes that round trip write back the same level, e.g. 4667 of 15 gives
                // (4667*15+5000)/10000 = 7.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, fromSlider(progress,0,maxVolume), 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
    private void updateVolumeDisplay() {
        // Maps the current level onto the slider, e.g. 7 of 15 gives (70000+7)/15 = 4667.
        int progress = toSlider(am.getStreamVolume(AudioManager.STREAM_MUSIC),0,am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeController.setProgress(progress);
    }

    public void updateUI(){
        // Resyncs the switches with the stored flags, which MyService.onDestroy or
        // ShutdownReceiver may have cleared meanwhile.
        switchButton.setChecked(myShared.getIsOn());
        bassSwitchButton.setChecked(myShared.getBassIsOn());
    }
    public void sendDataToServer(String key,String msg){
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
        // Uses the action MyService registers for; a local broadcast reaches only receivers in
        // this process.
        Intent intent = new Intent(MyService.MSERVICEBROADCASTRECEIVERACTION);
        intent.putExtra(key,msg);
        broadcaster.sendBroadcast(intent);
    }
    @Override
    public void onResume(){
        super.onResume();
        updateAd();
        // The counter starts at 1 and grows once per resume. The third resume shows an
        // interstitial and resets the counter, which the increment makes 2, so every second resume
        // after that shows one. A new ad is requested right after showing.
        if (adCounter % 3 == 0) {
            showInterstitial();
            updateInterstitial();
            adCounter = 1;
        }
        adCounter++;

        updateUI();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    public void sendMyDataToServer(String key,String message){
        // Skips the broadcast when the on flag is clear, since the service is then stopped.
        if(myShared.getIsOn()) {
            sendDataToServer(key,message);
        }
    }

    private int fromSlider(int value,int min,int max){
        // Inverse of toSlider, rounded to nearest; with min 0 it reduces to
        // (value*max+5000)/10000.
        return (((SLIDER_MAX-value)*min)+(value*max)+(SLIDER_MAX/2))/SLIDER_MAX;
    }

    /**
     * Maps min..max onto 0..SLIDER_MAX, rounding by adding half the range before dividing; equal
     * min and max would divide by zero.
     */
    private int toSlider(int value,int min,int max){
        return (((value-min)*SLIDER_MAX)+((max-min)/2))/(max-min);
    }

    private void setSeekBarColor(SeekBar currentSeekBar) {
        // SRC_IN recolors the track and thumb with the control color while keeping their shapes.
        currentSeekBar.getProgressDrawable().setColorFilter(Color.parseColor(Constants.CONTROL_COLOR), PorterDuff.Mode.SRC_IN);
        currentSeekBar.getThumb().setColorFilter(Color.parseColor(Constants.CONTROL_COLOR), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Only finishes this activity; a running MyService keeps running.
     */
    public void exitApp(View view) {
        finish();
    }
}
