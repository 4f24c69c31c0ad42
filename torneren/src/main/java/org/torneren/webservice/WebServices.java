/*
 * Applies a TransformMap's FSMs to strings in one of three ways: to the parts a regex matches, to
 * the whole string for a '*' map, or to the text between matching start and end tags. Every path
 * ends in doTransform, which takes the source FSM, the target FSM or both from the map's first
 * entry, according to the buffer and mode.
 */
package org.torneren.webservice;

import org.torneren.FSM;
import org.torneren.Regex;

public class WebServices
{
    public static String transformString(String s, TransformMap tm, String regex) throws Exception
    {
        // A regex is accepted only with a '*' map; a tag map must pass null.
        if (!tm.isEntireString())
        {
            if (regex != null)
                throw new Exception("Regex specfied for a transformation where map is not for entire string");
        }
        
        StringBuilder sb = new StringBuilder();
        Regex re = new Regex(s, regex);
        int offset = 0;
        
        // Each match's group 1 is transformed and the text around it is copied unchanged. With
        // regex "\[(.*?)\]", "ab[cd]ef" becomes "ab[" + transform("cd") + "]ef".
        while (re.find())
        {
            String grp = re.getGroup(1);
            int n = re.getOffset(1);
            sb.append(s.substring(offset, n));
            offset = n + grp.length();
            sb.append(transformString(grp, tm));
        }
        
        sb.append(s.substring(offset));
        
        return sb.toString();
    }
    
    public static String transformString(String s, TransformMap tm, int mode, StringBuilder accumulateBuffer) throws Exception
    {
        boolean debugging = false;
        
        // optimization on entire string
        if (tm.isEntireString())
            return doTransform(tm, s, mode, accumulateBuffer);
        
 
        // parse on tags
        StringBuilder result = new StringBuilder();
        int i = 0;
        int len = s.length();
        
        while (i < len)
        {
            boolean bTagFound = false;
            
            // The index is relative to i, so it is shifted by i on the next step.
            int startTagCandidate = s.substring(i).indexOf("<");
            if (startTagCandidate == -1) // no more tags left
            {
                result.append(s.substring(i)); // just copy over any left over
                break; // and we are done
            }

            int idxStart = i + startTagCandidate; // get first candidate
            
            for (TransformMapEntry tme : tm)
            {
                int tagLength = tme.tag.length();
                int last = idxStart + tagLength;
                // A tag that ends exactly at the end of the string is skipped, since no content or
                // end tag can follow it.
                if (last >= len)
                    continue;

                if (s.substring(idxStart, last).equals(tme.tag))
                {
                    int adj = 0;
                    
                    if (!tme.retain)
                        adj = tagLength;
                    
                    // For "<b>" the end tag is "</b>". The first occurrence after the start tag
                    // closes it, so nested tags of the same name are not paired.
                    String endTag = "</" + tme.tag.substring(1); // get same tag with '/'
                    // A missing end tag makes indexOf return -1, giving idxStart - 1, which the
                    // next check rejects.
                    int idxEnd = idxStart + s.substring(idxStart).indexOf(endTag);
                    if (idxEnd <= idxStart) // no end tag
                        continue;
                    
                    // Copies the text before the tag, plus the start tag only when retained. For
                    // "x<b>hi</b>y" with a removed tag, this appends "x", then the transformed
                    // "hi", and resumes at "y".
                    result.append(s.substring(i, last - adj)); // just copy over
                    
                    String text = s.substring(idxStart + tagLength, idxEnd);
                    
                    if (debugging)
                        result.append(String.format("***%s***", text));
                    else
                        result.append(doTransform(tm, text, mode, accumulateBuffer));
                    
                    if (tme.retain)
                        result.append(endTag);
                    
                    i = idxEnd + endTag.length();
                    bTagFound = true;
                    break;
                }
            }

            // With no matching tag only one character is copied per pass, so the text before an
            // unmatched '<', and then the '<' itself, go over one character at a time.
            if (!bTagFound)
            {
                result.append(s.charAt(i));
                i++;
            }
        }
        
        return result.toString();
    }
    
    public static String transformString(String s, TransformMap tm) throws Exception
    {
        // Mode 0 with no buffer chains the source and target FSMs.
        return transformString(s, tm, 0, null);
    }
    
    private static String doTransform(TransformMap tm, String s, int mode, StringBuilder ab) throws Exception
    {
        // Only the map's first entry is used; an empty map makes next() throw
        // NoSuchElementException.
        TransformMapEntry tme = tm.iterator().next();
        String result = null;
        
        // An accumulate buffer selects the source FSM alone; mode == 1 selects the target FSM
        // alone; otherwise both are chained.
        if (ab != null)
            result = FSM.transformString(tm, s, ab, tme.fsm[0]);
        else if (mode == 1)
            result = FSM.transformString(tm, s, ab, tme.fsm[1]);
        else
        {
            FSM fsmSource = tme.fsm[0];
            FSM fsmTarget = tme.fsm[1];
            result = FSM.transformString(tm, s, ab, fsmSource, fsmTarget);
        }
        
        return result;
    }
}
