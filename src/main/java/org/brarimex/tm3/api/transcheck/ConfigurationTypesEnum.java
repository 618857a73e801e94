/*
 * Lists the kinds of value a check setting can have; ConfigurationValueHolder stores one as its
 * type.
 */
package org.brarimex.tm3.api.transcheck;

public enum ConfigurationTypesEnum
{
    SUBCHECK,
    BOOLEAN,
    DOUBLE,
    INT,
    SHORT,
    STRING,
    MAP,
    LIST,
    REGEXP,
    CHARLIST,
    PUNCTUATIONMAP,
    DIGITMAP,
    BLACKLISTPROVIDER,
    GLOSSARYPROVIDER,
    SPELLCHECKERPROVIDER;
}
