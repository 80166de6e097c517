/*
 * Sized contract extended with an index check; size() is redeclared here unchanged.
 */
package app.collection;

import app.common.Sized;

public interface SizedCollection extends Sized {
   boolean hasIndex(int i);

   @Override
   int size();
}
