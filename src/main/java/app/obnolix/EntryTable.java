package app.obnolix;

import java.util.ArrayList;

/**
 * Holds only static members and is never instantiated.
 */
public final class EntryTable {

    /**
     * Builds a new list on every call, repeating every lookup, so callers may change the result
     * without affecting other callers.
     */
    public static ArrayList<ListEntry> allEntries() {
        ArrayList<ListEntry> entries = new ArrayList<ListEntry>();
        // Years run consecutively from 5739 to 5814 in ascending order, 76 entries, so an entry's
        // index is its year minus 5739; 5777 sits at index 38.
        entries.add(new ListEntry(5739, TextLookup.findByCode("בשה")));
        entries.add(new ListEntry(5740, TextLookup.findByCode("זשג")));
        entries.add(new ListEntry(5741, TextLookup.findByCode("החא")));
        entries.add(new ListEntry(5742, TextLookup.findByCode("גכה")));
        entries.add(new ListEntry(5743, TextLookup.findByCode("זשג")));
        entries.add(new ListEntry(5744, TextLookup.findByCode("השג")));
        entries.add(new ListEntry(5745, TextLookup.findByCode("הכז")));
        entries.add(new ListEntry(5746, TextLookup.findByCode("בחה")));
        entries.add(new ListEntry(5747, TextLookup.findByCode("זשג")));
        entries.add(new ListEntry(5748, TextLookup.findByCode("הכז")));
        entries.add(new ListEntry(5749, TextLookup.findByCode("בחה")));
        entries.add(new ListEntry(5750, TextLookup.findByCode("זשג")));
        entries.add(new ListEntry(5751, TextLookup.findByCode("הכז")));
        entries.add(new ListEntry(5752, TextLookup.findByCode("בשז")));
        entries.add(new ListEntry(5753, TextLookup.findByCode("בחג")));
        entries.add(new ListEntry(5754, TextLookup.findByCode("השא")));
        entries.add(new ListEntry(5755, TextLookup.findByCode("גכז")));
        entries.add(new ListEntry(5756, TextLookup.findByCode("בשה")));
        entries.add(new ListEntry(5757, TextLookup.findByCode("זחג")));
        entries.add(new ListEntry(5758, TextLookup.findByCode("הכז")));
        entries.add(new ListEntry(5759, TextLookup.findByCode("בשה")));
        entries.add(new ListEntry(5760, TextLookup.findByCode("זשה")));
        entries.add(new ListEntry(5761, TextLookup.findByCode("זחא")));
        entries.add(new ListEntry(5762, TextLookup.findByCode("גכה")));
        entries.add(new ListEntry(5763, TextLookup.findByCode("זשה")));
        entries.add(new ListEntry(5764, TextLookup.findByCode("זשג")));
        entries.add(new ListEntry(5765, TextLookup.findByCode("החא")));
        entries.add(new ListEntry(5766, TextLookup.findByCode("גכה")));
        entries.add(new ListEntry(5767, TextLookup.findByCode("זשג")));
        entries.add(new ListEntry(5768, TextLookup.findByCode("החא")));
        entries.add(new ListEntry(5769, TextLookup.findByCode("גכה")));
        entries.add(new ListEntry(5770, TextLookup.findByCode("זשג")));
        entries.add(new ListEntry(5771, TextLookup.findByCode("השג")));
        entries.add(new ListEntry(5772, TextLookup.findByCode("הכז")));
        entries.add(new ListEntry(5773, TextLookup.findByCode("בחג")));
        entries.add(new ListEntry(5774, TextLookup.findByCode("השג")));
        entries.add(new ListEntry(5775, TextLookup.findByCode("הכז")));
        entries.add(new ListEntry(5776, TextLookup.findByCode("בשז")));
        entries.add(new ListEntry(5777, TextLookup.findByCode("בחג")));
        entries.add(new ListEntry(5778, TextLookup.findByCode("הכז")));
        entries.add(new ListEntry(5779, TextLookup.findByCode("בשז")));
        entries.add(new ListEntry(5780, TextLookup.findByCode("בשה")));
        entries.add(new ListEntry(5781, TextLookup.findByCode("זחא")));
        entries.add(new ListEntry(5782, TextLookup.findByCode("גכז")));
        entries.add(new ListEntry(5783, TextLookup.findByCode("בשה")));
        entries.add(new ListEntry(5784, TextLookup.findByCode("זחג")));
        entries.add(new ListEntry(5785, TextLookup.findByCode("השא")));
        entries.add(new ListEntry(5786, TextLookup.findByCode("גכה")));
        entries.add(new ListEntry(5787, TextLookup.findByCode("זשה")));
        entries.add(new ListEntry(5788, TextLookup.findByCode("זשג")));
        entries.add(new ListEntry(5789, TextLookup.findByCode("הכז")));
        entries.add(new ListEntry(5790, TextLookup.findByCode("בחה")));
        entries.add(new ListEntry(5791, TextLookup.findByCode("זשג")));
        entries.add(new ListEntry(5792, TextLookup.findByCode("הכז")));
        entries.add(new ListEntry(5793, TextLookup.findByCode("בחה")));
        entries.add(new ListEntry(5794, TextLookup.findByCode("זשג")));
        entries.add(new ListEntry(5795, TextLookup.findByCode("השג")));
        entries.add(new ListEntry(5796, TextLookup.findByCode("הכז")));
        entries.add(new ListEntry(5797, TextLookup.findByCode("בחג")));
        entries.add(new ListEntry(5798, TextLookup.findByCode("השג")));
        entries.add(new ListEntry(5799, TextLookup.findByCode("הכז")));
        entries.add(new ListEntry(5800, TextLookup.findByCode("בשה")));
        entries.add(new ListEntry(5801, TextLookup.findByCode("זחג")));
        entries.add(new ListEntry(5802, TextLookup.findByCode("הכז")));
        entries.add(new ListEntry(5803, TextLookup.findByCode("בשז")));
        entries.add(new ListEntry(5804, TextLookup.findByCode("בחג")));
        entries.add(new ListEntry(5805, TextLookup.findByCode("השא")));
        entries.add(new ListEntry(5806, TextLookup.findByCode("גכז")));
        entries.add(new ListEntry(5807, TextLookup.findByCode("בשה")));
        entries.add(new ListEntry(5808, TextLookup.findByCode("זחא")));
        entries.add(new ListEntry(5809, TextLookup.findByCode("גכז")));
        entries.add(new ListEntry(5810, TextLookup.findByCode("בשה")));
        entries.add(new ListEntry(5811, TextLookup.findByCode("זשג")));
        entries.add(new ListEntry(5812, TextLookup.findByCode("החא")));
        entries.add(new ListEntry(5813, TextLookup.findByCode("גכה")));
        // Years outside 5739 to 5814 have no entry; a search by id finds nothing for them.
        entries.add(new ListEntry(5814, TextLookup.findByCode("זשה")));

        return entries;
    }

    /**
     * Pairs a year number with the NameType found for its code.
     */
    public static class ListEntry {
        /**
         * Field initializers run before the constructor body, so these defaults are always
         * overwritten.
         */
        private int id = 5777;
        /**
         * Still evaluated for every entry; an empty getCodes() array would throw here before the
         * constructor body runs.
         */
        private NameType type = TextLookup.getCodes()[0];

        public ListEntry(int year, NameType codes) {
            id = year;
            type = codes;
        }

        public NameType getType() {
            return type;
        }

        public int getId() {
            return id;
        }
    }
}
