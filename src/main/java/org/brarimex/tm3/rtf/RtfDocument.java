package org.brarimex.tm3.rtf;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed RTF file: a tree of groups holding, in order, control words and symbols, text and
 * subgroups (see RtfAPI).
 */
public class RtfDocument
{
    /** A {...} group. Its items are Control, String (text) and Group objects. */
    public static final class Group
    {
        final List<Object> items = new ArrayList<Object>();
    }

    /**
     * A control word (\name or \nameN) or symbol (a one-character name such as "{" or "~"; "'" for
     * \'hh with the byte as parameter).
     */
    public static final class Control
    {
        final String name;
        final Integer param;

        Control(String p_name, Integer p_param)
        {
            name = p_name;
            param = p_param;
        }
    }

    final Group root;

    RtfDocument(Group p_root)
    {
        root = p_root;
    }
}
