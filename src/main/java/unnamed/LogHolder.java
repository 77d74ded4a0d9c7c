/*
 * Holds a shared ParamBuilder and touches MessageInfoCache when the class loads.
 */
package unnamed;

public abstract class LogHolder {
	public static final ParamBuilder logger = new ParamBuilder(18);

	static {
		MessageInfoCache cache = MessageInfoCache.INSTANCE;
	}
}
