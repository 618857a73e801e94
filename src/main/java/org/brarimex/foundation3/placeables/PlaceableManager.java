/*
 * Picks a handler per type by asking the registered handlers in turn, and falls back to the one
 * the subclass builds when none accepts the type.
 */
package org.brarimex.foundation3.placeables;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the handler for a type: the latest added first, else the format's universal handler.
 */
public abstract class PlaceableManager
{
    private final List<PlaceableTypeHandler> _handlers = new ArrayList<PlaceableTypeHandler>();

    public void addPlaceableTypeHandler(PlaceableTypeHandler handler)
    {
        // Inserting at the front lets a handler added later win over an earlier one for the same
        // type.
        _handlers.add(0, handler);
    }

    public PlaceableTypeHandler getPlaceableTypeHandler(String type)
    {
        for (PlaceableTypeHandler handler : _handlers)
        {
            if (handler.canHandleType(type))
            {
                return handler;
            }
        }
        // Called again on every miss, since the result is not cached.
        return createUniversalHandler(type);
    }

    protected abstract PlaceableTypeHandler createUniversalHandler(String type);
}
