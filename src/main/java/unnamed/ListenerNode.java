/*
 * Linked-list node that pairs a runnable with an executor and links onward through next; EMPTY
 * holds null for both.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class ListenerNode {
	public static final ListenerNode EMPTY = new ListenerNode(null, null);
	public final Runnable runnable;
	public final Executor executor;
	public ListenerNode next;

	public ListenerNode(
			Runnable runnable, Executor executor) {
		this.runnable = runnable;
		this.executor = executor;
	}
}
