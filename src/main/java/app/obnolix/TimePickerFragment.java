package app.obnolix;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;
import android.widget.TimePicker;


public class TimePickerFragment extends DialogFragment implements
        TimePickerDialog.OnTimeSetListener {

	private int hour = 0;
	private int minute = 0;
	private TextView timeView;
	private String key = "";

    /**
     * The picker opens in 24-hour mode.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The picker opens at the time set through setHour and setMinute.

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,
                true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
    	// Save the chosen time under the key and show it in the attached view
    	if (!key.isEmpty() && getActivity()!=null)
    	{
    		new SettingsStore(getActivity()).putString(key,  hour+":"+minute);
    	}
    	if (timeView!=null)
    		timeView.setText( (hour<10?"0"+hour:hour)+":"+(minute<10?"0"+minute:minute));
    }
    
	public void setHour(int hour){
		this.hour = hour;
	}

	public void setMinute(int minute){
		this.minute = minute;
	}
	public void setKey(String timePrefsKey) {
		this.key = timePrefsKey;
	}
	public void setTimeView(TextView timeView) {
		this.timeView  = timeView;
	}

}
