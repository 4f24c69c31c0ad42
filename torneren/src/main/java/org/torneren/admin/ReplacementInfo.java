package org.torneren.admin;

import org.torneren.XML;
import org.w3c.dom.Node;

/**
 * One <replacement>: a regex source and its replacement target.
 */
public class ReplacementInfo
{
    public String source;
    public String target;

    public ReplacementInfo(Node node) throws Exception
    {
        // A missing part becomes an empty string, never null.
        source = XML.getOptionalValue(node, "source", "");
        target = XML.getOptionalValue(node, "target", "");
    }
}
