/*
 * Iterates a lock-guarded linked queue whose nodes get a null payload once they are removed. The
 * next node and its item are captured under the queue lock, so next returns an item captured
 * earlier even if its node has been removed since. Each step forward skips removed nodes, and
 * remove unlinks the node that next last returned, once.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReentrantLock;

public final class LinkedQueueIterator implements Iterator {
    public AchievementManager lastReturned;
    public final LinkedQueue queue;
    public final LinkedQueue queueOwner;
    public AchievementManager nextNode;
    public Object nextItem;

    public LinkedQueueIterator(LinkedQueue linkedQueue) {
        this.queue = linkedQueue;
        this.queueOwner = linkedQueue;
        ReentrantLock reentrantLock = linkedQueue.lock;
        reentrantLock.lock();
        try {
            AchievementManager first = linkedQueue.first;
            this.nextNode = first;
            // Reading the item under the lock keeps hasNext and the first next call in agreement
            // even if the head changes later.
            this.nextItem = first == null ? null : first.payload;
        } finally {
            reentrantLock.unlock();
        }
    }

    @Override
    public final boolean hasNext() {
        return this.nextNode != null;
    }

    @Override
    public final Object next() {
        AchievementManager current = this.nextNode;
        if (current != null) {
            this.lastReturned = current;
            Object item = this.nextItem;
            ReentrantLock reentrantLock = this.queueOwner.lock;
            reentrantLock.lock();
            try {
                AchievementManager node = this.nextNode;
                AchievementManager successor;
                while (true) {
                    // holder links to the following node; a node with a null payload was removed
                    // and is skipped.
                    successor = (AchievementManager) node.holder;
                    if (successor == null) {
                        break;
                    }
                    if (successor.payload != null) {
                        break;
                    }
                    // A node linked to itself was removed; restart from the head.
                    if (successor == node) {
                        successor = this.queue.first;
                        break;
                    }
                    node = successor;
                }
                this.nextNode = successor;
                this.nextItem = successor != null ? successor.payload : null;
                return item;
            } finally {
                reentrantLock.unlock();
            }
        } else {
            throw new NoSuchElementException();
        }
    }

    @Override
    public final void remove() {
        AchievementManager node = this.lastReturned;
        if (node != null) {
            // Clearing lastReturned first makes a second remove without another next throw
            // IllegalStateException.
            this.lastReturned = null;
            LinkedQueue linkedQueue = this.queueOwner;
            ReentrantLock reentrantLock = linkedQueue.lock;
            reentrantLock.lock();
            try {
                // A node already removed elsewhere has a null payload and is left alone.
                if (node.payload != null) {
                    linkedQueue.unlink(node);
                }
                return;
            } finally {
                reentrantLock.unlock();
            }
        }
        throw new IllegalStateException();
    }
}
