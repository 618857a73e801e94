/*
 * Builds a Solr add (indexing) request. Its parameters live in this object, while the documents go
 * into a wrapped UpdateRequest. The constructor creates that UpdateRequest and binds it to this
 * parameter set, so later setters here change what the update request carries. Sort clauses are
 * kept twice, as the list in _sortClauses and as the serialized "sort" parameter, and ParamUtil
 * rewrites the parameter after each change to the list. Setters return this so calls chain;
 * setRows, setStart and setFresh remove their parameter for a non-positive or false value instead
 * of storing it.
 */
package org.brarimex.foundation3.solr.model.client;

import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery.ORDER;
import org.apache.solr.client.solrj.SolrQuery.SortClause;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.brarimex.foundation3.solr.model.update.CommitOption;
import org.brarimex.foundation3.solr.model.update.RevisionCommand;

public class AddRequest extends ModifiableSolrParams {

   private static final long     serialVersionUID = -6596237134392233068L;

   private final UpdateRequest   _internal;
   /**
    * Sort clauses in the order given. Null means no sort; ParamUtil resets it to null when the
    * last clause is removed, which also drops the "sort" parameter.
    */
   private List<SortClause>      _sortClauses;

   /**
    * init runs first, so the wrapped request, its "/update" path and the SOFT_WAIT commit option
    * exist before the other constructors set collection, path or option.
    */
   public AddRequest() {
      super();
      _internal = init();
   }

   public AddRequest( String collection ) {
      this();
      setCollection( collection );
   }

   /**
    * The path and option passed here are applied after the defaults set by init.
    */
   public AddRequest( String collection, String path, CommitOption option ) {
      this();
      setCollection( collection );
      setPath( path );
      setOption( option );
   }

   /**
    * Appends "_current_" to the comma-separated "_return_" list, e.g. "id,name" becomes
    * "id,name,_current_".
    */
   public AddRequest addCurrentHistoryField() {
      addReturnField( "_current_" );
      return this;
   }

   /**
    * Null documents are skipped, so the add and set methods accept sparse input without failing.
    */
   public AddRequest addDoc( final SolrInputDocument doc ) {
      if ( doc != null ) {
         _internal.add( doc );
      }
      return this;
   }

   /**
    * The collection itself must not be null; null elements are skipped by addDoc.
    */
   public AddRequest addDocs( final Collection<SolrInputDocument> docs ) {
      for ( final SolrInputDocument doc : docs ) {
         addDoc( doc );
      }
      return this;
   }

   public AddRequest addDocs( final SolrInputDocument... docs ) {
      for ( final SolrInputDocument doc : docs ) {
         addDoc( doc );
      }
      return this;
   }

   public AddRequest addFilterQuery( final String... fq ) {
      add( "fq", fq );
      return this;
   }

   /**
    * A clause for the same field is replaced in place, keeping its position; otherwise the clause
    * is appended. E.g. sorts "name asc,date desc" plus (date, asc) give "name asc,date asc".
    */
   public AddRequest addOrUpdateSort( SortClause sortClause ) {
      ParamUtil.addOrUpdateSort( this, sortClause );
      return this;
   }

   public AddRequest addOrUpdateSort( String field, ORDER order ) {
      return addOrUpdateSort( new SortClause( field, order ) );
   }

   public AddRequest addReturnField( String field ) {
      ParamUtil.addCommaSeparated( this, "_return_", field );
      return this;
   }

   /**
    * Appends without checking for the same field, so (name, desc) after "name asc" yields "name
    * asc,name desc".
    */
   public AddRequest addSort( SortClause sortClause ) {
      ParamUtil.addSort( this, sortClause );
      return this;
   }

   public AddRequest addSort( String field, ORDER order ) {
      return addSort( new SortClause( field, order ) );
   }

   /**
    * The documents map can be null before any document is added, hence the check; the map is
    * emptied in place rather than replaced.
    */
   public AddRequest clearDocs() {
      if ( _internal.getDocumentsMap() != null ) {
         _internal.getDocumentsMap().clear();
      }
      return this;
   }

   public AddRequest clearSorts() {
      ParamUtil.removeSort( this );
      return this;
   }

   public String getCollection() {
      return get( "collection" );
   }

   public RevisionCommand getCommand() {
      return RevisionCommand.fromParam( get( "_command_" ) );
   }

   /**
    * Iterates the keys of the wrapped request's documents map, which are the added documents; with
    * no map an empty iterator is returned.
    */
   public Iterator<SolrInputDocument> getDocIterator() {
      if ( _internal.getDocumentsMap() != null ) {
         return _internal.getDocumentsMap().keySet().iterator();
      }
      return Iterators.emptyIterator();
   }

   public int getDocSize() {
      if ( _internal.getDocumentsMap() != null ) {
         return _internal.getDocumentsMap().size();
      }
      return 0;
   }

   public String[] getFilterQueries() {
      return getParams( "fq" );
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

   public String getQuery() {
      return get( "q" );
   }

   /**
    * Returns the whole comma-joined string, not the separate fields.
    */
   public String getReturnFields() {
      return get( "_return_" );
   }

   /**
    * 0 when "_revision_" is absent.
    */
   public int getRevision() {
      return getInt( "_revision_", 0 );
   }

   public String getRoute() {
      return get( "_route_" );
   }

   /**
    * Falls back to 0 when "rows" is absent, which is also how setRows records a non-positive
    * count.
    */
   public int getRows() {
      return ParamUtil.getInt( this, "rows", 0 );
   }

   public String getSession() {
      return get( "_session_" );
   }

   /**
    * An unmodifiable view of the live list, not a copy, so later sort changes show through it; an
    * empty list when no sorts are set.
    */
   public List<SortClause> getSorts() {
      final List<SortClause> sortClauses = getSortClauses();
      if ( sortClauses == null ) {
         return Collections.<SortClause> emptyList();
      }
      return Collections.<SortClause> unmodifiableList( sortClauses );
   }

   public String getSortString() {
      return get( "sort" );
   }

   public int getStart() {
      return ParamUtil.getInt( this, "start", 0 );
   }

   /**
    * The result is a String, since setValue stores the value's toString form.
    */
   public Object getValue() {
      return get( "_value_" );
   }

   /**
    * False both when "_fresh_" is absent and when it holds false.
    */
   public boolean isFresh() {
      return ParamUtil.getBoolean( this, "_fresh_", false );
   }

   public boolean isNoAutoUid() {
      return ParamUtil.getBoolean( this, "_nouid_", false );
   }

   public AddRequest removeReturnFields() {
      remove( "_return_" );
      return this;
   }

   public AddRequest removeSort( SortClause sortClause ) {
      return removeSort( sortClause.getItem() );
   }

   public AddRequest removeSort( String itemName ) {
      ParamUtil.removeSort( this, itemName );
      return this;
   }

   public AddRequest setCollection( String collection ) {
      this.set( "collection", collection );
      return this;
   }

   /**
    * A null command removes "_command_" instead of storing a value.
    */
   public AddRequest setCommand( RevisionCommand cmd ) {
      if ( cmd == null ) {
         remove( "_command_" );
      }
      else {
         set( "_command_", cmd.param() );
      }
      return this;
   }

   public AddRequest setDefaultUpdatePath() {
      _internal.setPath( "/update" );
      return this;
   }

   /**
    * setDoc(null) leaves the request with no documents, since clearDocs runs first and addDoc
    * ignores null.
    */
   public AddRequest setDoc( final SolrInputDocument doc ) {
      clearDocs();
      addDoc( doc );
      return this;
   }

   public AddRequest setDocs( final Collection<SolrInputDocument> docs ) {
      clearDocs();
      addDocs( docs );
      return this;
   }

   public AddRequest setDocs( final SolrInputDocument... docs ) {
      clearDocs();
      addDocs( docs );
      return this;
   }

   public AddRequest setFilterQueries( final String... fq ) {
      set( "fq", fq );
      return this;
   }

   /**
    * False removes "_fresh_" rather than storing false; isFresh reports false either way.
    */
   public AddRequest setFresh( boolean b ) {
      if ( b ) {
         set( "_fresh_", true );
      }
      else {
         remove( "_fresh_" );
      }
      return this;
   }

   /**
    * Unlike setFresh, false is stored as an explicit value.
    */
   public AddRequest setNoAutoUid( boolean skip ) {
      set( "_nouid_", skip );
      return this;
   }

   public AddRequest setOption( CommitOption option ) {
      CommitOption.setOption( this, option );
      return this;
   }

   public AddRequest setPath( String path ) {
      _internal.setPath( path );
      return this;
   }

   public AddRequest setQuery( String query ) {
      this.set( "q", query );
      return this;
   }

   public AddRequest setReturnFields( Collection<String> fields ) {
      ParamUtil.setCommaSeparated( this, "_return_", fields );
      return this;
   }

   public AddRequest setReturnFields( String... fields ) {
      ParamUtil.setCommaSeparated( this, "_return_", fields );
      return this;
   }

   public AddRequest setRevision( int rev ) {
      set( "_revision_", rev );
      return this;
   }

   public AddRequest setRoute( String route ) {
      this.set( "_route_", route );
      return this;
   }

   /**
    * Values of 0 or less remove "rows", e.g. setRows(0) drops it while setRows(25) stores 25.
    */
   public AddRequest setRows( int i ) {
      if ( i <= 0 ) {
         remove( "rows" );
      }
      else {
         set( "rows", i );
      }
      return this;
   }

   public AddRequest setSession( String session ) {
      this.set( "_session_", session );
      return this;
   }

   /**
    * Clears every existing clause first, so the result holds exactly this one.
    */
   public AddRequest setSort( SortClause sortClause ) {
      clearSorts();
      return addSort( sortClause );
   }

   public AddRequest setSort( String field, ORDER order ) {
      return setSort( new SortClause( field, order ) );
   }

   /**
    * Copies the given list, so later changes to the caller's list do not affect this request;
    * value must not be null. An empty list removes "sort".
    */
   public AddRequest setSorts( List<SortClause> value ) {
      _sortClauses = new ArrayList<>( value );
      ParamUtil.serializeSorts( this );
      return this;
   }

   public AddRequest setStart( int i ) {
      if ( i <= 0 ) {
         remove( "start" );
      }
      else {
         set( "start", i );
      }
      return this;
   }

   /**
    * Stores only obj.toString(); null removes the parameter.
    */
   public AddRequest setValue( Object obj ) {
      if ( obj == null ) {
         remove( "_value_" );
      }
      else {
         set( "_value_", obj.toString() );
      }
      return this;
   }

   /**
    * Prints the path, a newline and the parameters. When documents exist, it adds a newline and
    * then each document preceded by a space.
    */
   @Override
   public String toString() {
      final StringBuilder builder = new StringBuilder();
      builder.append( getPath() )
         .append( '\n' )
         .append( super.toString() );
      final Iterator<SolrInputDocument> docIte = getDocIterator();
      if ( docIte.hasNext() ) {
         builder.append( '\n' );
         while ( docIte.hasNext() ) {
            builder.append( ' ' )
               .append( docIte.next() );
         }
      }
      return builder.toString();
   }

   /**
    * Called from the constructors, so _internal is not yet assigned here. setParams(this) makes
    * this object the request's parameter set, and the anonymous subclass's createResponse makes
    * the wrapped request produce an AddResponse.
    */
   private UpdateRequest init() {
      final UpdateRequest req = new BinaryUpdateRequest() {

         private static final long serialVersionUID = 2484706651770143546L;

         @Override
         protected UpdateResponse createResponse( SolrClient client ) {
            return new AddResponse();
         }
      };
      req.setParams( this );
      req.setPath( "/update" );
      // Sets SOFT_WAIT as the default commit option on these parameters.
      setOption( CommitOption.SOFT_WAIT );
      return req;
   }

   /**
    * Package-private so ParamUtil can read and edit the live list directly.
    */
   List<SortClause> getSortClauses() {
      return _sortClauses;
   }

   void setSortClauses( List<SortClause> sortClauses ) {
      _sortClauses = sortClauses;
   }
}
