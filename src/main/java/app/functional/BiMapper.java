/*
 * Declares a Function that maps two objects to one result.
 */
package app.functional;

import app.lambda.Function;

public interface BiMapper extends Function {
	public Object apply(Object objectA, Object objectB);
}
