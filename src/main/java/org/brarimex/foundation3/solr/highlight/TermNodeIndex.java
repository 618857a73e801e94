/*
 * Keeps the term postings of one analysed text in memory. They sit in an array of term nodes
 * sorted by term bytes, and each node holds its occurrences (position, start and end offset,
 * payload) sorted by position. add finds a term by binary search, then either inserts a new node
 * at its sorted slot or appends an occurrence to the existing node. reset keeps the arrays and
 * node objects so the next fill can reuse them.
 */
package org.brarimex.foundation3.solr.highlight;

import java.util.Arrays;

import org.apache.lucene.util.BytesRef;

class TermNodeIndex {

   static class InfoNode implements Comparable<InfoNode> {

      int position;
      int start;
      int end;
      BytesRef payload;

      @Override
      public int compareTo(InfoNode other) {
         return Integer.compare(position, other.position);
      }
   }

   static class TermNode implements Comparable<TermNode> {

      BytesRef term;
      InfoNode[] infos;

      @Override
      public String toString() {
         StringBuilder builder = new StringBuilder();
         if (term != null) {
            builder.append(term.utf8ToString());
         }
         if (infos != null) {
            for (InfoNode infoNode : infos) {
               builder.append('(');
               builder.append(infoNode.position).append(',');
               builder.append(infoNode.start).append(',');
               builder.append(infoNode.end);
               if (infoNode.payload != null) {
                  builder.append(',').append(infoNode.payload.toString());
               }
               builder.append(')');
            }
         }
         return builder.toString();
      }

      @Override
      public int compareTo(TermNode other) {
         return term.compareTo(other.term);
      }
   }

   private TermNode[] _nodes;
   private int _size;

   public TermNodeIndex() {
      // Starting at 32 keeps the doubling in add from ever producing a zero-length array.
      _nodes = new TermNode[32];
      _size = 0;
   }

   @Override
   public String toString() {
      if (_size > 0) {
         return Arrays.toString(Arrays.copyOf(_nodes, _size));
      }
      return "[]";
   }

   void add(BytesRef term, int position, int start, int end,
         BytesRef payload) {
      int index = binarySearch(term);
      TermNode node = null;
      if (index < 0) {
         index = -index - 1;
         TermNode[] temp = null;
         // When full, the array doubles; entries before the slot are copied here and the rest by
         // the shift below.
         if (_size == _nodes.length) {
            temp = new TermNode[_size * 2];
            System.arraycopy(_nodes, 0, temp, 0, index);
         } else {
            // reuse a node left over from before the last reset
            temp = _nodes;
            // The slot at _size holds null or an old node; the shift below overwrites that slot,
            // so moving this node to the insertion slot loses nothing.
            node = _nodes[_size];
         }
         if (node == null) {
            node = new TermNode();
         }
         node.term = term;
         node.infos = null;
         // Shifts entries from the slot up by one: inserting c into [b,d,f] gets -2 from the
         // search, so index is 1 and the result is [b,c,d,f].
         System.arraycopy(_nodes, index, temp, index + 1, _size - index);
         temp[index] = node;
         _nodes = temp;
         _size++;
      } else {
         node = _nodes[index];
      }
      InfoNode info = new InfoNode();
      info.start = start;
      info.end = end;
      info.payload = payload;
      info.position = position;
      if (node.infos == null) {
         node.infos = new InfoNode[1];
         node.infos[0] = info;
      } else {
         int len = node.infos.length;
         InfoNode[] expanded = new InfoNode[len + 1];
         System.arraycopy(node.infos, 0, expanded, 0, len);
         node.infos = expanded;
         expanded[len] = info;

         // The new occurrence moves back past larger positions, so [2,5] plus 3 becomes [2,3,5];
         // equal positions keep insertion order.
         for (int i = len; i > 0 && expanded[i].position < expanded[i
               - 1].position; i--) {
            InfoNode temp = expanded[i];
            expanded[i] = expanded[i - 1];
            expanded[i - 1] = temp;
         }
      }
   }

   /**
    * Returns the slot of an equal term or -(insertion point + 1), searching only the first _size
    * entries in the unsigned byte order of BytesRef.
    */
   int binarySearch(BytesRef term) {
      int mid = 0;
      int low = 0;
      for (int high = _size - 1; low <= high;) {
         mid = (low + high) >>> 1;
         final int cmp = _nodes[mid].term.compareTo(term);
         if (cmp < 0) {
            low = mid + 1;
         } else if (cmp > 0) {
            high = mid - 1;
         } else {
            return mid;
         }
      }
      return -(low + 1);
   }

   /**
    * Nothing checks i against _size: an index at or above size() returns a node from before the
    * last reset, or null.
    */
   TermNode get(int i) {
      return _nodes[i];
   }

   void reset() {
      _size = 0;
   }

   int size() {
      return _size;
   }
}
