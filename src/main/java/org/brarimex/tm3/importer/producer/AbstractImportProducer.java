package org.brarimex.tm3.importer.producer;

import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.importer.executor.CommandHolder;
import org.brarimex.tm3.importer.executor.CommandHolder.HolderStatus;
import org.brarimex.tm3.solr.importer.handler.InvalidItemHandler;
import org.brarimex.tm3.solr.importer.handler.impl.DefaultInvalidItemHandler;
import org.brarimex.tm3.importer.model.ImportStatistics;
import org.brarimex.tm3.importer.model.ItemHolder;
import org.brarimex.tm3.solr.importer.model.ItemStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractImportProducer<T> implements ImportProducer<T> {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractImportProducer.class);

	private boolean _fileErrorsOnImport;

	private InvalidItemHandler _handler;

	/**
	 * Bounded at 100 items. put blocks while it is full and take blocks while it is empty, so
	 * reading and consuming pace each other.
	 */
	private final ArrayBlockingQueue<ItemHolder<T>> _queue = new ArrayBlockingQueue<ItemHolder<T>>(100);

	protected AbstractImportProducer() {
		_handler = new DefaultInvalidItemHandler();
	}

	@Override
	public ImportStatistics getImportStatistics() {
		return getStats();
	}

	public ArrayBlockingQueue<ItemHolder<T>> getQueue() {
		return _queue;
	}

	public abstract ImportStatistics getStats();

	@Override
	public void process(CommandHolder<ItemHolder<T>> holder) {
		switch (holder.getStatus()) {
		case OK:
			try {
				T segment = null;
				ItemHolder<T> itemHolder = null;
				// Blocks until an item arrives. Interruption lands in the catch below and marks
				// the command FAIL.
				itemHolder = _queue.take();
				if (itemHolder != null) {
					segment = itemHolder.getItem();
					if (itemHolder.getErrorMessage() != null) {
						// With the file-errors flag set, any item carrying an error message is
						// logged, kept as the parse exception and forced to FAIL, bypassing the
						// handler.
						if ((_fileErrorsOnImport) || (itemHolder.getStatus() == ItemStatus.FAIL)) {
							LOG.error(itemHolder.getErrorMessage());
							getStats().setParseException(itemHolder.getErrorMessage());
							itemHolder.setStatus(ItemStatus.FAIL);
						} else if (itemHolder.getStatus() == ItemStatus.FAIL) {
							holder.setStatus(HolderStatus.FAIL);
						} else {
							// Otherwise the invalid item handler decides the item status from the
							// message.
							itemHolder.setStatus(_handler.handleInvalidItem(itemHolder.getErrorMessage()));
						}
					}
				}

				// An item with a payload is forwarded even when marked FAIL, and a skipped invalid
				// item is forwarded so the consumer records its message. Only payload-less
				// holders signal FINISH or FAIL. Any other status leaves the command status
				// untouched.
				if (segment != null || itemHolder.getStatus() == ItemStatus.SKIP) {
					holder.setPayload(itemHolder);
					holder.setStatus(HolderStatus.OK);
				} else if (itemHolder.getStatus() == ItemStatus.FINISH) {
					holder.setStatus(HolderStatus.FINISH);
				} else if (itemHolder.getStatus() == ItemStatus.FAIL) {
					holder.setStatus(HolderStatus.FAIL);
				}
			} catch (Exception e) {
				holder.setStatus(HolderStatus.FAIL);
			}
			break;
		// A failed command only logs the parse exception recorded in the statistics.
		case FAIL:
			if (StringUtils.isNotEmpty(getStats().getParseException())) {
				LOG.error(getStats().getParseException());
			}
		}
	}

	@Override
	public void setFileErrorsOnInput(boolean flag) {
		_fileErrorsOnImport = flag;
	}

	public void setInvalidItemHandler(InvalidItemHandler itemHandler) {
		// A null handler is ignored and the current one is kept.
		if (itemHandler != null) {
			_handler = itemHandler;
		}
	}

	/**
	 * Prepares the reader for the repository the items go to; must run before startReading.
	 */
	public abstract void prepareReader(ServerInfo serverInfo);

	/**
	 * Readers hand their items over through the queue, so none is pulled here.
	 */
	public T readItem() {
		return null;
	}

	public abstract void startReading();

	protected Configuration getConfiguration() {
		return null;
	}

	/**
	 * An interrupted put is rethrown unchecked.
	 */
	protected void put(ItemHolder<T> holder) throws RuntimeException {
		try {
			getQueue().put(holder);
		} catch (InterruptedException e) {
			throw new RuntimeException(Messages.getString("AbstractImportProducer.0")); //$NON-NLS-1$
		}
	}
}
