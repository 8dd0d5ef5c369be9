/*
 * Reads and writes strings in the app's private "iSharedPreferences" file. A missing key reads as
 * the empty string.
 */
package app.obnolix;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore
{
    
    private Context context;
	SharedPreferences mPrefs;
	/**
	 * One editor, created in the constructor, is reused for every write.
	 */
	SharedPreferences.Editor prefsPrivateEditor;
    
    public SettingsStore(Context context)
    {
        this.context = context;
		mPrefs = context.getSharedPreferences("iSharedPreferences", Context.MODE_PRIVATE);
		prefsPrivateEditor = mPrefs.edit();
    }
    
    public String getString(String settingKey)
    {
    	return mPrefs.getString(settingKey, "");
    }
    
    public void putString(String settingKey, String value)
    {
    	prefsPrivateEditor.putString(settingKey, value);
    	// commit writes to disk synchronously, blocking the calling thread until the value is
    	// stored.
    	prefsPrivateEditor.commit();    
     }
    

}
