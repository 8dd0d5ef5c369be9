/*
 * Checks OmerCounter.describeOmerDay on the first day, on day 14 (the last day of the second
 * week), on day 49, and on day 50, which lies past the count and must give no name.
 */
package app.obnolix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OmerCounterTest {
	@Test
	public void namesTheSefiraOfTheDayAndOfItsWeek() {
		assertEquals("חסד שבחסד", OmerCounter.describeOmerDay(1));
		assertEquals("מלכות שבגבורה", OmerCounter.describeOmerDay(14));
		assertEquals("מלכות שבמלכות", OmerCounter.describeOmerDay(49));
		assertEquals("", OmerCounter.describeOmerDay(50));
	}
}
