/*
 * Robolectric tests drive MainActivity through its lifecycle and widgets and check them against
 * two pieces of state the activity reads and writes: the MyShared store and the music stream
 * volume of AudioManager. Each test seeds that state and builds the activity with setup (create,
 * start, resume). It then moves a slider, presses a key, toggles a switch or cycles pause and
 * resume, and asserts the widgets or the stored values. The asserted numbers show both sliders
 * scaled as 0 to 10000, mapped with rounding onto a stored boost of 0 to 1500 and a music volume
 * of 0 to 15.
 */
package taldazo.speaker.booster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.suke.widget.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance for each test method, so these handles are fetched afresh per
     * test; the activity is expected to read the values set through them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final MyShared shared = new MyShared(app);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    /**
     * Runs every task queued on the main looper, so work that the activity or a receiver posts has
     * finished before assertions read state.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int music() {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private static SeekBar seekBar(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void opensShowingStoredState() {
        shared.setIsOn(true);
        shared.setBassIsOn(true);
        shared.setSpeakerBoost(750);
        // Worked numbers: boost 750 of 1500 gives 750 × 10000 / 1500 = 5000, and volume 8 of 15
        // gives 8 × 10000 / 15 = 5333.3, which becomes 5333.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(((SwitchButton) activity.findViewById(R.id.switch_button)).isChecked());
        assertTrue(((SwitchButton) activity.findViewById(R.id.bass_switch_button)).isChecked());
        assertEquals(5000, seekBar(activity, R.id.speaker_booster).getProgress());
        assertEquals(5333, seekBar(activity, R.id.volume_controller).getProgress());
        // isShown needs the view and every ancestor to be visible, so this checks the banner is
        // attached and not hidden.
        assertTrue(activity.findViewById(R.id.adView).isShown());
    }

    @Test
    public void volumeSliderSetsMusicVolume() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 5000 × 15 / 10000 = 7.5, and the expected 8 means the handler rounds half up rather than
        // truncating.
        seekBar(activity, R.id.volume_controller).setProgress(5000);
        assertEquals(8, music());
    }

    @Test
    public void volumeKeysMoveMusicVolumeAndSlider() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SeekBar slider = seekBar(activity, R.id.volume_controller);

        // A true return means the activity consumed the key; the volume steps by one, and the
        // slider follows with 9 × 10000 / 15 = 6000.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(9, music());
        assertEquals(6000, slider.getProgress());

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(8, music());
        assertEquals(5333, slider.getProgress());
    }

    @Test
    public void resumeShowsWhatIsStored() {
        shared.setIsOn(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SwitchButton power = controller.get().findViewById(R.id.switch_button);
        assertTrue(power.isChecked());

        // Pausing first makes the later resume a real lifecycle transition, which is where the
        // changed store must be read again.
        controller.pause();
        // the service, stopped elsewhere, clears the stored flag
        Robolectric.buildService(MyService.class).create().destroy();
        controller.resume();
        // Lets anything the resume posted run before the switch is read.
        idle();

        assertFalse(power.isChecked());
    }

    @Test
    public void thirdResumeShowsInterstitial() throws Exception {
        // the counter is static: start it as a new process does
        Field counter = MainActivity.class.getDeclaredField("adCounter");
        counter.setAccessible(true);
        // With the count at 1, the resume inside setup and the first pause and resume show no ad;
        // the second pause and resume shows exactly one.
        counter.setInt(null, 1);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause().resume();
        // InterstitialAd.show writes one line under this tag, so the log count equals the number
        // of ads shown.
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        controller.pause().resume();
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void exitButtonFinishesActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<View> buttons = new ArrayList<>();
        // The exit button is found by its label rather than an id, and the first match is clicked.
        activity.getWindow().getDecorView().findViewsWithText(buttons, activity.getString(R.string.exit), View.FIND_VIEWS_WITH_TEXT);

        buttons.get(0).performClick();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void slidersRoundAtBothEndsOfTheirRanges() {
        shared.setSpeakerBoost(1);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SeekBar boost = seekBar(activity, R.id.speaker_booster);
        SeekBar volume = seekBar(activity, R.id.volume_controller);
        // 6.67 and 666.67 round to nearest
        assertEquals(7, boost.getProgress());
        assertEquals(667, volume.getProgress());

        // Reverse mapping: 1 × 1500 / 10000 = 0.15 rounds to 0, and 9999 gives 1499.85, which
        // rounds to 1500.
        boost.setProgress(1);
        assertEquals(0, shared.getSpeakerBoost());
        boost.setProgress(9999);
        assertEquals(1500, shared.getSpeakerBoost());
        // 333 × 15 / 10000 = 0.4995 rounds to 0 while 334 gives 0.501 and rounds to 1; 9667 gives
        // 14.5005 and rounds to 15, the top of the volume range.
        volume.setProgress(333);
        assertEquals(0, music());
        volume.setProgress(334);
        assertEquals(1, music());
        volume.setProgress(9667);
        assertEquals(15, music());
    }

    @Test
    public void changeWithBoosterOffSendsNothing() {
        final List<Intent> received = new ArrayList<>();
        // Listens on the service's local broadcast action, so any message the activity sends
        // toward a running service is captured.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(MyService.MSERVICEBROADCASTRECEIVERACTION));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The power switch stays at its default off state here, yet both changes are still written
        // to the store.
        seekBar(activity, R.id.speaker_booster).setProgress(5000);
        ((SwitchButton) activity.findViewById(R.id.bass_switch_button)).toggle();
        idle();

        assertEquals(750, shared.getSpeakerBoost());
        assertEquals(1000, shared.getBassBoost());
        // Nothing was broadcast, so with the booster off the activity only stores the settings.
        assertTrue(received.isEmpty());
    }
}
