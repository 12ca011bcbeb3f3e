package utils;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Two values kept together: the key and the value.
 */
public class Pair<K, V> extends ImmutablePair<K, V>
{
   private static final long serialVersionUID = 1L;

   public Pair( K key, V value )
   {
      super( key, value );
   }
}
