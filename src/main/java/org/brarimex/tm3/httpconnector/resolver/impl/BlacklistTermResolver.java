/*
 * Maps a BlacklistTerm to and from a map with keys for the id, text, suggestions, and the creation
 * and modification dates and users. Fields the map does not carry are filled from the
 * ResolverContext when reading: the target locale and the blacklist, project and server names. The
 * same map can therefore resolve to different terms under different contexts. Dates pass through
 * the factory's DATE_RESOLVER with a null context.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public class BlacklistTermResolver extends DelegatingResolver<BlacklistTerm> {
    private static final String CREATEION_DATE = "cdate";

    private static final String CREATEION_USER = "cuser";

    private static final String ID = "id";

    private static final String MODIFICATION_DATE = "mdate";

    private static final String MODIFICATION_USER = "muser";

    /**
     * Suggestions travel as a list of strings under this key and become a String array on the
     * term.
     */
    private static final String SUGGESTIONS = "sugg";

    private static final String TEXT = "text";

    public BlacklistTermResolver(IResolverFactory factory, int version) {
        super(factory, version);
    }

    private IResolver<BlacklistTerm> create() {
        return new BaseObjectResolver<BlacklistTerm>() {

            @Override
            public BlacklistTerm get(Object object, ResolverContext context) {
                String id = getString(object, ID);
                String text = getString(object, TEXT);
                List<String> suggestions = getList(object, SUGGESTIONS, ResolverFactory.STRING_RESOLVER, context);
                String[] suggestionsArray = null;
                // An absent or empty suggestion list leaves the array null rather than
                // zero-length; a list of n strings becomes an array of length n.
                if (CollectionUtils.isNotEmpty(suggestions)) {
                    suggestionsArray = suggestions.toArray(new String[suggestions.size()]);
                }

                // The term's locale is the context's target locale; no locale is read from the
                // map.
                BlacklistTerm blacklistTerm = new BlacklistTerm(text,
                                                                suggestionsArray,
                                                                context.getTargetLocale());
                blacklistTerm.setId(id);
                // The connection name becomes the blacklist name. The project and server names
                // likewise come from the context, and set does not write any of the three.
                blacklistTerm.setBlacklistName(context.getConnectionName());
                blacklistTerm.setProjectName(context.getProjectName());
                blacklistTerm.setServerName(context.getServerName());
                // Dates are resolved with a null context, so their conversion does not depend on
                // the request context.
                blacklistTerm.setCreationDate(getObject(object,
                                                        CREATEION_DATE,
                                                        ResolverFactory.DATE_RESOLVER,
                                                        null));
                blacklistTerm.setCreationUser(getString(object, CREATEION_USER));
                blacklistTerm.setModificationDate(getObject(object,
                                                            MODIFICATION_DATE,
                                                            ResolverFactory.DATE_RESOLVER,
                                                            null));
                blacklistTerm.setModificationUser(getString(object, MODIFICATION_USER));

                return blacklistTerm;
            }

            @Override
            public Object set(BlacklistTerm object, ResolverContext context) {
                // Only the fields carried by the map are written. Reading this map back needs a
                // context that supplies the locale and the blacklist, project and server names.
                Map<Object, Object> result = newMap();

                put(result, ID, object.getId());
                put(result, TEXT, object.getText());
                put(result, SUGGESTIONS, object.getSuggestions(), ResolverFactory.STRING_RESOLVER, context);
                put(result, CREATEION_DATE, object.getCreationDate(), ResolverFactory.DATE_RESOLVER, null);
                put(result, CREATEION_USER, object.getCreationUser());
                put(result, MODIFICATION_DATE, object.getModificationDate(), ResolverFactory.DATE_RESOLVER, null);
                put(result, MODIFICATION_USER, object.getModificationUser());

                return result;
            }

        };
    }

    @Override
    protected IResolver<BlacklistTerm> createDelegate() {
        return create();
    }

}
