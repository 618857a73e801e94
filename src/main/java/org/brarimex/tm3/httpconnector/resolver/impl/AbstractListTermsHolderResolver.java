/*
 * Converts a list of TermsHolder objects to and from a map structure, and the protocol version
 * picks the layout. From version 3 up, the list sits under "result" and each holder goes through
 * the subclass's getResultsResolver. Below version 3, the payload is a single page of terms. It is
 * read and written through TermPageResolver or BlacklistTermPageResolver, both fetched from the
 * factory for the current version, and it appears in Java as a one-element list. isGlossary
 * chooses between those two page resolvers, so the two abstract methods serve different version
 * ranges.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.TermsHolder;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public abstract class AbstractListTermsHolderResolver<T> extends DelegatingResolver<List<TermsHolder<T>>> {

  public AbstractListTermsHolderResolver(IResolverFactory factory, int version) {
    super(factory, version);
  }

  private BaseObjectResolver<List<TermsHolder<T>>> create() {
    return new BaseObjectResolver<List<TermsHolder<T>>>() {

      @Override
      public List<TermsHolder<T>> get(Object obj, ResolverContext context) {
        // Yields null when "result" is absent, because getList returns null in that case.
        List<TermsHolder<T>> result =
            getList(obj, "result", getResultsResolver(), context);
        return result;
      }

      @Override
      public Object set(List<TermsHolder<T>> result, ResolverContext ctx) {
        Map<Object, Object> top = newMap();
        put(top, "result", result, getResultsResolver(), ctx);
        return top;
      }
    };
  }

  /**
   * Reads one page into a list holding exactly one TermsHolder. The page's total and offset are
   * not kept in the holder.
   */
  private BaseObjectResolver<List<TermsHolder<T>>> createPageResolver() {
    return new BaseObjectResolver<List<TermsHolder<T>>>() {

      @Override
      public List<TermsHolder<T>> get(Object obj, ResolverContext context) {
        List<TermsHolder<T>> result;
        TermsHolder<T> terms;
        result = new ArrayList<>();

        if (isGlossary()) {
          Page<Term> page = getFactory().getResolver(TermPageResolver.class, getVersion()).get(obj, context);
          terms = new TermsHolder(page.getResults());
        } else {
          Page<BlacklistTerm> page =
              getFactory().getResolver(BlacklistTermPageResolver.class, getVersion()).get(obj, context);
          terms = new TermsHolder(page.getResults());
        }
        result.add(terms);
        return result;
      }

      @Override
      public Object set(List<TermsHolder<T>> obj, ResolverContext context) {
        Object object;
        if (isGlossary()) {
          // Only the first holder is written, so set needs a list with at least one element;
          // obj.get(0) throws on an empty list.
          List<Term> terms = (List<Term>) obj.get(0).getResults();
          // Both total and result count are set to the term count, with offset 0. For example, 5
          // terms give Page(5, 0, 5, terms).
          Page<Term> page = new Page<>(terms.size(), 0, terms.size(), terms);
          object = getFactory().getResolver(TermPageResolver.class, getVersion()).set(page, context);
        } else {
          List<BlacklistTerm> terms = (List<BlacklistTerm>) obj.get(0).getResults();
          Page<BlacklistTerm> page = new Page<>(terms.size(), 0, terms.size(), terms);
          object =
              getFactory().getResolver(BlacklistTermPageResolver.class, getVersion()).set(page,
                  context);
        }
        return object;
      }
    };
  }

  @Override
  protected IResolver<List<TermsHolder<T>>> createDelegate() {
    // Protocol versions below 3 carry the terms as a single page
    if (getVersion() < 3) {
      return createPageResolver();
    }
    return create();
  }

  /**
   * Per-holder resolver, used only in the version 3 and later layout.
   */
  protected abstract IResolver<TermsHolder<T>> getResultsResolver();

  /**
   * True selects the Term page resolver and false selects the BlacklistTerm one; this choice
   * applies only below version 3.
   */
  protected abstract boolean isGlossary();
}
