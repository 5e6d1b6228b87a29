/*
 * Wraps the default SharedPreferences. Each getter returns the stored value or a fixed default.
 * Each setter writes through one shared editor and commits at once. loadIntoGlobals copies the
 * values into PeanutConfig statics: RoomLoader reads the server, callsign, DMR id and ustrust;
 * MasterLoader reads the callsign; PcmAudio reads the mic factor. It has to run before those
 * classes for the stored settings to take effect.
 */
package app.radio;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import peanut.peanut.PeanutConfig;

public class Settings {
    private Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    public Settings(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // One editor serves every setter; commit writes synchronously and returns only after the
        // store is updated.
        editor = prefs.edit();
    }

    public boolean isBeep() {
        return prefs.getBoolean("Beep", true);
    }

    public String getCall() {

        return prefs.getString("call","XX0DEV");
    }

    public String getCode() {
        // Logs without the value.
        Log.d("saveConfig","Get Code : [hidden]");
        return prefs.getString("code","0000");
    }

    public String getCountry() {
        Log.d("saveConfig","Get Country ");
        return prefs.getString("country","US");
    }

    public Long getDmrId() {
        return prefs.getLong("dmrid",0);
    }


    public boolean isHoldToTalk() {
        return prefs.getBoolean("holdToTalk", false);
    }

    public boolean isInricoEnabled() {
        Log.d("inrico","Enable Enrico : "+prefs.getBoolean("InricoB01", false));
        return prefs.getBoolean("InricoB01", false);
    }

    public int getUstrust() {
        return prefs.getInt("isUSTRUSTnew",0);
    }


    public String getMasterSelect() {
        return prefs.getString("masterSelect", "peanut.example");
    }

    /**
     * The log falls back to 1 while the returned default is 0; both read the stored value when
     * there is one.
     */
    public float getMicGain() {
        Log.d("micGain","MicGain : "+prefs.getFloat("micGAIN",1));
        return prefs.getFloat("micGAIN",0f);
    }

    public int getPttKey() {
        return prefs.getInt("PTTKEY",0);
    }

    public Boolean isPttPressDisabled() {
        return prefs.getBoolean("PTTPressDisable",false);
    }

    public String getRoom() {
        Log.d("saveConfig","Get Room : ["+prefs.getString("room", "ENGLISH")+"]");
        return prefs.getString("room", "ENGLISH");
    }

    public int getScreenOrientation() {return prefs.getInt("screenOrientation",0);}

    public int getVolume() {
        return prefs.getInt("Volume",0);
    }

    /**
     * Copies preferences into PeanutConfig; the DMR id and the ustrust value are both checked
     * against zero by RoomLoader.
     */
    public void loadIntoGlobals() {
        PeanutConfig.holdToTalk = isHoldToTalk();
        PeanutConfig.callsign = getCall();
        PeanutConfig.dmrId = getDmrId();
        PeanutConfig.beepEnabled = isBeep();
        PeanutConfig.screenOrientation = getScreenOrientation();
        PeanutConfig.server = getMasterSelect();
        // Offset by 1 so that a stored or default 0 means unity gain; a stored 0.5 gives 1.5, by
        // which PcmAudio multiplies each mic sample.
        PeanutConfig.micFactor = getMicGain() + 1.0f;
        PeanutConfig.inricoEnabled = isInricoEnabled();
        PeanutConfig.ustrust = getUstrust();
        PeanutConfig.password = getCode();
    }

    public void setBeep(boolean beep) {
        editor.putBoolean("Beep",beep);
        editor.commit();
    }

    public void setCall(String call) {
        // Upper-cases, trims, pads or cuts to 8 characters, then trims again: "ab1" is stored as
        // "AB1", and "ab1cdefgh" as "AB1CDEFG".
        String line = StringPadding.padRight(call.toUpperCase(), 8);
        line = line.substring(0,8).trim();
        editor.putString("call",line);
        editor.commit();
    }

    public void setScreenOrientation(int screenOrientation) {

        editor.putInt("screenOrientation", screenOrientation);
        editor.commit();
    }

    public void setCode(String code) {
        editor.putString("code",code);
        editor.commit();
    }

    public void setCountry(String country) {
        Log.d("saveConfig","Save Country : ["+country+"]");
        editor.putString("country",country);
        editor.commit();
    }

    public void setDmrId(Long dmrid) {
        // A null dmrid throws NullPointerException when it is unboxed for putLong.
        editor.putLong("dmrid",dmrid);
        editor.commit();
    }

    public void setHoldToTalk(boolean holdToTalk) {
        editor.putBoolean("holdToTalk",holdToTalk);
        editor.commit();
    }


    public void setUstrust(int ustrust) {
        // Uses the same "isUSTRUSTnew" key that getUstrust reads.
        editor.putInt("isUSTRUSTnew",ustrust);
        editor.commit();
    }

    public void setMasterSelect(String masterSelect) {
        editor.putString("masterSelect",masterSelect);
        editor.commit();
    }

    public void setMicGain(float micGain) {
        Log.d("saveConfig","Save MicGAIN : ["+micGain+"]");
        editor.putFloat("micGAIN",micGain);
        editor.commit();
    }

    public void setPttKey(int key) {
        editor.putInt("PTTKEY",key);
        editor.commit();
    }

    public void setPttPressDisable(Boolean disabled) {
        editor.putBoolean("PTTPressDisable",disabled);
        editor.commit();
    }

    public void setRoom(String room) {
        Log.d("saveConfig","Save Room : ["+room+"]");
        editor.putString("room",room);
        editor.commit();
    }

    public void setVolume(int volume) {
        Log.d("saveConfig","Save Volume : ["+volume+"]");
        editor.putInt("Volume",volume);
        editor.commit();
    }

}
