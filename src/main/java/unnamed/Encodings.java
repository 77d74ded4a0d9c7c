/*
 * Holds one shared UTF-8 Charset constant, resolved when the class loads.
 */
package unnamed;

import java.nio.charset.Charset;

public abstract class Encodings {

	public final static Charset UTF8 = Charset.forName("UTF-8");

}
