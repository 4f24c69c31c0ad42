/*
 * Parses one text line against a verse pattern taken from an XML node, reading book, chapter,
 * verse, pada and text from numbered regex groups into public fields. It sets isError when the
 * pattern does not match. Instances can then be ordered against each other with or without the
 * pada, and fixup applies the pattern's replacement pairs to other lines.
 */
package org.torneren.admin;

import java.util.ArrayList;

import org.torneren.Regex;
import org.torneren.XML;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VerseInfo
{
    /**
     * Each number stays -1 when its group is not configured, did not take part in the match, or
     * the pattern failed.
     */
    public int book = -1;
    public int chap = -1;
    public int verse = -1;
    public int pada = -1;
    public String text = null;
    /**
     * Index in the parsed line where the text group starts; set only when that group captured
     * something.
     */
    public int textOffset = 0;
    public boolean isError = false;
    public ArrayList<ReplacementInfo> replacementInfo = new ArrayList<ReplacementInfo>();
    
    public VerseInfo(String line, Node versePattern) throws Exception
    {
        String pattern = XML.getOptionalValue(versePattern, "regexp", "");
        Node replacements = XML.getRelativeNode(versePattern, "replacements");
        if (replacements != null)
        {
            NodeList list = XML.getRelativeNodeList(replacements, "replacement");
            for (int i = 0; i < list.getLength(); i++)
                replacementInfo.add(new ReplacementInfo(list.item(i)));
        }
        
        // A group number of -1 means the pattern has no such group, so the matching field is left
        // unset.
        int bookGroup  = Integer.parseInt(XML.getOptionalNumber(versePattern, "book", "-1"));
        int chapGroup  = Integer.parseInt(XML.getOptionalNumber(versePattern, "chapter", "-1"));
        int verseGroup = Integer.parseInt(XML.getOptionalNumber(versePattern, "verse", "-1"));
        int padaGroup  = Integer.parseInt(XML.getOptionalNumber(versePattern, "pada", "-1"));
        int textGroup  = Integer.parseInt(XML.getOptionalValue(versePattern, "text", "-1"));
        
        Regex re = new Regex(line, pattern);
        
        // A non-matching line leaves every field at its default and only sets isError.
        if (!re.find())
            isError = true;
        else
        {
            if (bookGroup != -1)
                book = parseInt(re.getGroup(bookGroup));
            
            if (chapGroup != -1)
                chap = parseInt(re.getGroup(chapGroup));
            
            if (verseGroup != -1)
                verse = parseInt(re.getGroup(verseGroup));
            
            if (padaGroup != -1)
                pada = parseInt(re.getGroup(padaGroup));
            
            if (textGroup != -1)
            {
                text = re.getGroup(textGroup);
                if (text != null)
                    textOffset = re.getOffset(textGroup);
            }
        }
    }
    
    /**
     * Orders by book, then chapter, then verse, returning the first nonzero difference. For equal
     * verses a missing pada sorts first: 3.4.5 without a pada against 3.4.5 with pada 2 gives -1,
     * and two missing padas give 0.
     */
    public int compare(VerseInfo vi)
    {
        int rc = book - vi.book;
        
        if (rc == 0)
        {
            rc = chap - vi.chap;
            if (rc == 0)
            {
                rc = verse - vi.verse;
                if (rc == 0)
                {
                    if ((pada != -1) && (vi.pada != -1))
                        rc = pada - vi.pada;
                    else if (pada != -1)
                        rc = 1;
                    else if (vi.pada != -1)
                        rc = -1;
                }
            }
        }
 
        return rc;
    }
 
    
    /**
     * Same ordering with the pada ignored, so all padas of one verse compare equal.
     */
    public int compareNoPada(VerseInfo vi)
    {
        int rc = book - vi.book;
        
        if (rc == 0)
        {
            rc = chap - vi.chap;
            if (rc == 0)
                rc = verse - vi.verse;
        }

        return rc;
    }
    
    /**
     * Applies the replacements in configuration order, each one to the output of the previous one.
     */
    public String fixup(String line)
    {
        for (ReplacementInfo ri : replacementInfo)
           line = Regex.replace(line, ri.source, ri.target);
        
        return line;
    }
    
    /**
     * An unmatched optional group yields null, which becomes -1 like an unconfigured field; a
     * non-numeric capture throws NumberFormatException.
     */
    private int parseInt(String num)
    {
        if (num == null)
            return -1;
        
        return Integer.parseInt(num);
    }
    
    /**
     * Returns the line up to where the text group began, followed by the captured text, dropping
     * anything after it; the whole line when no text was captured.
     */
    String prefix(String line)
    {
        if (text == null)
            return line;
        return line.substring(0, textOffset) + text;
    }
    
    /**
     * Without a book number only chapter and verse are printed, for example "4.5" instead of
     * "2.4.5".
     */
    public String toString()
    {
        if (book != -1)
            return String.format("%d.%d.%d", book, chap, verse);

        return String.format("%d.%d", chap, verse);
    }
     
}
