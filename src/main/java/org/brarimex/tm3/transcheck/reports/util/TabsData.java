/*
 * Immutable holder for one tab's title, type and error flag. Its values are set once in the
 * constructor and only read through the getters.
 */
package org.brarimex.tm3.transcheck.reports.util;

@Deprecated
public class TabsData
{

    private String title;
    private String type;
    private boolean hasErr;

    public TabsData(String title, String type, boolean hasErr)
    {
        this.title = title;
        this.type = type;
        this.hasErr = hasErr;
    }

    public String getTitle()
    {
        return title;
    }

    public String getType()
    {
        return type;
    }

    public boolean isError()
    {
        return hasErr;
    }

}
