package app.obnolix;

/**
 * Chooses the Shabbat-entry offset before sunset in ObnolixCalendar. NORMAL and RAANANA use the
 * 30-minute default.
 */
public enum CalcZone {
	NORMAL,RAANANA,TLV,BEERSHEVA_ASHDOD,JERUSALEM_PETACHTIKVA;

}
