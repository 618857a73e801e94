/*
 * Converts a glossary term to and from a map, choosing one of two mappings by protocol version.
 * Both mappings carry id, source and target text, creation and modification dates and users,
 * source and target attribute lists, and a metadata map keyed by glossary field. Both build the
 * term with the locales from the resolver context. From version 8 the mapping also covers entry
 * attributes, source and target status and the main flag, and names the glossary after the project
 * when one is set. Below 8 the glossary takes the connection name, and the server and project
 * names are copied onto the term.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.glossary.GlossaryField;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public class TermResolver extends DelegatingResolver<Term> {

  private static final String CREATEION_DATE = "cdate";
  private static final String CREATEION_USER = "cuser";
  private static final String ENTRY_ATTRIBUTES = "eatt";
  private static final String ID = "id";
  private static final String MAIN = "main";
  private static final String META_DATA = "meta";
  private static final String MODIFICATION_DATE = "mdate";
  private static final String MODIFICATION_USER = "muser";
  private static final String SOURCE = "src";
  private static final String SOURCE_ATTRIBUTES = "satt";
  private static final String SOURCE_STATUS = "sstat";
  private static final String TARGET = "trg";
  private static final String TARGET_ATTRIBUTES = "tatt";
  private static final String TARGET_STATUS = "tstat";

  public TermResolver(IResolverFactory factory, int version) {
    super(factory, version);
  }

  private IResolver<Term> create() {
    return new BaseObjectResolver<Term>() {

      @Override
      public Term get(Object obj, ResolverContext context) {
        String id = getString(obj, ID);
        String source = getString(obj, SOURCE);
        String target = getString(obj, TARGET);
        // The term is built with the locales from the context, not from the map, so get needs a
        // context with source and target locales set.
        Term result = new Term(source, context.getSourceLocale(), target, context.getTargetLocale());
        result.setId(id);
        
        // Dates are read as epoch milliseconds; the date resolver ignores its context, so null is
        // passed.
        result.setCreationDate(getObject(obj, CREATEION_DATE, ResolverFactory.DATE_RESOLVER, null));
        result.setCreationUser(getString(obj, CREATEION_USER));
        result.setModificationDate(getObject(obj, MODIFICATION_DATE, ResolverFactory.DATE_RESOLVER, null));
        result.setModificationUser(getString(obj, MODIFICATION_USER));
        // defaultIfEmpty falls back when the project name is null or empty. Project "" with
        // connection "Main" names the glossary Main, while project "Legal" gives Legal.
        result.setGlossaryName(StringUtils.defaultIfEmpty(context.getProjectName(), context.getConnectionName()));

        // One attribute resolver, fetched from the factory at this version, serves all three
        // attribute lists.
        TermAttributeResolver attRsl = getTermAttributeResolver();
        result.setSourceAttributes(getList(obj, SOURCE_ATTRIBUTES, attRsl, context));
        result.setTargetAttributes(getList(obj, TARGET_ATTRIBUTES, attRsl, context));
        result.setEntryAttributes(getList(obj, ENTRY_ATTRIBUTES, attRsl, context));

        // Metadata keys are glossary field names, resolved through the enum resolver, which yields
        // null for a name that matches no constant. Values pass through the string resolver, which
        // turns empty text into null.
        Map<GlossaryField, String> metadata = getMap(obj, META_DATA, ResolverFactory.GLOSSARY_FIELD_RESOLVER,
            ResolverFactory.STRING_RESOLVER, context);
        // DESCRIPTION is dropped after reading, so it never reaches the term even when the map
        // sends it; set still writes whatever metadata the term holds.
        metadata.remove(GlossaryField.DESCRIPTION); // ignore description
        result.setMetadata(metadata);

        result.setSourceStatus(getString(obj, SOURCE_STATUS));
        result.setTargetStatus(getString(obj, TARGET_STATUS));
        result.setMain(getBoolean(obj, MAIN));
        return result;
      }

      @Override
      public Object set(Term obj, ResolverContext context) {
        Map<Object, Object> top = newMap();
        put(top, ID, obj.getId());
        put(top, SOURCE, obj.getSource());
        put(top, TARGET, obj.getTarget());
        put(top, CREATEION_DATE, obj.getCreationDate(), ResolverFactory.DATE_RESOLVER, null);
        put(top, CREATEION_USER, obj.getCreationUser());
        put(top, MODIFICATION_DATE, obj.getModificationDate(), ResolverFactory.DATE_RESOLVER, null);
        put(top, MODIFICATION_USER, obj.getModificationUser());

        TermAttributeResolver attRsl = getTermAttributeResolver();
        put(top, SOURCE_ATTRIBUTES, obj.getSourceAttributes(), attRsl, context);
        put(top, TARGET_ATTRIBUTES, obj.getTargetAttributes(), attRsl, context);
        put(top, ENTRY_ATTRIBUTES, obj.getEntryAttributes(), attRsl, context);
        put(top, META_DATA, obj.getMetadata(), ResolverFactory.GLOSSARY_FIELD_RESOLVER,
            ResolverFactory.STRING_RESOLVER, context);

        put(top, SOURCE_STATUS, obj.getSourceStatus());
        put(top, TARGET_STATUS, obj.getTargetStatus());
        // getMain is unboxed here, so the term must carry a main flag before it is written.
        put(top, MAIN, obj.getMain().booleanValue());
        return top;
      }

      // Looks up the attribute resolver on each call, using the owning TermResolver's factory and
      // version.
      private TermAttributeResolver getTermAttributeResolver() {
        return TermResolver.this.getFactory()
            .getResolver(TermAttributeResolver.class, TermResolver.this.getVersion());
      }
    };
  }

  /**
   * Mapping for versions below 8, which leaves out entry attributes, statuses and the main flag in
   * both directions.
   */
  private IResolver<Term> createForVersionLessThan8() {
    return new BaseObjectResolver<Term>() {

      @Override
      public Term get(Object obj, ResolverContext context) {
        String id = getString(obj, ID);
        String source = getString(obj, SOURCE);
        String target = getString(obj, TARGET);
        Term result = new Term(source, context.getSourceLocale(), target, context.getTargetLocale());
        result.setId(id);

        result.setCreationDate(getObject(obj, CREATEION_DATE, ResolverFactory.DATE_RESOLVER, null));
        result.setCreationUser(getString(obj, CREATEION_USER));
        result.setModificationDate(getObject(obj, MODIFICATION_DATE, ResolverFactory.DATE_RESOLVER, null));
        result.setModificationUser(getString(obj, MODIFICATION_USER));
        // Here the glossary is always named after the connection, and the server and project names
        // are kept on the term itself.
        result.setGlossaryName(context.getConnectionName());
        result.setServerName(context.getServerName());
        result.setProjectName(context.getProjectName());

        TermAttributeResolver attRsl = getTermAttributeResolver();
        result.setSourceAttributes(getList(obj, SOURCE_ATTRIBUTES, attRsl, context));
        result.setTargetAttributes(getList(obj, TARGET_ATTRIBUTES, attRsl, context));

        Map<GlossaryField, String> metadata = getMap(obj, META_DATA, ResolverFactory.GLOSSARY_FIELD_RESOLVER,
            ResolverFactory.STRING_RESOLVER, context);
        metadata.remove(GlossaryField.DESCRIPTION); // ignore description
        result.setMetadata(metadata);

        return result;
      }

      @Override
      public Object set(Term obj, ResolverContext context) {
        Map<Object, Object> top = newMap();
        put(top, ID, obj.getId());
        put(top, SOURCE, obj.getSource());
        put(top, TARGET, obj.getTarget());
        put(top, CREATEION_DATE, obj.getCreationDate(), ResolverFactory.DATE_RESOLVER, null);
        put(top, CREATEION_USER, obj.getCreationUser());
        put(top, MODIFICATION_DATE, obj.getModificationDate(), ResolverFactory.DATE_RESOLVER, null);
        put(top, MODIFICATION_USER, obj.getModificationUser());

        TermAttributeResolver attRsl = getTermAttributeResolver();
        put(top, SOURCE_ATTRIBUTES, obj.getSourceAttributes(), attRsl, context);
        put(top, TARGET_ATTRIBUTES, obj.getTargetAttributes(), attRsl, context);
        put(top, META_DATA, obj.getMetadata(), ResolverFactory.GLOSSARY_FIELD_RESOLVER,
            ResolverFactory.STRING_RESOLVER, context);

        return top;
      }

      private TermAttributeResolver getTermAttributeResolver() {
        return TermResolver.this.getFactory()
            .getResolver(TermAttributeResolver.class, TermResolver.this.getVersion());
      }
    };
  }

  /**
   * The version fixes the mapping: a TermResolver made with version 7 reads and writes the reduced
   * format, and one made with 8 or higher uses the full one.
   */
  @Override
  protected IResolver<Term> createDelegate() {
    if (getVersion() < 8) {
      return createForVersionLessThan8();
    }
    return create();
  }
}
