/*
 * Abstract listener type passed to AdLoadTask; it adds nothing to e_2.
 */
package ads.loader;

import r2.e_2;

public abstract class AdRequest extends e_2 {
}
