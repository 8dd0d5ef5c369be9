/*
 * Three ringer modes: SILENT, VIBRATION and AIRPLANE.
 */
package app.obnolix;

public enum RingerMode { SILENT,VIBRATION,AIRPLANE	}
