/*
 * Builds a fixed table that pairs each year from 5739 through 5814 with a YearCode, looking up
 * each code string through YearCodes.findByCode. allEntries creates a new list and adds one
 * ListEntry per year in ascending order. ListEntry is a small holder that only exposes that pair.
 * Every YearCode comes from findByCode at the moment allEntries runs, so the table depends on
 * YearCodes being able to answer lookups by then.
 */
package app.obnolix;

import java.util.ArrayList;

/**
 * Holds only a static factory and the nested entry type, and keeps no state between calls.
 */
public final class EntryTable {

    /**
     * Returns 76 entries, one for each consecutive year with no gaps, so an entry's index equals
     * its year minus 5739; for example, 5777 sits at index 38. Each call repeats all 76 findByCode
     * lookups and allocates new ListEntry objects.
     */
    public static ArrayList<ListEntry> allEntries() {
        ArrayList<ListEntry> entries = new ArrayList<ListEntry>();
        // Several years share one code string, for example 5740, 5743 and 5747; each still gets
        // its own ListEntry holding whatever findByCode returns for that string.
        entries.add(new ListEntry(5739, YearCodes.findByCode("בשה")));
        entries.add(new ListEntry(5740, YearCodes.findByCode("זשג")));
        entries.add(new ListEntry(5741, YearCodes.findByCode("החא")));
        entries.add(new ListEntry(5742, YearCodes.findByCode("גכה")));
        entries.add(new ListEntry(5743, YearCodes.findByCode("זשג")));
        entries.add(new ListEntry(5744, YearCodes.findByCode("השג")));
        entries.add(new ListEntry(5745, YearCodes.findByCode("הכז")));
        entries.add(new ListEntry(5746, YearCodes.findByCode("בחה")));
        entries.add(new ListEntry(5747, YearCodes.findByCode("זשג")));
        entries.add(new ListEntry(5748, YearCodes.findByCode("הכז")));
        entries.add(new ListEntry(5749, YearCodes.findByCode("בחה")));
        entries.add(new ListEntry(5750, YearCodes.findByCode("זשג")));
        entries.add(new ListEntry(5751, YearCodes.findByCode("הכז")));
        entries.add(new ListEntry(5752, YearCodes.findByCode("בשז")));
        entries.add(new ListEntry(5753, YearCodes.findByCode("בחג")));
        entries.add(new ListEntry(5754, YearCodes.findByCode("השא")));
        entries.add(new ListEntry(5755, YearCodes.findByCode("גכז")));
        entries.add(new ListEntry(5756, YearCodes.findByCode("בשה")));
        entries.add(new ListEntry(5757, YearCodes.findByCode("זחג")));
        entries.add(new ListEntry(5758, YearCodes.findByCode("הכז")));
        entries.add(new ListEntry(5759, YearCodes.findByCode("בשה")));
        entries.add(new ListEntry(5760, YearCodes.findByCode("זשה")));
        entries.add(new ListEntry(5761, YearCodes.findByCode("זחא")));
        entries.add(new ListEntry(5762, YearCodes.findByCode("גכה")));
        entries.add(new ListEntry(5763, YearCodes.findByCode("זשה")));
        entries.add(new ListEntry(5764, YearCodes.findByCode("זשג")));
        entries.add(new ListEntry(5765, YearCodes.findByCode("החא")));
        entries.add(new ListEntry(5766, YearCodes.findByCode("גכה")));
        entries.add(new ListEntry(5767, YearCodes.findByCode("זשג")));
        entries.add(new ListEntry(5768, YearCodes.findByCode("החא")));
        entries.add(new ListEntry(5769, YearCodes.findByCode("גכה")));
        entries.add(new ListEntry(5770, YearCodes.findByCode("זשג")));
        entries.add(new ListEntry(5771, YearCodes.findByCode("השג")));
        entries.add(new ListEntry(5772, YearCodes.findByCode("הכז")));
        entries.add(new ListEntry(5773, YearCodes.findByCode("בחג")));
        entries.add(new ListEntry(5774, YearCodes.findByCode("השג")));
        entries.add(new ListEntry(5775, YearCodes.findByCode("הכז")));
        entries.add(new ListEntry(5776, YearCodes.findByCode("בשז")));
        entries.add(new ListEntry(5777, YearCodes.findByCode("בחג")));
        entries.add(new ListEntry(5778, YearCodes.findByCode("הכז")));
        entries.add(new ListEntry(5779, YearCodes.findByCode("בשז")));
        entries.add(new ListEntry(5780, YearCodes.findByCode("בשה")));
        entries.add(new ListEntry(5781, YearCodes.findByCode("זחא")));
        entries.add(new ListEntry(5782, YearCodes.findByCode("גכז")));
        entries.add(new ListEntry(5783, YearCodes.findByCode("בשה")));
        entries.add(new ListEntry(5784, YearCodes.findByCode("זחג")));
        entries.add(new ListEntry(5785, YearCodes.findByCode("השא")));
        entries.add(new ListEntry(5786, YearCodes.findByCode("גכה")));
        entries.add(new ListEntry(5787, YearCodes.findByCode("זשה")));
        entries.add(new ListEntry(5788, YearCodes.findByCode("זשג")));
        entries.add(new ListEntry(5789, YearCodes.findByCode("הכז")));
        entries.add(new ListEntry(5790, YearCodes.findByCode("בחה")));
        entries.add(new ListEntry(5791, YearCodes.findByCode("זשג")));
        entries.add(new ListEntry(5792, YearCodes.findByCode("הכז")));
        entries.add(new ListEntry(5793, YearCodes.findByCode("בחה")));
        entries.add(new ListEntry(5794, YearCodes.findByCode("זשג")));
        entries.add(new ListEntry(5795, YearCodes.findByCode("השג")));
        entries.add(new ListEntry(5796, YearCodes.findByCode("הכז")));
        entries.add(new ListEntry(5797, YearCodes.findByCode("בחג")));
        entries.add(new ListEntry(5798, YearCodes.findByCode("השג")));
        entries.add(new ListEntry(5799, YearCodes.findByCode("הכז")));
        entries.add(new ListEntry(5800, YearCodes.findByCode("בשה")));
        entries.add(new ListEntry(5801, YearCodes.findByCode("זחג")));
        entries.add(new ListEntry(5802, YearCodes.findByCode("הכז")));
        entries.add(new ListEntry(5803, YearCodes.findByCode("בשז")));
        entries.add(new ListEntry(5804, YearCodes.findByCode("בחג")));
        entries.add(new ListEntry(5805, YearCodes.findByCode("השא")));
        entries.add(new ListEntry(5806, YearCodes.findByCode("גכז")));
        entries.add(new ListEntry(5807, YearCodes.findByCode("בשה")));
        entries.add(new ListEntry(5808, YearCodes.findByCode("זחא")));
        entries.add(new ListEntry(5809, YearCodes.findByCode("גכז")));
        entries.add(new ListEntry(5810, YearCodes.findByCode("בשה")));
        entries.add(new ListEntry(5811, YearCodes.findByCode("זשג")));
        entries.add(new ListEntry(5812, YearCodes.findByCode("החא")));
        entries.add(new ListEntry(5813, YearCodes.findByCode("גכה")));
        // Years outside 5739 to 5814 have no entry; a search by year finds nothing for them.
        entries.add(new ListEntry(5814, YearCodes.findByCode("זשה")));

        // The list is new on each call, so a caller can sort or change it without affecting later
        // calls.
        return entries;
    }

    /**
     * Pairs a year number with the YearCode found for its code.
     */
    public static class ListEntry {
        /**
         * The constructor is the only way to create an entry, and it assigns both fields, so these
         * initial values never reach a caller.
         */
        private int year = 5777;
        /**
         * The initializer still runs before the constructor body, so creating any entry calls
         * YearCodes.getCodes(); that array needs at least one element, or an
         * ArrayIndexOutOfBoundsException is thrown.
         */
        private YearCode yearCode = YearCodes.getCodes()[0];

        /**
         * Neither value is checked, so a null yearCode is stored as given and returned unchanged
         * by getYearCode.
         */
        public ListEntry(int year, YearCode yearCode) {
            this.year = year;
            this.yearCode = yearCode;
        }

        public YearCode getYearCode() {
            return yearCode;
        }

        public int getYear() {
            return year;
        }
    }
}
