package org.brarimex.foundation3.core.utils;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Unbounded blocking queue handed from a producer to the consumer that aligns its items.
 */
public class NotificationBlockingQueue<E> extends LinkedBlockingQueue<E> {

    private static final long serialVersionUID = 1L;
}
