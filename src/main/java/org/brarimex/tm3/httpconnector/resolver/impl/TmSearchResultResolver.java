/*
 * Maps a single TmSearchResult to and from a key map. In get, source and target text, checksums,
 * workgroup and creation and modification users come from string keys. The two dates are read as
 * longs, and attributes come from an "att" string map. Four fields never travel: the TM name and
 * server name are filled in from the receiving side's ResolverContext, and every result read here
 * is marked remote and not MT. set therefore writes only the wire fields and omits those four.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.Map;

import org.brarimex.tm3.api.tm.TmSearchResult;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public class TmSearchResultResolver extends
        DelegatingResolver<TmSearchResult> {

    public TmSearchResultResolver(final IResolverFactory factory,
            final int version) {
        super(factory, version);
    }

    @Override
    protected IResolver<TmSearchResult> createDelegate() {
        return new BaseObjectResolver<TmSearchResult>() {

            @Override
            public TmSearchResult get(final Object obj,
                    final ResolverContext context) {
                final String source = getString(obj, "src");
                final String target = getString(obj, "trg");

                final TmSearchResult result = new TmSearchResult();
                result.setSource(source);
                result.setTarget(target);

                // Dates are read with getLong, and set writes the values from getCreationDate and
                // getModificationDate back unchanged.
                result.setCreationDate(getLong(obj, "cdate"));
                result.setCreationUser(getString(obj, "cuser"));

                result.setModificationDate(getLong(obj, "mdate"));
                result.setModificationUser(getString(obj, "muser"));

                result.setPreviousChecksum(getString(obj, "prev"));
                result.setNextChecksum(getString(obj, "next"));
                result.setWorkgroup(getString(obj, "wg"));

                // These values come from the local context rather than the map, so a result
                // reports the connection it arrived on, not the producer's TM name or server.
                result.setTmName(context.getConnectionName());
                result.setServerName(context.getServerName());
                result.setIsRemote(true);
                result.setMt(false);
                // This resolver uses the key "att", whereas the query resolvers use "attr". Both
                // keys and values go through STRING_RESOLVER with a null context, matching set.
                result.setAttributes(getMap(obj, "att",
                        ResolverFactory.STRING_RESOLVER,
                        ResolverFactory.STRING_RESOLVER, null));

                return result;
            }

            @Override
            public Object set(final TmSearchResult obj,
                    final ResolverContext context) {
                // set writes every wire field unconditionally, including null ones.
                final Map<Object, Object> top = newMap();
                put(top, "src", obj.getSource());
                put(top, "trg", obj.getTarget());

                put(top, "prev", obj.getPreviousChecksum());
                put(top, "next", obj.getNextChecksum());

                put(top, "cdate", obj.getCreationDate());
                put(top, "cuser", obj.getCreationUser());

                put(top, "mdate", obj.getModificationDate());
                put(top, "muser", obj.getModificationUser());

                put(top, "wg", obj.getWorkgroup());

                put(top, "att", obj.getAttributes(),
                        ResolverFactory.STRING_RESOLVER,
                        ResolverFactory.STRING_RESOLVER, null);
                return top;
            }
        };
    }
}
