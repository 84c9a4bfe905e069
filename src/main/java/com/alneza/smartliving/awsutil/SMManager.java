/*
 * Process-wide singleton over one private SharedPreferences file, named by a string resource, that
 * stores the new-user mode and a URL under keys prefixed with "SM3_".
 */
package com.alneza.smartliving.awsutil;

import android.content.Context;
import android.content.SharedPreferences;

import com.alneza.smartliving3.R;

public class SMManager {
    private static SMManager manager = null;
    private Context context;
    public SharedPreferences.Editor editor;
    public SharedPreferences prefs;

    public final String STORE_NORMAL = "store_mormal";

    private SMManager(Context context) {
        this.context = context;
        editor = this.context.getSharedPreferences(
                this.context.getResources().getString(R.string.SHARED_PREFERENCE), Context.MODE_PRIVATE).edit();
        prefs = this.context.getSharedPreferences(
                this.context.getResources().getString(R.string.SHARED_PREFERENCE), Context.MODE_PRIVATE);
    }

    /**
     * Only the first call's context is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public static SMManager getInstance(Context context){
        if (manager == null){
            manager = new SMManager(context);
        }
        return manager;
    }

    /**
     * Returns null until the overload taking a Context has run once.
     */
    public static SMManager getInstance(){
        return manager;
    }

    private String getID(String _str){
        return "SM3_"+_str;
    }

    public void setNewUserMode(String _str){
        editor.putString(getID("newUserMode"), _str);
        // commit writes synchronously, so the value is stored by the time this returns.
        editor.commit();
    }

    public String getNewUserMode(){
        // Defaults to "SMS" when nothing was stored; the key becomes "SM3_newUserMode".
        return prefs.getString(getID("newUserMode"), "SMS");
    }

    public void setURL(String _str){
        editor.putString(getID("newURL"), _str);
        editor.commit();
    }

    public String getURL(){
        return prefs.getString(getID("newURL"), "");
    }
}
