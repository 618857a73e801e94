/*
 * Converts a CustomAttribute to and from a map holding its name, description, type, allowed values
 * and overwrite flag. The type goes through the factory's CUSTOM_ATTRIBUTE_TYPE_RESOLVER with the
 * caller's context, while the values list uses STRING_RESOLVER with a null context.
 * CustomAttributeSchemaResolver obtains this resolver from the factory to convert each attribute
 * of a schema.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.List;
import java.util.Map;

import org.brarimex.tm3.api.CustomAttribute;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public class CustomAttributeResolver extends DelegatingResolver<CustomAttribute> {

    private static final String DESCRIPTION = "desc";

    private static final String NAME = "name";

    private static final String OVERWRITE = "ow";

    private static final String TYPE = "type";

    private static final String VALUES = "vals";

    public CustomAttributeResolver(IResolverFactory factory, int version) {
        super(factory, version);
    }

    private BaseObjectResolver<CustomAttribute> create() {
        return new BaseObjectResolver<CustomAttribute>() {

            @Override
            public CustomAttribute get(Object object, ResolverContext context) {
                CustomAttribute customAttribute = new CustomAttribute();

                customAttribute.setName(getString(object, NAME));
                customAttribute.setDescription(getString(object, DESCRIPTION));
                // The type is the only field here that is resolved with the caller's context;
                // name, description and overwrite are read as plain values.
                customAttribute.setType(getObject(object,
                                                  TYPE,
                                                  ResolverFactory.CUSTOM_ATTRIBUTE_TYPE_RESOLVER,
                                                  context));
                // A null list leaves the attribute's values unset rather than setting an empty
                // array; a list of n strings becomes an array of length n.
                List<String> vals = getList(object, VALUES, ResolverFactory.STRING_RESOLVER, null);
                if (vals != null) {
                    customAttribute.setValues(vals.toArray(new String[vals.size()]));
                }

                customAttribute.setOverwrite(getBoolean(object, OVERWRITE));

                return customAttribute;
            }

            @Override
            public Object set(CustomAttribute object, ResolverContext context) {
                Map<Object, Object> result = newMap();
                put(result, NAME, object.getName());
                put(result, DESCRIPTION, object.getDescription());
                put(result, TYPE, object.getType(), ResolverFactory.CUSTOM_ATTRIBUTE_TYPE_RESOLVER, context);
                // Values are written from the array with a null context, matching how get reads
                // them back into a list.
                put(result, VALUES, object.getValues(), ResolverFactory.STRING_RESOLVER, null);
                put(result, OVERWRITE, object.isOverwrite());
                return result;
            }
        };
    }

    @Override
    protected IResolver<CustomAttribute> createDelegate() {
        return create();
    }

}
