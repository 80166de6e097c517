/*
 * Declares a Function that maps one object to one result.
 */
package app.functional;

import app.lambda.Function;

public interface Mapper extends Function {
	public Object apply(Object object);
}
