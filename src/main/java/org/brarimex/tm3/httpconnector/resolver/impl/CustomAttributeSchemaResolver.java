/*
 * Converts a CustomAttributeSchema to and from a map with a version string under "ver" and a list
 * of attributes under "att". Each attribute is handed to the CustomAttributeResolver that the
 * factory returns for this resolver's own protocol version, so the schema and its attributes are
 * read and written under one version. The caller's context is passed on to every attribute
 * conversion.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.brarimex.tm3.api.CustomAttribute;
import org.brarimex.tm3.api.CustomAttributeSchema;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public class CustomAttributeSchemaResolver extends DelegatingResolver<CustomAttributeSchema> {

    private static final String ATTRIBUTES = "att";

    private static final String VERSION = "ver";

    public CustomAttributeSchemaResolver(IResolverFactory factory, int version) {
        super(factory, version);
    }

    private BaseObjectResolver<CustomAttributeSchema> create() {
        return new BaseObjectResolver<CustomAttributeSchema>() {

            @Override
            public CustomAttributeSchema get(Object object, ResolverContext context) {
                CustomAttributeSchema customAttributeSchema = new CustomAttributeSchema();
                // The "ver" entry is the schema's own version string, read as text and separate
                // from the protocol version passed to the constructor.
                customAttributeSchema.setVersion(getString(object, VERSION));

                List<CustomAttribute> customAttributes = getList(object,
                                                                 ATTRIBUTES,
                                                                 getCustomAttributeResolver(),
                                                                 context);
                // A null attribute list leaves the schema's attributes unset; a list of n
                // attributes becomes an array of n.
                if (customAttributes != null) {
                    customAttributeSchema.setAttributes(customAttributes.toArray(new CustomAttribute[customAttributes.size()]));
                }
                return customAttributeSchema;
            }

            @Override
            public Object set(CustomAttributeSchema object, ResolverContext context) {
                Map<Object, Object> result = new LinkedHashMap<Object, Object>();

                put(result, VERSION, object.getVersion());
                put(result,
                    ATTRIBUTES,
                    object.getAttributes(),
                    getCustomAttributeResolver(),
                    context);
                return result;
            }

            // Asks the factory on every get or set call, using the version this schema resolver
            // was built with.
            private CustomAttributeResolver getCustomAttributeResolver() {
                return getFactory().getResolver(CustomAttributeResolver.class, getVersion());
            }
        };
    }

    @Override
    protected IResolver<CustomAttributeSchema> createDelegate() {
        return create();
    }

}
