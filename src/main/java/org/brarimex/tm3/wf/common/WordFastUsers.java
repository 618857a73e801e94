package org.brarimex.tm3.wf.common;

import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * The users field of a Wordfast header: "User ID,&lt;id>,&lt;name>" for the first user, then
 * ",&lt;name>" for each other one, at most 34 users. Names appear as "n n" (id and name alike).
 */
public class WordFastUsers
{
    private static final int MAX_USERS = 34;

    private final String m_users;

    /**
     * @param p_users user names, written in sorted order; blank ones are skipped
     * @param p_clean true to drop the characters the field cannot hold (blanks, '.', ',', quote,
     *            ';') from each name
     */
    public WordFastUsers(Set<String> p_users, boolean p_clean)
    {
        StringBuilder result = new StringBuilder("User ID");
        TreeSet<String> sorted = new TreeSet<String>();
        for (String user : p_users)
        {
            if (user != null)
                sorted.add(p_clean ? user.replaceAll("[ \t\\.,';]", "") : user);
        }
        int count = 0;
        for (String name : sorted)
        {
            if (StringUtils.isBlank(name) || count++ >= MAX_USERS)
                continue;
            if (count == 1)
                result.append(',').append(name);
            result.append(',').append(name).append(' ').append(name);
        }
        m_users = result.toString();
    }

    public String getWordFastUsers()
    {
        return m_users;
    }
}
