/*
 * Converts between a translation memory segment and a generic key-value node in both directions.
 * get builds an XliffTmSegment from a node, and set flattens a segment into a fresh map. Both use
 * the same short keys from XliffSegmentConstants, so a field written by set is read back by get
 * under that key. The memory name, server name, locales and secondary flag are not carried in the
 * node. get fills them from the ResolverContext, so that context must be populated first.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.Map;

import org.brarimex.foundation3.xliff.model.XliffTargetEngine;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;
import org.brarimex.tm3.httpconnector.resolver.model.XliffSegmentConstants;

public class XliffTmSegmentResolver extends DelegatingResolver<XliffTmSegment>
{

    public XliffTmSegmentResolver( IResolverFactory factory, int version )
    {
        super( factory, version );
    }

    /**
     * Returns a new anonymous resolver on every call; nothing is cached in this class.
     */
    @Override
    protected IResolver<XliffTmSegment> createDelegate()
    {
        return create();
    }

    private IResolver<XliffTmSegment> create()
    {
        return new BaseObjectResolver<XliffTmSegment>() {
            @Override
            public XliffTmSegment get( Object node, ResolverContext context )
            {
                String source = getString( node, XliffSegmentConstants.SOURCE );
                String target = getString( node, XliffSegmentConstants.TARGET );

                // A missing source or target becomes the empty string rather than null, so the
                // segment always gets text; both locales come from the context, never from the
                // node.
                XliffTmSegment result = new XliffTmSegment(
                        source == null ? XliffSegmentConstants.EMPTY : source, context.getSourceLocale(),
                        target == null ? XliffSegmentConstants.EMPTY : target, context.getTargetLocale() );

                result.setCreationDate(
                        getObject( node, XliffSegmentConstants.CREATEION_DATE, ResolverFactory.DATE_RESOLVER, null ) );

                result.setCreationUser( getString( node, XliffSegmentConstants.CREATEION_USER ) );

                result.setModificationDate(
                        getObject( node, XliffSegmentConstants.MODIFICATION_DATE, ResolverFactory.DATE_RESOLVER,
                                   null ) );

                result.setModificationUser( getString( node, XliffSegmentConstants.MODIFICATION_USER ) );

                result.setPreviousMd5Checksum( getString( node, XliffSegmentConstants.PREVIOUS_CHECKSUM ) );

                result.setNextMd5Checksum( getString( node, XliffSegmentConstants.NEXT_CHECKSUM ) );

                result.setWorkgroup( getString( node, XliffSegmentConstants.WORKGROUP ) );

                result.setTmName( context.getConnectionName() );

                result.setServerName( context.getServerName() );

                // The context flag is a nullable Boolean, so null is read as false; unboxing it
                // directly would throw on null.
                result.setSecondary( context.getSecondary() != null && context.getSecondary() );

                // These three values are fixed for every segment read here, whatever the node
                // holds.
                result.setRemote( true );

                result.setMt( false );

                result.setTargetEngine( XliffTargetEngine.TM_SERVER_TM );

                // Attribute keys and values each pass through a string resolver; values use the
                // variant whose name allows empty strings.
                Map<String, String> attributeMap =
                        getMap( node, XliffSegmentConstants.ATTRIBUTES, ResolverFactory.STRING_RESOLVER,
                                ResolverFactory.STRING_ALLOW_EMPTY_RESOLVER, null );

                result.setAttributeMap( attributeMap );

                return result;
            }

            // Writes only the fields that get reads back from the node; memory name, server name,
            // locales and the fixed flags are left out because get rebuilds them from the context
            // and constants.
            @Override
            public Object set( XliffTmSegment object, ResolverContext context )
            {
                Map<Object, Object> map = newMap();

                // The segment must have a source and a target, since their XLIFF content is read
                // from them directly.
                put( map, XliffSegmentConstants.SOURCE, object.getSource().getXliffContent() );
                put( map, XliffSegmentConstants.TARGET, object.getTarget().getXliffContent() );

                put( map, XliffSegmentConstants.PREVIOUS_CHECKSUM, object.getPreviousMd5Checksum() );
                put( map, XliffSegmentConstants.NEXT_CHECKSUM, object.getNextMd5Checksum() );

                // Dates go through the same date resolver that get uses, keeping the round trip
                // symmetrical.
                put( map, XliffSegmentConstants.CREATEION_DATE, object.getCreationDate(),
                     ResolverFactory.DATE_RESOLVER, null );
                put( map, XliffSegmentConstants.CREATEION_USER, object.getCreationUser() );

                put( map, XliffSegmentConstants.MODIFICATION_DATE, object.getModificationDate(),
                     ResolverFactory.DATE_RESOLVER, null );
                put( map, XliffSegmentConstants.MODIFICATION_USER, object.getModificationUser() );

                put( map, XliffSegmentConstants.WORKGROUP, object.getWorkgroup() );

                Map<String, String> attributeMap = object.getAttributeMap();

                put( map, XliffSegmentConstants.ATTRIBUTES, attributeMap, ResolverFactory.STRING_RESOLVER,
                     ResolverFactory.STRING_ALLOW_EMPTY_RESOLVER, null );

                return map;
            }
        };
    }
}
