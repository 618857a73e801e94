/*
 * Names the content.xml root element exchangedProject and gives its two underscore-prefixed fields
 * plain element names.
 */
package org.brarimex.foundation3.exchangeproject.xconfig;

import org.brarimex.foundation3.exchangeproject.ExchangedProject;
import org.brarimex.foundation3.exchangeproject.XConfig;

/**
 * Mapping of the content.xml root, ExchangedProject.
 */
public final class ExchangedProjectXConfig
{
	public static void configure(XConfig config)
	{
		config.alias("exchangedProject", ExchangedProject.class); //$NON-NLS-1$
		// aliasField takes the Java field name, so renaming a field in ExchangedProject means
		// updating the string here too.
		config.aliasField("projectName", ExchangedProject.class, "_projectName"); //$NON-NLS-1$ //$NON-NLS-2$
		config.aliasField("items", ExchangedProject.class, "_items"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
