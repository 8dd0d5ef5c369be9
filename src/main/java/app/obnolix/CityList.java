/*
 * Builds one shared catalogue of City entries when the class is first loaded, and hands it out
 * through a single static getter. The static initializer appends every entry in source order,
 * grouped here by the trailing code string. It then sorts the whole list once with City's natural
 * ordering, so callers see the order set by City's compareTo and not the order of the add calls.
 * There is no instance state: all callers share the one list, and no method here adds, removes or
 * re-sorts entries after initialization.
 */
package app.obnolix;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Every member is static, so the class is used without creating instances. The JVM runs the static
 * block below exactly once, under its class-initialization lock, before the first getCities call
 * can return. Any thread that reaches getCities therefore sees the list already filled and sorted.
 */
public class CityList {
	/**
	 * This declaration must come before the static block that fills the list. Static initializers
	 * run in textual order, and using the field in a block placed above its declaration is an
	 * illegal forward reference.
	 */
	private static ArrayList<City> cities = new ArrayList<City>();

	static {
		// Each entry is built from a numeric id, a Hebrew name, an English name, two decimal
		// coordinates and a group code. The coordinates are given as latitude then longitude in
		// decimal degrees, for example 30.609444 north and 34.801109 east for the first entry.
		cities.add(new City(294166, "מצפה רמון", "Mitzpe Ramon", 30.609444,
				34.801109, "1IL"));
		cities.add(new City(294666, "חורפיש", "Hurfeish", 33.017109, 35.348351,
				"1IL"));
		cities.add(new City(294074, "נס ציונה", "Ness Ziona", 31.929331,
				34.798679, "1IL"));
		cities.add(new City(293788, "רמת גן", "Ramat Gan", 32.080559, 34.814171,
				"1IL"));
		cities.add(new City(294117, "נהריה", "Nahariyya", 33.005859, 35.09409,
				"1IL"));
		cities.add(new City(294801, "חיפה", "Haifa", 32.815559, 34.98917, "1IL"));
		cities.add(new City(294071, "נתניה", "Netanya", 32.33292, 34.859921,
				"1IL"));
		cities.add(new City(293783, "רמת השרון", "Ramat HaSharon", 32.147221,
				34.841671, "1IL"));
		// Some entries stay on one line and others wrap. Wrapping is only layout and has no effect
		// on the data.
		cities.add(new City(293962, "אור יהודה", "Or Yehuda", 32.031109, 34.845829, "1IL"));
		cities.add(new City(293322, "טבריה", "Tiberias", 32.792198, 35.531239,
				"1IL"));
		cities.add(new City(294751, "חולון", "Holon", 32.011391, 34.772221,
				"1IL"));
		cities.add(new City(295277, "אילת", "Eilat", 29.55805, 34.948212, "1IL"));
		cities.add(new City(294078, "נשר", "Nesher", 32.764999, 35.049999,
				"1IL"));
		cities.add(new City(294946, "חדרה", "Hadera", 32.436451, 34.919559,
				"1IL"));
		cities.add(new City(294760, "הוד השרון", "Hod HaSharon", 32.150829,
				34.888329, "1IL"));
		cities.add(new City(294502, "כפר תבור", "Kefar Tavor", 32.686562, 35.421181, "1IL"));
		cities.add(new City(294577, "כרמיאל", "Karmiel", 32.917221, 35.304169,
				"1IL"));
		cities.add(new City(295064, "גדרה", "Gedera", 31.81456, 34.77998, "1IL"));
		cities.add(new City(295548, "בת ים", "Bat Yam", 32.02306, 34.750278,
				"1IL"));
		cities.add(new City(295435, "בית שאן", "Bet Shean", 32.5, 35.5, "1IL"));
		cities.add(new City(293768, "רמלה", "Ramla", 31.92528, 34.86694, "1IL"));
		cities.add(new City(294098, "נצרת", "Nazareth", 32.703609, 35.295559,
				"1IL"));
		cities.add(new City(293992, "אופקים", "Ofaqim", 31.3141, 34.620251,
				"1IL"));
		cities.add(new City(295584, "אזור", "Azor", 32.019169, 34.810558, "1IL"));
		cities.add(new City(294492, "כפר יונה", "Kefar Yona", 32.316689,
				34.93507, "1IL"));
		cities.add(new City(295514, "בני ברק", "Bene Beraq", 32.090279,
				34.839722, "1IL"));
		cities.add(new City(294421, "לוד", "Lod", 31.951389, 34.895279, "1IL"));
		cities.add(new City(294514, "כפר סבא", "Kfar Saba", 32.174999, 34.90694,
				"1IL"));
		cities.add(new City(293844, "קרית ביאליק", "Qiryat Bialik", 32.827499,
				35.085831, "1IL"));
		cities.add(new City(293845, "קריית אתא", "Qiryat Ata", 32.80056,
				35.106392, "1IL"));
		cities.add(new City(295080, "גן יבנה", "Gan Yavne", 31.787371, 34.706589, "1IL"));
		cities.add(new City(295620, "אשקלון", "Ashqelon", 31.66926, 34.571491,
				"1IL"));
		cities.add(new City(294210, "מגדל העמק", "Migdal HaEmeq", 32.671391,
				35.240559, "1IL"));
		cities.add(new City(293703, "ראשון לציון", "Rishon LeZiyyon", 31.96417,
				34.80444, "1IL"));
		cities.add(new City(295328, "דימונה", "Dimona", 31.066669, 35.033329,
				"1IL"));
		cities.add(new City(295530, "באר שבע", "Beersheba", 31.25181, 34.791302,
				"1IL"));
		cities.add(new City(293831, "קרית מוצקין", "Qiryat Motzkin",
				32.836391, 35.075279, "1IL"));
		cities.add(new City(294114, "נחף", "Nahf", 32.933331, 35.316669, "1IL"));
		cities.add(new City(294068, "נתיבות", "Netivot", 31.42215, 34.588581,
				"1IL"));
		cities.add(new City(293825, "קרית שמונה", "Qiryat Shemona", 33.207329,
				35.572121, "1IL"));
		cities.add(new City(294778, "הרצלייה", "Herzliyya", 32.165829, 34.83667,
				"1IL"));
		cities.add(new City(293420, "מעלות תרשיחא", "maalot Tarshiha", 33.01667,
				35.26667, "1IL"));
		// An apostrophe inside a double-quoted Java literal needs no escaping, so the Hebrew name
		// is stored exactly as written.
		cities.add(new City(295523, "בית ג'אן", "Beit Jann", 32.964642,
				35.381519, "1IL"));
		cities.add(new City(293896, "קלנסווה", "Qalansuwa", 32.284931, 34.98106,
				"1IL"));
		cities.add(new City(293308, "טירת כרמל", "Tirat Karmel", 32.761669,
				34.971939, "1IL"));
		cities.add(new City(293100, "צפת", "Zefat", 32.965641, 35.500488,
				"1IL"));
		cities.add(new City(294999, "גבעתיים", "Givatayim", 32.069721, 34.811668,
				"1IL"));
		cities.add(new City(281184, "ירושלים", "Jerusalem", 31.769039,
				35.216331, "1IL"));
		cities.add(new City(293222, "יבנה", "Yavne", 31.87639, 34.740002, "1IL"));
		cities.add(new City(293253, "יפו", "Yafo", 32.05043, 34.752239, "1IL"));
		cities.add(new City(293397, "תל אביב", "Tel Aviv", 32.080879, 34.780571,
				"1IL"));
		cities.add(new City(293426, "טמרה", "Tamra", 32.84861, 35.20472, "1IL"));
		cities.add(new City(293619, "שדרות", "Sederot", 31.525, 34.596931,
				"1IL"));
		cities.add(new City(293690, "ראש העין", "Rosh HaAyin", 32.09417,
				34.945831, "1IL"));
		cities.add(new City(293822, "קריית ים", "Qiryat Yam", 32.85083,
				35.070278, "1IL"));
		cities.add(new City(293842, "קריית גת", "Qiryat Gat", 31.60998,
				34.764221, "1IL"));
		cities.add(new City(294244, "מבוא ביתר", "Mevo Betar", 31.721769,
				35.106689, "1IL"));
		cities.add(new City(294981, "גבעת שמואל", "Givat Shemuel", 32.075279,
				34.846668, "1IL"));
		cities.add(new City(295432, "בית שמש", "Bet Shemesh", 31.74959,
				34.98877, "1IL"));
		cities.add(new City(295629, "אשדוד", "Ashdod", 31.816669, 34.650002,
				"1IL"));
		cities.add(new City(295721, "עכו", "Akko", 32.923611, 35.072781, "1IL"));
		cities.add(new City(295739, "עפולה עילית", "Afula Illit", 32.633228, 35.325218, "1IL"));
		cities.add(new City(6693674, "פתח תקווה", "Petah Tikva", 32.09174, 34.885029, "1IL"));
		cities.add(new City(6693679, "מודיעין", "Modi'in", 31.90729, 34.999008, "1IL"));
		cities.add(new City(7498240, "ירושלים", "Jerusalem", 31.78199, 35.219608, "1IL"));



		// A further group of smaller localities follows with the same group code. Because the sort
		// at the end is stable, source order matters only between entries that City's ordering
		// treats as equal.
		cities.add(new City(282582, "הר אדר", "Har Adar", 31.827539, 35.130932,
				"1IL"));
		cities.add(new City(293014, "צור משה", "Zur Moshe", 32.298191, 34.913132,
				"1IL"));
		cities.add(new City(293020, "צור הדסה", "Zur Hadassa", 31.717939, 35.09549, "1IL"));
		cities.add(new City(293203, "ירוחם", "Yeroham", 30.987221, 34.931389, "1IL"));
		cities.add(new City(293220, "יבנאל", "Yavneel", 32.70356, 35.506618, "1IL"));
		cities.add(new City(293273, "עוזייר", "Uzeir", 32.792122, 35.329842, "1IL"));
		cities.add(new City(293354, "תל מונד", "Tel Mond", 32.24995, 34.91737,
				"1IL"));
		cities.add(new City(293449, "סולם", "Sulam", 32.60606, 35.33408, "1IL"));
		cities.add(new City(293522, "שלומי", "Shelomi", 33.074718, 35.14608,
				"1IL"));

		cities.add(new City(293633, "סביון", "Savyon", 32.053059, 34.877781,
				"1IL"));
		cities.add(new City(293688, "ראש פינה", "Rosh Pinna", 32.968941,
				35.54258, "1IL"));
		cities.add(new City(293721, "רכסים", "Rekhasim", 32.75, 35.099998,
				"1IL"));
		cities.add(new City(293773, "רמת ישי", "Ramat Yishay", 32.700562,
				35.179722, "1IL"));
		cities.add(new City(293942, "פרדסיה", "Pardesiyya", 32.305771, 34.909111, 
				"1IL"));
		cities.add(new City(294093, "נחלים", "Nehalim", 32.061939, 34.913891,
				"1IL"));
		
		
		
		cities.add(new City(294303, "מזכרת בתיה", "Mazkeret Batya", 31.853889, 34.838612, "1IL"));
		// The Hebrew name contains a double quote character. It is written as a backslash escape
		// so the string literal stays closed, and the stored name holds a plain quote with no
		// backslash.
		cities.add(new City(294545, "כפר חב\"ד", "Kefar Habad", 31.98667, 34.851109, "1IL"));
		cities.add(new City(294611, "כפר כמא", "Kafr Kama", 32.721291, 35.441219, "1IL"));
		cities.add(new City(294615, "קאבול", "Kabul", 32.866669, 35.213058, "1IL"));	
		// As in other names with an apostrophe, the character sits inside the double-quoted
		// literal without any escape.
		cities.add(new City(294627, "ג'יש", "Jish", 33.02216, 35.446941, "1IL"));
		cities.add(new City(295089, "גני תקווה", "Ganne Tiqwa", 32.06028, 34.874722, "1IL"));
		cities.add(new City(295122, "אבן יהודה", "Even Yehuda", 32.269588, 34.887589, "1IL"));
		cities.add(new City(295232, "אליכין", "Elyakhin", 32.407928, 34.924332, "1IL"));
		cities.add(new City(295291, "עילבון", "Eilabun", 32.83622, 35.400398, "1IL"));
		cities.add(new City(295370, "דבוריה", "Dabburiya", 32.692558, 35.371231, "1IL"));
		cities.add(new City(295475, "בית דגן", "Bet Dagan", 32.001389, 34.83028, "1IL"));
		cities.add(new City(295515, "בני עייש", "Bene Ayish", 31.783331, 34.75, "1IL"));		
		cities.add(new City(295613, "עתלית", "Atlit", 32.683331, 34.933331, "1IL"));
		cities.add(new City(295772, "אבו גוש", "Abu Ghaush", 31.80592, 35.109299, "1IL"));
		
		

		cities.add(new City(386042, "שיבלי", "Shibli", 32.694641, 35.392521, "1IL"));
		cities.add(new City(386445, "כפר ורדים", "Kefar Weradim", 32.993851, 35.277931, "1IL"));
		
		// The ids do not follow the add order; this seven-digit id comes after six-digit ones.
		// Position in the list is decided only by the sort at the end, not by the id written here.
		cities.add(new City(6693244, "להבים", "Lehavim", 31.372841, 34.816189, "1IL"));
		
		cities.add(new City(7117228, "קיסריה", "Qesarya", 32.518879, 34.904591, "1IL"));
		
		cities.add(new City(8199378, "מודיעין עילית", "Modiin Ilit", 31.932211, 35.044159, "1IL"));
		cities.add(new City(8199379, "נוף איילון", "Nof Ayalon", 31.871111, 34.99081, "1IL"));
		cities.add(new City(8199382, "חשמונאים", "Hashmonaim", 31.929729, 35.0215, "1IL"));
		cities.add(new City(8199383, "לפיד", "Lapid", 31.917641, 35.032219, "1IL"));
		cities.add(new City(8199384, "כפר אורנים", "Kfar NaOranim", 31.919821, 35.03669, "1IL"));
		cities.add(new City(8199386, "גבעת זאב", "Givat Zeev", 31.86145, 35.16861, "1IL"));
		cities.add(new City(8199392, "טלמון", "Talmon", 31.93927, 35.135391, "1IL"));
		
		cities.add(new City(8199394, "אריאל", "Ariel", 32.106499, 35.18449, "1IL"));
		cities.add(new City(8199420, "אורנית", "Oranit", 32.131649, 34.99094, "1IL"));
		cities.add(new City(8199420, "קדומים", "Kdumim", 32.21797, 35.16077, "1IL"));
		cities.add(new City(8199420, "קרני שומרון", "Qarnei Shomron", 32.1721665, 35.0981402, "1IL"));
		cities.add(new City(8199420, "קצרין", "Katzrin", 32.9916855, 35.6902695, "1IL"));
		cities.add(new City(8199420, "חספין", "Hispin", 32.845169, 35.793597, "1IL"));
		
		

		//USA and Russia:
		cities.add(new City(5106292, "מערב ניו יורק","West New York", 40.78788,-74.014313, "2US"));
		// Entries outside the first group begin here. The group code is chosen per entry, so "2US"
		// and "2RU" entries sit side by side in this block. Longitudes west of Greenwich are
		// negative, as in -73.882362 here.
		cities.add(new City(5115985, "מזרח ניו יורק","East New York", 40.666771 , -73.882362, "2US"));		
		cities.add(new City(5099836, "ג'רסי העיר","Jersey City", 40.728161 , -74.077637 , "2US"));
		cities.add(new City(5128581, "ניו יורק העיר","New York City", 40.714272, -74.005966 , "2US"));
		cities.add(new City(5106057, "Washington","Washington", 40.75843, -74.97934 , "2US"));
		// This entry carries "2RU" while its neighbours carry "2US". This shows that the grouping
		// comments in the source do not control the code value; each add call sets its own.
		cities.add(new City(524901, "מוסקבה","Moscow", 55.75222, 37.615555 , "2RU"));
		cities.add(new City(4562407, "יורק","York", 39.962601, -76.727737 , "2US"));

		//French yeshuvim
		cities.add(new City(2994150, "Metz-Tessy","Metz-Tessy", 45.934059 , 6.10826 , "FR"));
		// The French entries pass the Latin spelling in both name slots and use the two-letter
		// code "FR", without the leading digit that the other group codes carry. A negative
		// longitude such as -1.51142 places an entry west of Greenwich.
		cities.add(new City(2983221, "Rocheserviere","Rocheserviere", 46.937649 , -1.51142 , "FR"));
		cities.add(new City(2968496, "Villeparisis","Villeparisis", 48.942081 , 2.61463 , "FR"));
		cities.add(new City(2985034, "Puteaux","Puteaux", 48.883411 , 2.23894 , "FR"));
		cities.add(new City(2986025, "Port-de-Bouc","Port-de-Bouc", 43.40657 , 4.9809 , "FR"));
		cities.add(new City(2986160, "Pontivy","Pontivy", 48.066669 , -2.98333 , "FR"));
		cities.add(new City(2986306, "Pont-a-Mousson","Pont-a-Mousson", 48.90786 , 6.0589 , "FR"));
		cities.add(new City(2986501, "Poissy","Poissy", 48.92902 , 2.04952 , "FR"));
		cities.add(new City(2986732, "Ploemeur","Ploemeur", 47.73333 , -3.43333 , "FR"));
		cities.add(new City(2986930, "Plaisir","Plaisir", 48.823189 , 1.9541 , "FR"));
		cities.add(new City(2986933, "Plaisance-du-Touch","Plaisance-du-Touch", 43.565659 , 1.29749 , "FR"));
		cities.add(new City(2987271, "Pierrefitte-sur-Seine","Pierrefitte-sur-Seine", 48.966911 , 2.36104 , "FR"));
		cities.add(new City(2987805, "Pessac","Pessac", 44.810108 , -0.64129 , "FR"));
		cities.add(new City(2987825, "Pertuis","Pertuis", 43.69252 , 5.50285 , "FR"));
		// This is the last entry appended. Its final position, like every other entry's, comes
		// from the sort that follows, not from being added last.
		cities.add(new City(2988507, "Paris","Paris", 48.853409 , 2.3488 , "FR"));
		
		// The sort must stay after the final add, because any entry appended below this call would
		// sit outside the sorted order. Collections.sort needs City to be Comparable to itself or
		// a supertype, or the code will not compile. The sort is guaranteed stable, so entries
		// that compare equal keep their relative add order.
		Collections.sort(cities);
	}

	/**
	 * Returns the live list itself, not a copy. A caller that adds, removes or re-sorts through
	 * this reference changes what every later caller sees. ArrayList is not synchronized, so any
	 * such change made while other threads read the list needs outside locking.
	 */
	public static ArrayList<City> getCities() {
		return cities;
	}
}
