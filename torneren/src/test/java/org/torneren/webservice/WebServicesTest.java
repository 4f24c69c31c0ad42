/*
 * Tests WebServices.transformString with TransformMap specs of the form scope:source->target.
 * Scope * converts the whole string, <s> converts only tagged text and drops the tags, <!s> keeps
 * them, and a regex limits conversion to group one. Other tests check the longest match, choice by
 * neighboring letters, flags for unmapped characters, character mappings and errors for bad specs.
 * Every map built by transform() shares the one fsmh table.
 */
package org.torneren.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

import org.junit.Test;
import org.torneren.FSM;
import org.torneren.ResourceInputStream;

public class WebServicesTest {
	private Hashtable<String, FSM[]> fsmh = new Hashtable<String, FSM[]>();

	private String transform(String map, String s) throws Exception {
		return WebServices.transformString(s, new TransformMap(map, new ResourceInputStream(), fsmh));
	}

	@Test
	public void transformsWholeStrings() throws Exception {
		assertEquals("rAmaH", transform("*:roman->slp1", "rāmaḥ"));
		assertEquals("रामः", transform("*:roman->deva", "rāmaḥ"));
		assertEquals("rāmaḥ", transform("*:deva->roman", "रामः"));
		// Digits map to Devanagari digits, a single period to । and a double one to ॥.
		assertEquals("१२ राम। राम॥", transform("*:slp1->deva", "12 rAma. rAma.."));
		// initHashtable is keyed by the source and target names of the spec.
		assertEquals(new HashSet<String>(Arrays.asList("roman", "deva")),
				new TransformMap("*:roman->deva", new ResourceInputStream(), fsmh).initHashtable().keySet());
	}

	@Test
	public void transformsOnlyTaggedText() throws Exception {
		assertEquals("a राम b", transform("<s>:slp1->deva", "a <s>rAma</s> b"));
		assertEquals("a <s>राम</s> b", transform("<!s>:slp1->deva", "a <s>rAma</s> b"));
	}

	@Test
	public void transformsOnlyGroupOneOfARegex() throws Exception {
		TransformMap tm = new TransformMap("*:slp1->deva", new ResourceInputStream(), fsmh);
		// Only group one, rAma, is converted; the 1.1 before it is left as it is.
		assertEquals("1.1 राम", WebServices.transformString("1.1 rAma", tm, "^\\S+ (.*)$"));
	}

	@Test
	public void longestEdgeWins() throws Exception {
		// kh, ai and au each match as one unit (K, E, O) instead of a letter followed by h, i or
		// u.
		assertEquals("KEgOk", transform("*:roman->slp1", "khaigauk"));
	}

	@Test
	public void contextAndExtensionChooseTheEntry() throws Exception {
		// k gets a virama at the end of a word, and i after a is written as an independent vowel,
		// so the entry depends on the neighboring letters.
		assertEquals("वाक् कृष्ण कइ", transform("*:slp1->deva", "vAk kfzRa kai"));
		assertEquals("vAk kfzRa", transform("*:deva->slp1", "वाक् कृष्ण"));
	}

	@Test
	public void flagsAndMappings() throws Exception {
		TransformMap tm = new TransformMap("*:slp1->roman", new ResourceInputStream(), fsmh);
		// An unmapped # is wrapped in the default flags, and text already inside those flags is
		// copied without them.
		assertEquals("rāma[#]", WebServices.transformString("rAma#", tm));
		assertEquals("xrāma", WebServices.transformString("[x]rAma", tm));
		tm.setLeftFlag('<');
		tm.setRightFlag('>');
		// After new flags are set, # is wrapped in < and >, and <#> in the input passes through as
		// #.
		assertEquals("rāma<#>#a", WebServices.transformString("rAma#<#>a", tm));
		Hashtable<Character, String> mappings = new Hashtable<Character, String>();
		mappings.put('#', "*");
		mappings.put('A', "aa");
		tm.setMappings(mappings);
		// Characters with a mapping get that string instead of the map's output: A becomes aa, not
		// ā.
		assertEquals("raama*", WebServices.transformString("rAma#", tm));
	}

	@Test
	public void badMapsAreRefused() throws Exception {
		try {
			transform("*:foo->deva", "a");
			fail();
		} catch (Exception ex) {
			// An unknown source name fails, and the message names the foo_slp1 pair.
			assertTrue(ex.getMessage(), ex.getMessage().contains("foo_slp1"));
		}
		try {
			transform("*:slp1->deva;<s>:slp1->roman", "a");
			fail();
		} catch (Exception ex) {
			// Two fields separated by ; are refused.
			assertTrue(ex.getMessage(), ex.getMessage().contains("only one field"));
		}
		try {
			transform("*:slp1deva", "a");
			fail();
		} catch (Exception ex) {
			// A spec without -> is a syntax error.
			assertTrue(ex.getMessage(), ex.getMessage().startsWith("Syntax error in map"));
		}
	}
}
