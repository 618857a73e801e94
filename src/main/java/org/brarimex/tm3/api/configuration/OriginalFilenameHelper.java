/*
 * Contract with one method that maps a given file name string to another filename string.
 */
package org.brarimex.tm3.api.configuration;

public interface OriginalFilenameHelper {

    String getOriginalFilename(String fileName);

}
