/*
 * String constants whose values are readable camel-case words, unlike the short keys in the other
 * constants classes; they are named for attribute value and priority, creation-user and
 * creation-date flags, start and end dates with inclusion flags, and three leverage attribute
 * groups.
 */
package org.brarimex.tm3.httpconnector.resolver.model;

public class TmsResovlerConstants {

    public static final String ATTRIBUTE_VALUE = "attributeValue";

    public static final String ATTRIBUTE_PRIORITY = "attributePriority";

    public static final String IS_CREATION_USER = "isCreationUser";

    public static final String START_DATE = "startDate";

    public static final String END_DATE = "endDate";

    public static final String INCLUDE_START_DATE = "includeStartDate";

    public static final String INCLUDE_END_DATE = "includeEndDate";

    public static final String IS_CREATION_DATE = "isCreationDate";

    public static final String LEVERAGE_ATTRIBUTES = "leverageAttributes";

    public static final String LEVERAGE_USER_ATTRIBUTES = "leverageUserAttributes";

    public static final String LEVERAGE_DATE_ATTRIBUTES = "leverageDateAttributes";
}
