package org.brarimex.tm3.httpconnector.util;

import java.util.Map;

import org.brarimex.tm3.httpconnector.client.JSONCommand;

public class ExecutionTimeExtractor {

    private static final String NO_TIME = "-1";

    /**
     * Gets execution time on server.
     *
     * @param command the command
     * @return time spent on server to execute the request, or -1 if the server did not report it
     */
    @SuppressWarnings("boxing")
    public static long getExecutionTimeOnServer(JSONCommand command) {
        Map<String, String> responseHeader = command.getHolder().getResponseHeaderMap();
        // A missing header yields -1. A header value that is not a number throws
        // NumberFormatException.
        return Long.valueOf(responseHeader.getOrDefault("gs4tr-elt", NO_TIME));
    }
}
