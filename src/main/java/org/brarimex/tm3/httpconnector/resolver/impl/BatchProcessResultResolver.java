/*
 * Maps a BatchProcessResult to and from a map with three short keys: "ci" for committed items,
 * "pi" for processed items and "errors" for the list of error messages. Counts use the int
 * helpers, and messages are converted one by one by the factory's string resolver.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.List;
import java.util.Map;

import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public class BatchProcessResultResolver extends DelegatingResolver<BatchProcessResult> {

  private static final String PROCESSED = "pi";

  private static final String COMMITTED = "ci";

  private static final String ERRORS = "errors";

  public BatchProcessResultResolver(IResolverFactory factory, int version) {
    super(factory, version);
  }

  private IResolver<BatchProcessResult> create() {
    return new BaseObjectResolver<BatchProcessResult>() {

      @Override
      public BatchProcessResult get(Object obj, ResolverContext context) {
        BatchProcessResult result = new BatchProcessResult();

        // A missing count reads as 0, which matches set leaving out zero counts.
        result.setCommittedItems(getInteger(obj, COMMITTED));
        result.setProcessedItems(getInteger(obj, PROCESSED));

        // errors is null when the key is absent, and that null is stored on the result as is.
        List<String> errors = getList(obj, ERRORS, ResolverFactory.STRING_RESOLVER, context);
        result.setErrorMessages(errors);

        return result;
      }

      @Override
      public Object set(BatchProcessResult obj, ResolverContext context) {
        Map<Object, Object> top = newMap();

        // Zero counts are not written, so a result with nothing committed has no "ci" entry.
        put(top, COMMITTED, obj.getCommittedItems());
        put(top, PROCESSED, obj.getProcessedItems());

        // A null message list writes no "errors" key, while an empty list writes an empty one, and
        // get restores each case the same way.
        put(top, ERRORS, obj.getErrorMessages(), ResolverFactory.STRING_RESOLVER, context);
        return top;
      }
    };
  }

  @Override
  protected IResolver<BatchProcessResult> createDelegate() {
    return create();
  }
}
