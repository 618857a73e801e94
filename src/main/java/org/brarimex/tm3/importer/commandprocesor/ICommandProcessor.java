package org.brarimex.tm3.importer.commandprocesor;

import org.brarimex.tm3.importer.executor.CommandHolder;

/**
 * The Interface command processor.
 */
public interface ICommandProcessor<T> 
{
    /**
     * Process.
     *
     * @param holder the holder
     */
    void process(CommandHolder<T> holder);
}
