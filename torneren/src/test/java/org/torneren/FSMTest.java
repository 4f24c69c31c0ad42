/*
 * Builds small maps inline, wraps them in <fsm> and runs one string through a single FSM with a
 * TransformMap made from "*" and no resource stream. The tests check that mapped edges written
 * with %class patterns all reach one target, and how a buffer's exists rule treats a member the
 * map does not define.
 */
package org.torneren;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import org.junit.Test;
import org.torneren.webservice.TransformMap;

public class FSMTest {
	private String transform(String map, String s) throws Exception {
		// A fresh table per call keeps tests from sharing FSM state.
		Hashtable<String, FSM[]> fsmh = new Hashtable<String, FSM[]>();
		FSM fsm = new FSM(new ByteArrayInputStream(("<fsm>" + map + "</fsm>").getBytes("UTF-8")), fsmh);
		return FSM.transformString(new TransformMap("*", null, fsmh), s, null, fsm);
	}

	@Test
	public void mappedPercentEdgesShareOneKey() throws Exception {
		// "ggkng" splits as gg, k and ng: both two-char edges map to C.K, and k maps to K, giving
		// KKK.
		assertEquals("KKK", transform("<e><s>k</s><t>K</t><cl>C</cl></e><e><s>g</s><t>G</t><cl>C</cl></e><e><s>n</s><t>N</t><cl>C</cl></e>"
				+ "<e><s>%C.G%C.G</s><map>C.K</map><cl>C</cl></e><e><s>%C.N%C.G</s><map>C.K</map><cl>C</cl></e>", "ggkng"));
	}

	@Test
	public void anExistsRuleCountsAnUnknownMemberAsAbsent() throws Exception {
		String entries = "<e><s>k</s><t>k</t><cl>C</cl></e><e><s>A</s><t>A</t><cl>V</cl><dep/></e>";
		String members = "<member id='C'/><member id='V'/></buffer>";
		assertEquals("kA", transform(entries + "<buffer name='syl' exists='X|C'>" + members, "kA"));
		// With | the known member C is enough, so kA passes unchanged; with & the unknown X counts
		// as absent, and the output gains the flagged RTF2.debug value after kA.
		assertEquals(String.format("kA[!%d]", RTF2.debug), transform(entries + "<buffer name='syl' exists='X&amp;C'>" + members, "kA"));
	}
}
