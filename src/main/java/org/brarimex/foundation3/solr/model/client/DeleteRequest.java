/*
 * Builds a Solr delete request. Ids and delete queries are collected in a wrapped UpdateRequest,
 * while collection, route, filter queries and the commit option live in this object, which init
 * installs as that request's parameter set. Add methods append and skip nulls; the matching set
 * methods first clear the existing ids or queries and then add. The iterator and size methods read
 * the wrapped request's id map and query list, treating a missing one as empty, and toString lists
 * both.
 */
package org.brarimex.foundation3.solr.model.client;

import com.google.common.collect.Iterators;

import java.util.Collection;
import java.util.Iterator;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.brarimex.foundation3.solr.model.update.CommitOption;

public class DeleteRequest extends ModifiableSolrParams {

   private static final long   serialVersionUID = 6885942321416589028L;

   private final UpdateRequest _internal;

   public DeleteRequest() {
      super();
      _internal = init();
   }

   public DeleteRequest( String collection ) {
      this();
      setCollection( collection );
   }

   /**
    * Path, collection and option are applied after the defaults set by init, the option last.
    */
   public DeleteRequest( String collection, String path, CommitOption option ) {
      this();
      setPath( path );
      setCollection( collection );
      setOption( option );
   }

   public DeleteRequest addFilterQuery( final String... fq ) {
      add( "fq", fq );
      return this;
   }

   /**
    * Null ids are skipped; each other id goes into the wrapped request's delete-by-id map.
    */
   public DeleteRequest addId( String id ) {
      if ( id != null ) {
         _internal.deleteById( id );
      }
      return this;
   }

   /**
    * The collection must not be null; null elements are skipped by addId.
    */
   public DeleteRequest addIds( final Collection<String> ids ) {
      for ( final String id : ids ) {
         addId( id );
      }
      return this;
   }

   public DeleteRequest addIds( final String... ids ) {
      for ( final String id : ids ) {
         addId( id );
      }
      return this;
   }

   public DeleteRequest addQueries( final Collection<String> queries ) {
      for ( final String q : queries ) {
         addQuery( q );
      }
      return this;
   }

   public DeleteRequest addQueries( final String... queries ) {
      for ( final String q : queries ) {
         addQuery( q );
      }
      return this;
   }

   /**
    * Null queries are skipped; others are appended to the wrapped request's delete-query list.
    */
   public DeleteRequest addQuery( String query ) {
      if ( query != null ) {
         _internal.deleteByQuery( query );
      }
      return this;
   }

   /**
    * The id map may be null before any id is added; it is emptied in place, and queries are left
    * untouched.
    */
   public DeleteRequest clearIds() {
      if ( _internal.getDeleteByIdMap() != null ) {
         _internal.getDeleteByIdMap().clear();
      }
      return this;
   }

   /**
    * Clears only the queries; ids stay.
    */
   public DeleteRequest clearQueries() {
      if ( _internal.getDeleteQuery() != null ) {
         _internal.getDeleteQuery().clear();
      }
      return this;
   }

   public String getCollection() {
      return get( "collection" );
   }

   public String[] getFilterQuery() {
      return this.getParams( "fq" );
   }

   /**
    * Iterates the keys of the delete-by-id map, which are the added ids; empty when no id was ever
    * added.
    */
   public Iterator<String> getIdsIterator() {
      if ( _internal.getDeleteByIdMap() != null ) {
         return _internal.getDeleteByIdMap().keySet().iterator();
      }
      return Iterators.emptyIterator();
   }

   public int getIdsSize() {
      if ( _internal.getDeleteByIdMap() != null ) {
         return _internal.getDeleteByIdMap().size();
      }
      return 0;
   }

   public UpdateRequest getInternal() {
      return _internal;
   }

   public CommitOption getOption() {
      return CommitOption.getOption( this );
   }

   public String getPath() {
      return _internal.getPath();
   }

   /**
    * Iterates the delete-query list; empty when no query was ever added.
    */
   public Iterator<String> getQueriesIterator() {
      if ( _internal.getDeleteQuery() != null ) {
         return _internal.getDeleteQuery()
            .iterator();
      }
      return Iterators.emptyIterator();
   }

   public int getQueriesSize() {
      if ( _internal.getDeleteQuery() != null ) {
         return _internal.getDeleteQuery()
            .size();
      }
      return 0;
   }

   public String getRoute() {
      return get( "_route_" );
   }

   public DeleteRequest setCollection( String collection ) {
      set( "collection", new String[] { collection } );
      return this;
   }

   public DeleteRequest setDefaultDeletePath() {
      _internal.setPath( "/update" );
      return this;
   }

   public DeleteRequest setFilterQuery( final String... fq ) {
      set( "fq", fq );
      return this;
   }

   /**
    * setId(null) leaves no ids, because the clear runs before addId ignores the null.
    */
   public DeleteRequest setId( String id ) {
      clearIds();
      addId( id );
      return this;
   }

   public DeleteRequest setIds( final Collection<String> ids ) {
      clearIds();
      addIds( ids );
      return this;
   }

   public DeleteRequest setIds( final String... ids ) {
      clearIds();
      addIds( ids );
      return this;
   }

   public DeleteRequest setOption( CommitOption option ) {
      CommitOption.setOption( this, option );
      return this;
   }

   public DeleteRequest setPath( String path ) {
      _internal.setPath( path );
      return this;
   }

   public DeleteRequest setQueries( final Collection<String> queries ) {
      clearQueries();
      addQueries( queries );
      return this;
   }

   public DeleteRequest setQueries( final String... queries ) {
      clearQueries();
      addQueries( queries );
      return this;
   }

   /**
    * Replaces all queries with this one; null leaves none.
    */
   public DeleteRequest setQuery( String query ) {
      clearQueries();
      addQuery( query );
      return this;
   }

   public DeleteRequest setRoute( String route ) {
      this.set( "_route_", new String[] { route } );
      return this;
   }

   /**
    * Prints path and parameters. A "queries:" line and an "ids:" line follow only when each has
    * entries, e.g. "\nqueries: a:1\nids: 7 9".
    */
   @Override
   public String toString() {
      final StringBuilder builder = new StringBuilder();
      builder.append( getPath() )
         .append( '\n' )
         .append( super.toString() );
      final Iterator<String> qIte = getQueriesIterator();
      if ( qIte.hasNext() ) {
         builder.append( "\nqueries:" );
         while ( qIte.hasNext() ) {
            builder.append( ' ' )
               .append( qIte.next() );
         }
      }
      final Iterator<String> iIte = getIdsIterator();
      if ( iIte.hasNext() ) {
         builder.append( "\nids:" );
         while ( iIte.hasNext() ) {
            builder.append( ' ' )
               .append( iIte.next() );
         }
      }
      return builder.toString();
   }

   /**
    * Called from the constructors before _internal is assigned. setParams(this) makes this object
    * the wrapped request's parameters, the anonymous subclass makes responses DeleteResponse
    * objects, and SOFT_WAIT becomes the default commit option.
    */
   private UpdateRequest init() {
      final UpdateRequest req = new BinaryUpdateRequest() {

         private static final long serialVersionUID = 4795055924378049400L;

         @Override
         protected UpdateResponse createResponse( SolrClient client ) {
            return new DeleteResponse();
         }
      };
      req.setParams( this );
      req.setPath( "/update" );
      setOption( CommitOption.SOFT_WAIT );
      return req;
   }
}
