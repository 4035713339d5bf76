/*
 * Reads and writes the booster settings in one private SharedPreferences file shared by the
 * activity, service and shutdown receiver. Each setter commits synchronously through the single
 * editor, so the value is on disk before the call returns. Getters return false or 0 when a key is
 * absent.
 */
package taldazo.speaker.booster;

import android.content.Context;
import android.content.SharedPreferences;

public class MyShared {
    static final String my_data="My_Data_293879920";
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * Changing any key string leaves earlier saved values under the old key, unread.
     */
    static final String is_on_string="is_on";
    static final String equalizer_string="equalizer";
    static final String bass_boost_string="bass_boost";
    static final String speaker_boost_string="speaker_boost";
    static final String is_bass_on_string="is_bass_ob";

    public MyShared(Context context) {
        sharedPreferences = context.getSharedPreferences(my_data, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public void setIsOn(boolean isOn){
        editor.putBoolean(is_on_string,isOn);
        editor.commit();
    }
    public boolean getIsOn(){
        return sharedPreferences.getBoolean(is_on_string,false);
    }
    public void setBassIsOn(boolean isOn){
        editor.putBoolean(is_bass_on_string,isOn);
        editor.commit();
    }
    public boolean getBassIsOn(){
        return sharedPreferences.getBoolean(is_bass_on_string,false);
    }
    public void setBassBoost(int value){
        editor.putInt(bass_boost_string,value);
        editor.commit();
    }
    public int getBassBoost(){
        return sharedPreferences.getInt(bass_boost_string,0);
    }
    /**
     * Holds the 0..1500 range that MainActivity writes.
     */
    public void setSpeakerBoost(int value){
        editor.putInt(speaker_boost_string,value);
        editor.commit();
    }
    public int getSpeakerBoost(){
        return sharedPreferences.getInt(speaker_boost_string,0);
    }
}
