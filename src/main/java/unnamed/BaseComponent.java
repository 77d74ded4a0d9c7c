/*
 * Abstract base that passes DEFAULT_MODE, 0, to the RemoteStub constructor.
 */
package unnamed;

public abstract class BaseComponent extends RemoteStub implements ServiceInterface {

	public static final int DEFAULT_MODE = 0;

	protected BaseComponent() {
		super(DEFAULT_MODE);
	}
}
