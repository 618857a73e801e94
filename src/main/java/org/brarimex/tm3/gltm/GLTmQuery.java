package org.brarimex.tm3.gltm;

import org.brarimex.tm3.api.TmQuery;

/**
 * Instances of this class represent single query to a Remote TM.
 * 
 */
public class GLTmQuery extends TmQuery {

    /**
     * The constructor does not set this field, so it stays null until setWorkgroup is called.
     */
    private String _workgroup;

    public GLTmQuery(final TmQuery tmQuery) {
        super(tmQuery);
    }

    /**
     * Returns the workgroup.
     * 
     */
    public String getWorkgroup() {
        return _workgroup;
    }

    public void setWorkgroup(String workgroup) {
        _workgroup = workgroup;
    }
}
