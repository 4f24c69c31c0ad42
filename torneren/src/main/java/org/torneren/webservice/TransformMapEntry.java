package org.torneren.webservice;

import java.util.Hashtable;

import org.torneren.FSM;
import org.torneren.ResourceInputStream;

/**
 * One field of a TransformMap: fsm[0] takes the source to SLP1, fsm[1] SLP1 to the target; a slot
 * is null where that side is slp1 itself.
 */
public class TransformMapEntry
{
    /**
     * The tag keeps its angle brackets, e.g. "<s>"; WebServices builds the end tag by inserting
     * '/' after the first character.
     */
    public String tag;
    public boolean retain;
    public String source;
    public String target;
    public FSM[] fsm;

    public TransformMapEntry(String tag, boolean retain, String source, String target,
            Hashtable<String, String> params, ResourceInputStream ris, Hashtable<String, FSM[]> fsmh) throws Exception
    {
        this.tag = tag;
        this.retain = retain;
        this.source = source;
        this.target = target;
        // The FSMs depend only on source and target; tag and retain are used by WebServices when
        // it scans the text.
        this.fsm = FSM.getFSMs(source, target, ris, fsmh);
    }
}
