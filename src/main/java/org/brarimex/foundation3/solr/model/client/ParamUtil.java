/*
 * Helpers used by the request classes for comma-separated parameters, typed reads with defaults,
 * and sort handling. The sort methods edit the AddRequest's clause list and then call
 * serializeSorts, which rewrites the "sort" parameter from that list, so the two stay in step. An
 * empty joined value causes the parameter to be removed rather than set to an empty string.
 */
package org.brarimex.foundation3.solr.model.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery.SortClause;
import org.apache.solr.common.params.ModifiableSolrParams;

class ParamUtil {

   /**
    * Skips null or empty values and puts a comma only between values, so ("a", null, "", "b")
    * becomes "a,b".
    */
   private static void append( StringBuilder sb, String param ) {
      if ( param == null || param.length() == 0 ) {
         return;
      }

      if ( sb.length() != 0 ) {
         sb.append( ',' );
      }
      sb.append( param );
   }

   /**
    * A null collection yields an empty builder, which setInternal turns into removal.
    */
   private static StringBuilder join( Collection<String> params ) {
      final StringBuilder sb = new StringBuilder( 32 );
      if ( params == null ) {
         return sb;
      }

      for ( final String param : params ) {
         append( sb, param );
      }
      return sb;
   }

   private static StringBuilder join( String[] params ) {
      final StringBuilder sb = new StringBuilder( 32 );
      if ( params == null ) {
         return sb;
      }

      for ( final String param : params ) {
         append( sb, param );
      }
      return sb;
   }

   /**
    * Writes each clause as item, space and order, comma-separated, e.g. (price, desc),(id, asc)
    * gives "price desc,id asc". A null or empty list removes "sort".
    */
   static void serializeSorts( AddRequest req ) {
      final List<SortClause> sortClauses = req.getSortClauses();
      if ( null == sortClauses || sortClauses.isEmpty() ) {
         req.remove( "sort" );
      }
      else {
         final StringBuilder sb = new StringBuilder( 32 );
         for ( final SortClause sortClause : sortClauses ) {
            if ( sb.length() > 0 ) {
               sb.append( "," );
            }
            sb.append( sortClause.getItem() );
            sb.append( " " );
            sb.append( sortClause.getOrder() );
         }
         req.set( "sort", sb.toString() );
      }
   }

   /**
    * An empty joined value removes the parameter, so no empty string is stored.
    */
   private static void setInternal( ModifiableSolrParams params, String name, StringBuilder sb ) {
      if ( sb.length() != 0 ) {
         params.set( name, sb.toString() );
      }
      else {
         params.remove( name );
      }
   }

   /**
    * Null or empty values are ignored. Existing values of a multi-valued parameter are first
    * collapsed into one string, e.g. ["a","b"] plus "c" become "a,b,c".
    */
   static void addCommaSeparated( ModifiableSolrParams params, String name, String value ) {
      if ( value == null || value.length() == 0 ) {
         return;
      }
      final String[] p = params.getParams( name );
      if ( p == null || p.length == 0 ) {
         params.set( name, value );
      }
      else {
         final StringBuilder sb = join( p );
         // Avoids a leading comma when the existing values are all empty, e.g. [""] plus "c" gives
         // "c".
         if ( sb.length() != 0 ) {
            sb.append( ',' );
         }
         sb.append( value );
         params.set( name, sb.toString() );
      }
   }

   /**
    * Matches on the item name with equals. Only the first match is replaced, at its index, so the
    * sort order is kept; with no match the clause is appended.
    */
   static void addOrUpdateSort( AddRequest req, SortClause sortClause ) {
      final List<SortClause> sortClauses = req.getSortClauses();
      if ( null == sortClauses ) {
         addSort( req, sortClause );
      }
      else {
         for ( int index = 0; index < sortClauses.size(); index++ ) {
            final SortClause existing = sortClauses.get( index );
            if ( existing.getItem()
               .equals( sortClause.getItem() ) ) {
               sortClauses.set( index, sortClause );
               serializeSorts( req );
               return;
            }
         }
         addSort( req, sortClause );
      }
   }

   /**
    * Creates the list on first use; a second clause for the same field is appended as well.
    */
   static void addSort( AddRequest req, SortClause sortClause ) {
      List<SortClause> sortClauses = req.getSortClauses();
      if ( null == sortClauses ) {
         sortClauses = new ArrayList<>();
         req.setSortClauses( sortClauses );
      }
      sortClauses.add( sortClause );
      serializeSorts( req );
   }

   /**
    * Returns def only when the parameter is absent.
    */
   static boolean getBoolean( ModifiableSolrParams params, String name, boolean def ) {
      final Boolean r = params.getBool( name );
      return r == null ? def : r.booleanValue();
   }

   static int getInt( ModifiableSolrParams params, String name, int def ) {
      final Integer r = params.getInt( name );
      return r == null ? def : r.intValue();
   }

   /**
    * Dropping the list makes serializeSorts remove "sort".
    */
   static void removeSort( AddRequest req ) {
      req.setSortClauses( null );
      serializeSorts( req );
   }

   /**
    * Removes only the first clause for itemName and returns at once, so the list is not iterated
    * after the removal; an emptied list is reset to null.
    */
   static void removeSort( AddRequest req, String itemName ) {
      final List<SortClause> sortClauses = req.getSortClauses();
      if ( null == sortClauses ) {
         return;
      }
      for ( final SortClause existing : sortClauses ) {
         if ( existing.getItem()
            .equals( itemName ) ) {
            sortClauses.remove( existing );
            if ( sortClauses.isEmpty() ) {
               req.setSortClauses( null );
            }
            serializeSorts( req );
            return;
         }
      }
   }

   /**
    * Replaces any existing values with the joined string, or removes the parameter if no non-empty
    * value remains.
    */
   static void setCommaSeparated( ModifiableSolrParams params, String name, Collection<String> values ) {
      setInternal( params, name, join( values ) );
   }

   static void setCommaSeparated( ModifiableSolrParams params, String name, String[] values ) {
      setInternal( params, name, join( values ) );
   }
}
