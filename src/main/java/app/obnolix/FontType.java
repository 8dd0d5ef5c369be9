/*
 * Lists the selectable fonts. toString gives each font's display label, mostly Hebrew, with an
 * empty-string default. FontPickerView stores and matches fonts by this label, so changing a label
 * changes which stored values match its items.
 */
package app.obnolix;

public enum FontType {
	STAM_FONT,STAM_SFARD,SEGOE_FONT,DRAGON_FONT,ALEF_FONT,SHIFRA_FONT,NEW_AVIGAIL_FONT,AVIGAIL_FONT,WONDERLAND_FONT,BLACKCHNCERY_FONT,EUTEMIA_FONT,SOFA_FONT,SHOFAR_FONT,SHMUEL_FONT,TRASHIM_FONT,FRANK_FONT;

	public String toString() {
			switch(this) {
			case STAM_FONT:
			return "סת\"ם";
			case STAM_SFARD:
				return "סת\"ם ספרד";
			case SEGOE_FONT:
				return "Segoe";
			case BLACKCHNCERY_FONT:
				return "שרי";
			case DRAGON_FONT:
				return "דרקון";
			case WONDERLAND_FONT:
				return "פלאי";
			case ALEF_FONT:
				return "אלף";
			case SHIFRA_FONT:
				return "שפרה";
			case AVIGAIL_FONT:
				return "אביגיל";
			case NEW_AVIGAIL_FONT:
				return "אביגיל חדש";
			case EUTEMIA_FONT:
				return "אוטונומיה";
			case SHOFAR_FONT:
				return "שופר";
			case SOFA_FONT:
				return "סופה";
			case TRASHIM_FONT:
				return "טרשים";
				case FRANK_FONT:
					return "פרנק";
				case SHMUEL_FONT:
				return "שמואל";
			default:
				return "";
			}
	}
}
