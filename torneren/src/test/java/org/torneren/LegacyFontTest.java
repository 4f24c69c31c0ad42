/*
 * Tests the legacy-font maps, which rebuild syllables from glyph-order text and write them as slp1
 * or Devanagari. The tests cover merged and reordered signs, a sign with no base, a syllable held
 * between calls when clear state is off, and that held syllable being shared between two maps.
 * Every map comes from map(), which passes the same Hashtable to each TransformMap in the test
 * instance. The last test checks which FSM pairs return a raw byte decoder or encoder.
 */
package org.torneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;
import org.torneren.webservice.TransformMap;
import org.torneren.webservice.WebServices;

public class LegacyFontTest {
	/**
	 * JUnit 4 makes a new instance for each test method, so every test starts with an empty table.
	 */
	private Hashtable<String, FSM[]> fsmh = new Hashtable<String, FSM[]>();

	private TransformMap map(String map) throws Exception {
		return new TransformMap(map, new ResourceInputStream(), fsmh);
	}

	@Test
	public void buildsSyllables() throws Exception {
		// merge, pre-base sign, virama conjunct, ligature, inherent vowel, independent vowel
		String legacy = "kAe ik kxm X kAkA \u00c1k";
		// Spaces keep the six cases apart, so each output word pairs with the input word in the
		// same place: ik becomes ki because the sign typed before k is moved after it.
		assertEquals("ko ki kma kza kAkA aka", WebServices.transformString(legacy, map("*:legacy->slp1")));
		assertEquals("को कि क्म क्ष काका अक", WebServices.transformString(legacy, map("*:legacy->deva")));
	}

	@Test
	public void marksASignWithoutABase() throws Exception {
		// A with no consonant before it is kept as A, followed by a marker holding RTF2.debug, and
		// the next k still gets its inherent vowel.
		assertEquals(String.format("A[!%d] ka", RTF2.debug), WebServices.transformString("A k", map("*:legacy->slp1")));
	}

	@Test
	public void keepsTheSyllablePendingWithoutClearState() throws Exception {
		TransformMap tm = map("*:legacy->slp1");
		tm.setClearState(false);
		// With clear state off, k gives no output because the syllable is held for a following
		// sign.
		assertEquals("", WebServices.transformString("k", tm));
		tm.setClearState(true);
		// The held k from the previous call joins this A to make kA, so the state lasts across
		// transformString calls on one map.
		assertEquals("kA", WebServices.transformString("A", tm));
		assertTrue(tm.isDependantCharacter('A'));
		assertFalse(tm.isDependantCharacter('k'));
		// The key is a font name and a character joined by $; the ligature X is overridden but
		// plain k is not.
		assertTrue(tm.isOverriddenCharacter("madhushree$X"));
		assertFalse(tm.isOverriddenCharacter("madhushree$k"));
	}

	@Test
	public void mapsWithOneSharedStateNameShareTheirBuffers() throws Exception {
		TransformMap toSlp1 = map("*:legacy->slp1");
		TransformMap toDeva = map("*:legacy->deva");
		toSlp1.setClearState(false);
		assertEquals("", WebServices.transformString("k", toSlp1));
		// The k held by toSlp1 is completed by toDeva as का, so both maps read the same held
		// state.
		assertEquals("का", WebServices.transformString("A", toDeva));
	}

	@Test
	public void rawMapsReadBytes() throws Exception {
		assertTrue(FSM.getSourceDecoder("legacy", "slp1", fsmh) instanceof RawDecoder);
		assertNull(FSM.getSourceDecoder("roman", "slp1", fsmh));
		assertNull(FSM.getTargetEncoder("legacy", "deva", fsmh));
	}
}
