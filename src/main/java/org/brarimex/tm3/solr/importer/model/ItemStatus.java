/*
 * Outcomes an item holder can carry. The blacklist reader sets FAIL, SKIP and FINISH, and the
 * default invalid-item handler returns SKIP.
 */
package org.brarimex.tm3.solr.importer.model;

public enum ItemStatus
{
    FAIL, FINISH, INTERRUPT, OK, SKIP
}
