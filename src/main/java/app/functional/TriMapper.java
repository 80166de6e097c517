/*
 * Declares a Function that maps three objects to one result.
 */
package app.functional;

import app.lambda.Function;

public interface TriMapper extends Function {
	public Object apply(Object objectA, Object objectB, Object objectC);
}
