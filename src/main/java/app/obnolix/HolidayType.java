/*
 * Categories a Holiday can take, returned by its getType.
 */
package app.obnolix;

public enum HolidayType {
	LIGHT_TZOM,TZOM,KIPUR,YOMTOV,REGEL,
	HOL_HAMOED,HAPPY_DAY,PURIM,HANUKA,
	EREV_KIPUR,EREV_HAG,EREV_TZOM
}
