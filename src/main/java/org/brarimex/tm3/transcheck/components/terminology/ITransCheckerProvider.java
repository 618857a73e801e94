/*
 * Deprecated contract for supplying an ITransChecker instance.
 */
package org.brarimex.tm3.transcheck.components.terminology;

import org.brarimex.tm3.api.transcheck.ITransChecker;

@Deprecated
public interface ITransCheckerProvider {

    ITransChecker getChecker();
}
