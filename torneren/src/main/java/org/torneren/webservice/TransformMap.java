/*
 * Parses a flat map string into an ordered list of TransformMapEntry objects. Each entry pairs a
 * tag with source and target names, a retain flag and optional parameters, which are resolved
 * through the given stream and FSM table. The map also carries conversion options for callers to
 * read: unknown and flagged character handling, flag delimiters, tag removal and a character
 * mapping table. Several helpers work only on a single-entry map and delegate to that entry's
 * first FSM, while getPattern, initHashtable and the iterator expose every entry in map order.
 */
package org.torneren.webservice;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.torneren.FSM;
import org.torneren.FSMEntry;
import org.torneren.Regex;
import org.torneren.ResourceInputStream;
import org.torneren.TextFormatter;

public class TransformMap implements Iterable<TransformMapEntry>
{
    /**
     * Set only when the map's single field is named '*'.
     */
    private boolean entireString = false;
    ArrayList<TransformMapEntry> tm = new ArrayList<TransformMapEntry>();
    private String regex = null;
    private String virtualFontname = null;
    private FSM.OptionsUnknown optionUnknown = FSM.OptionsUnknown.FLAG;
    private FSM.OptionsFlagged optionFlagged = FSM.OptionsFlagged.ASIS_NO_DELIMS;
    private char leftFlag = '[';
    private char rightFlag = ']';
    private boolean removeTags;
    /**
     * Optional per-character replacement table; while it is null, getMapping finds nothing.
     */
    private Hashtable<Character, String> mappings = null;
    
    /**
     * Representation of a flat map of the following format:
     *
     *   <tag1>:src1->dst1;<tag2>:src2->dst2;...
     * or
     *   <tag>:source->target[param:val,param:val];
     * or
     *   *:source->target
     *
     * White space in the map is ignored. A tag written as '<!tag>' is retained
     * in the output of the transformation; otherwise the tags are removed.
     * '*' transforms the entire string and must be the only field in the map.
     * 
     * @param maps - the map
     * @param regex - the regular expression
     * @param ris - input stream
     * @param fsmh - a hashtable with all the FSMs
     * @throws Exception
     */
    public TransformMap(String maps, String regex, ResourceInputStream ris, Hashtable<String, FSM[]> fsmh) throws Exception
    {
        this(maps, ris, fsmh);
        // Assigned after delegation, so it stays null when the three-argument constructor is used.
        this.regex = regex;
    }
    
    public TransformMap(String maps, ResourceInputStream ris, Hashtable<String, FSM[]> fsmh) throws Exception
    {
        // Whitespace is stripped before splitting, so "<b> : a -> b" parses like "<b>:a->b".
        maps = Regex.replace(maps, "\\s+", ""); // remove white space

        // A map of exactly "*" adds no entries and does not set entireString.
        if (!maps.equals("*"))
        {
            String[] map = maps.split(";");
            for (String mp : map)
           {
                // The groups are tag, source, target and the optional bracketed parameters; for
                // "<b>:a->b[x:1,y]" they are "<b>", "a", "b" and "x:1,y".
                Regex re = new Regex(mp, "^(.+):(.+)->(.+?)(?:\\[(.*)\\])?$");
                
                if (!re.find())
                    throw new Exception("Syntax error in map: " + maps + " (use either '<tagname>:source->target;' or '*:source->target;)");
 
                boolean retain = false;
                String name = re.getGroup(1);
                
                // "<!b>" becomes "<b>" with retain set, so matching uses the same tag text as a
                // plain entry.
                if (name.startsWith("<!")) // retain marker
                {
                    retain = true;
                    name = "<" + name.substring(2); // make it look like a canonical tag
                }
                else if (name.equals("*"))
                {
                    // The length counts every field, so a map holding '*' together with another
                    // field is rejected whichever field comes first.
                    if (map.length != 1)
                        throw new Exception("If * used there can be only one field in the map");
                    entireString = true;
                }
 
                String source = re.getGroup(2);
                String target = re.getGroup(3);
                String paramString = re.getGroup(4);
                
                Hashtable<String, String> params = null;
                if (paramString != null)
                {
                    // A parameter without a colon is stored with the value "?", so "x:1,y" gives
                    // x=1 and y=?.
                    String[] ss = paramString.split("\\s*,\\s*");
                    params = new Hashtable<String, String>();
                    for (String s : ss)
                    {
                        String[] fields = s.split("\\s*:\\s*");
                        if (fields.length == 2)
                            params.put(fields[0], fields[1]);
                        else
                            params.put(fields[0], "?");
                    }
                }
                
                tm.add(new TransformMapEntry(name, retain, source, target, params, ris, fsmh));
            }
        }
    }

    public void setOptionUnknown(FSM.OptionsUnknown option) {
        this.optionUnknown = option;
    }
    
    public FSM.OptionsUnknown getOptionUnknown()
    {
        return optionUnknown;
    }
    
    public void setOptionFlagged(FSM.OptionsFlagged option) {
        this.optionFlagged = option;
    }
    
    /**
     * Returns the flagged-text option set by setOptionFlagged.
     */
    public FSM.OptionsFlagged getUnknownOption()
    {
        return optionFlagged;
    }
    
    public void setLeftFlag(char ch) {
        this.leftFlag = ch;
    }
    
    public char getLeftFlag()
    {
        return leftFlag;
    }
    
    public void setRemoveTags(boolean b) {
        this.removeTags = b;
    }
    
    public boolean getRemoveTags()
    {
        return removeTags;
    }
    
    public void setRightFlag(char ch) {
        this.rightFlag = ch;
    }
    
    public char getRightFlag()
    {
        return rightFlag;
    }
    
    public void setRemoveTag(boolean removeTags)
    {
        this.removeTags = removeTags;
    }
    
    public void setMappings(Hashtable<Character, String> mappings)
    {
        this.mappings = mappings;
    }
    
    /**
     * Returns null both when no table is set and when the character has no entry.
     */
    public String getMapping(char ch)
    {
        String target = null;
        
        if (mappings != null)
            target = mappings.get(ch);
        
        return target;
    }
    
    // only allowable when tags are not involved
    public FSM getInitialFSM() throws Exception
    {
        // More than one entry throws here; with no entries, get(0) throws
        // IndexOutOfBoundsException.
        if (tm.size() > 1)
            throw new Exception("getInitialFSM is allowable only when *: is used");
        
        return tm.get(0).fsm[0];
    }

    /**
     * Joins the tags as regex alternatives, for example "<b>|<i>" for two entries, or gives ".*"
     * when the map has no entries.
     */
    public String getPattern()
    {
        StringBuilder pattern = new StringBuilder();
        
        if (tm.size() > 0)
        {
            String delim = "";
            for (TransformMapEntry tme : tm)
            {
                pattern.append(String.format("%s%s", delim, tme.tag));
                delim = "|";
            }
        }
        else
            pattern.append(".*");
        
        return pattern.toString();
    }
    
    public void setClearState(boolean b) throws Exception
    {
        if (tm.size() > 1)
            throw new Exception("clear state is only meant to be used when RTF is being converted.");
        
        for (TransformMapEntry tme : tm)
        {
            // An entry's FSM array may hold both a source and a target FSM; null slots are
            // skipped.
            for (int i = 0; i < tme.fsm.length; i++) // can be both source and target
            {
                if (tme.fsm[i] == null)
                    continue;

                tme.fsm[i].setClearState(b);
            }
        }
    }
    
    /**
     * For each character of text, finds the first entry of the first FSM whose edge starts with
     * that character and writes its hex code and target on one line. Characters with no entry add
     * nothing.
     */
    public String dumpText(String text)
    {
        StringBuilder sb = new StringBuilder();
        
        FSM fsm = tm.get(0).fsm[0];
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            for (int j = 0; j < fsm.getNumEntries(); j++)
            {
                FSMEntry fse = fsm.getEntry(j);
                if (fse.edge.charAt(0) == ch)
                {
                    String s = String.format("%s: %s\n", TextFormatter.toHexString(fse.edge.charAt(0),  2), fse.target);
                    sb.append(s);
                    break;
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * A shared state name on the initial FSM takes precedence over the given font name; this
     * carries getInitialFSM's single-entry requirement.
     */
    public void setVirtualFontname(String fontname) throws Exception
    {
        String ssn = getInitialFSM().sharedStateName;
        if (ssn != null)
            virtualFontname = ssn;
        else
            virtualFontname = fontname;
    }
    
    public String getVirtualFontname()
    {
        return virtualFontname;
    }
    
    public boolean isDependantCharacter(char ch) throws Exception // used for RTF conversion
    {
        // Same single-entry check and message as setClearState.
        if (tm.size() > 1)
            throw new Exception("clear state is only meant to be used when RTF is being converted.");
 
        return tm.get(0).fsm[0].isDependantCharacter(ch);
    }

    public boolean isOverriddenCharacter(String key) throws Exception // used for RTF conversion
    {
        if (tm.size() > 1)
            throw new Exception("clear state is only meant to be used when RTF is being converted.");
 
        return tm.get(0).fsm[0].isOverriddenCharacter(key);
    }
    
    public String getRegex()
    {
        return regex;
    }
    
    public Iterator<TransformMapEntry> iterator()
    {
        return tm.iterator();
    }

    /**
     * Keys are every source and target name, each mapped to null, so a name shared by several
     * entries appears once.
     */
    public HashMap<String, InputStream> initHashtable()
    {
        HashMap<String, InputStream> ish = new HashMap<String, InputStream>();
        
        for (TransformMapEntry tme : tm)
        {
            ish.put(tme.source, null);
            ish.put(tme.target, null);
        }
        
        return ish;
    }
    
    /**
     * True only for a '*' map, which lets WebServices skip tag parsing.
     */
    public boolean isEntireString()
    {
        return entireString;
    }    
}
