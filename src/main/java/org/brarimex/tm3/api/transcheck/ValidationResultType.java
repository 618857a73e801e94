package org.brarimex.tm3.api.transcheck;

/**
 * Enum flag indicating if the result should be treated as a warning or error.
 */
public enum ValidationResultType
{
    /**
     * Only two levels. TransCheckConnectionInfo maps each check to one of them.
     */
    ERROR, WARNING
}
