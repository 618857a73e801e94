/*
 * Wraps a generic Solr POST request whose parameters are this object itself. The anonymous
 * SolrRequest returns the outer instance from getParams, so values set here at any time are read
 * when the request is sent; it supplies no content streams and creates a BaseResponse for its
 * result. The path starts as "/select".
 */
package org.brarimex.foundation3.solr.model.client;

import java.io.IOException;
import java.util.Collection;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.ContentStream;

public class BaseRequest extends ModifiableSolrParams {

   private static final long                       serialVersionUID = 8657591820488429666L;

   private final SolrRequest<BaseResponse>         _internal;

   public BaseRequest() {
      super();
      _internal = init();
   }

   public BaseRequest( String collection, String path ) {
      this();
      setCollection( collection );
      setPath( path );
   }

   public String getCollection() {
      return get( "collection" );
   }

   public SolrRequest<BaseResponse> getInternal() {
      return _internal;
   }

   public String getPath() {
      return _internal.getPath();
   }

   /**
    * Stores the collection as a one-element value array, replacing any earlier value.
    */
   public BaseRequest setCollection( String collection ) {
      set( "collection", new String[] { collection } );
      return this;
   }

   /**
    * Restores the same "/select" path the request starts with.
    */
   public BaseRequest setDefaultBasePath() {
      _internal.setPath( "/select" );
      return this;
   }

   public BaseRequest setPath( String path ) {
      _internal.setPath( path );
      return this;
   }

   @Override
   public String toString() {
      final StringBuilder builder = new StringBuilder();
      builder.append( getPath() )
         .append( '\n' )
         .append( super.toString() );
      return builder.toString();
   }

   private SolrRequest<BaseResponse> init() {
      final SolrRequest<BaseResponse> req = new SolrRequest<BaseResponse>( SolrRequest.METHOD.POST, "/select" ) {

         // Null here means the request supplies no content streams, only its parameters.
         @Override
         public Collection<ContentStream> getContentStreams() throws IOException {
            return null;
         }

         // Returns the live outer object rather than a copy, so parameter changes made after init
         // still apply.
         @Override
         public SolrParams getParams() {
            return BaseRequest.this;
         }

         @Override
         protected BaseResponse createResponse( SolrClient client ) {
            return new BaseResponse();
         }
      };
      return req;
   }
}
