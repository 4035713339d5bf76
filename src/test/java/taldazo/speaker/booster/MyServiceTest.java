/*
 * Robolectric tests drive MyService through MainActivity's switches and sliders and check the
 * audio effects, notification and stored flags that result. Robolectric records started services
 * instead of running them, so powerOn toggles the power switch, takes the recorded intent and
 * creates and starts the service by hand. Tests then change widgets, idle the main looper and read
 * the effects back. The effects are reached through the service's fields, and the private loudness
 * enhancer through reflection.
 */
package taldazo.speaker.booster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Looper;
import android.widget.SeekBar;

import com.suke.widget.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MyShared shared = new MyShared(app);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Toggles a switch and then idles, so any broadcast or posted work the change causes is done
     * before the caller asserts.
     */
    private static void toggle(MainActivity activity, int id) {
        ((SwitchButton) activity.findViewById(id)).toggle();
        idle();
    }

    /** Turns the power switch on and lets the host create the service from the intent it started. */
    private ServiceController<MyService> powerOn(MainActivity activity) {
        toggle(activity, R.id.switch_button);
        // The shadow application records the start request without running the service, so the
        // test replays it here.
        Intent started = shadowOf(app).getNextStartedService();
        // Delivers the intent after create, with no flags and start id 1, in the order the system
        // uses.
        return Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
    }

    /** The service keeps its LoudnessEnhancer private. */
    private static LoudnessEnhancer loudness(MyService service) throws Exception {
        // Reaches the field named le by reflection, so renaming it in MyService breaks these tests
        // at run time, not at compile time.
        Field field = MyService.class.getDeclaredField("le");
        field.setAccessible(true);
        return (LoudnessEnhancer) field.get(service);
    }

    private static void assertReleased(AudioEffect effect) {
        // a released effect is uninitialized and refuses every call
        assertThrows(IllegalStateException.class, effect::getEnabled);
    }

    @Test
    public void powerSwitchRunsAndStopsService() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceController<MyService> service = powerOn(activity);
        assertTrue(shared.getIsOn());

        // The service must have entered the foreground; its notification carries the app name and
        // the booster-on text, and its content intent opens MainActivity.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.booster_is_on), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        notification.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Turning power off stores the flag and requests a stop, but Robolectric does not destroy
        // the service, so the test fetches the enhancer first and destroys the service by hand.
        toggle(activity, R.id.switch_button);
        assertFalse(shared.getIsOn());
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        LoudnessEnhancer enhancer = loudness(service.get());
        service.destroy();

        assertReleased(enhancer);
        assertReleased(service.get().equalizer);
        assertReleased(service.get().bassBoost);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After destroy, all three effects are released and no notification remains.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void boostSliderDrivesLoudnessGain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoudnessEnhancer enhancer = loudness(powerOn(activity).get());
        SeekBar slider = activity.findViewById(R.id.speaker_booster);

        // Slider 5000 stores boost 750, and the gain reaching the enhancer is 750 × 7.5 = 5625, as
        // asserted below.
        slider.setProgress(5000);
        idle();
        assertEquals(750, shared.getSpeakerBoost());
        assertEquals(5625f, enhancer.getTargetGain(), 0f);
        assertTrue(enhancer.getEnabled());

        // A progress of 0 disables the enhancer rather than leaving it enabled with zero gain.
        slider.setProgress(0);
        idle();
        assertFalse(enhancer.getEnabled());
    }

    @Test
    public void bassSwitchDrivesBassBoost() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BassBoost bass = powerOn(activity).get().bassBoost;

        // Bass on stores a strength of 1000 and the effect reports that same rounded strength;
        // bass off sets the effect to 0, and the stored strength is not checked.
        toggle(activity, R.id.bass_switch_button);
        assertTrue(shared.getBassIsOn());
        assertEquals(1000, shared.getBassBoost());
        assertEquals(1000, bass.getRoundedStrength());

        toggle(activity, R.id.bass_switch_button);
        assertFalse(shared.getBassIsOn());
        assertEquals(0, bass.getRoundedStrength());
    }

    @Test
    public void shutdownStoresBoosterOff() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        powerOn(activity);

        // The system shutdown action goes out as an app-wide broadcast, and idle delivers it
        // before the stored flag is read.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();

        assertFalse(shared.getIsOn());
    }

    @Test
    public void settingsStoredWhileOffApplyWhenServiceStarts() throws Exception {
        // Settings changed before the service exists are only stored, and the service must apply
        // them when it is created and started.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((SeekBar) activity.findViewById(R.id.speaker_booster)).setProgress(5000);
        toggle(activity, R.id.bass_switch_button);

        MyService service = powerOn(activity).get();

        assertEquals(5625f, loudness(service).getTargetGain(), 0f);
        assertEquals(1000, service.bassBoost.getRoundedStrength());
    }
}
