package org.brarimex.tm3.util;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Manifest;

import org.brarimex.foundation3.core.utils.StringPair;

/**
 * Reports the versions of the known libraries present on the classpath, in the order of
 * s_knownJars.
 */
@SuppressWarnings({ "javadoc", "nls" })
public class VersionCollector {

	/** System-dependent line separator. */
	private static transient String EOL = System.getProperty("line.separator"); //$NON-NLS-1$

	/** List of known jar files and how to get their versions. */
	private static List<StringPair> s_knownJars = Arrays.asList( //
			new StringPair("gs4tr-foundation-locale", "org.brarimex.foundation.locale.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-foundation3-analysis", //$NON-NLS-1$
					"org.brarimex.foundation3.analysis.Version"), //$NON-NLS-1$
			new StringPair("gs4tr-foundation3-codec", "org.brarimex.foundation3.codec.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-foundation3-configuration", //$NON-NLS-1$
					"org.brarimex.foundation3.configuration.Version"), //$NON-NLS-1$
			new StringPair("gs4tr-foundation3-core", "org.brarimex.foundation3.core.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-foundation3-crypt", "org.brarimex.foundation3.crypt.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-foundation3-exchangeproject", //$NON-NLS-1$
					"org.brarimex.foundation3.exchangeproject.Version"), //$NON-NLS-1$
			new StringPair("gs4tr-foundation3-import", "org.brarimex.foundation3.imports.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-foundation3-io", "org.brarimex.foundation3.io.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-foundation3-network", //$NON-NLS-1$
					"org.brarimex.foundation3.network.Version"), //$NON-NLS-1$
			new StringPair("gs4tr-foundation3-reports", //$NON-NLS-1$
					"org.brarimex.foundation3.reports.Version"), //$NON-NLS-1$
			new StringPair("gs4tr-foundation3-solr", "org.brarimex.foundation3.solr.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-foundation3-ssl", "org.brarimex.foundation3.ssl.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-foundation3-translationservice", //$NON-NLS-1$
					"org.brarimex.foundation3.translationservice.Version"), //$NON-NLS-1$
			new StringPair("gs4tr-foundation3-xliff", "org.brarimex.foundation3.xliff.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-foundation3-xml", "org.brarimex.foundation3.xml.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-filters3-bl", "org.brarimex.filters3.bl.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-filters3-extraction", //$NON-NLS-1$
					"org.brarimex.filters3.extraction.Version"), //$NON-NLS-1$
			new StringPair("gs4tr-filters3-filtermanager", //$NON-NLS-1$
					"org.brarimex.filters3.filtermanager.Version"), //$NON-NLS-1$
			new StringPair("gs4tr-filters3-filterservice", //$NON-NLS-1$
					"org.brarimex.filters3.filterservice.Version"), //$NON-NLS-1$
			new StringPair("gs4tr-filters3-framemaker", //$NON-NLS-1$
					"org.brarimex.filters3.framemaker.Version"), //$NON-NLS-1$
			new StringPair("gs4tr-filters3-idml", "org.brarimex.filters3.idml.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-filters3-inx", "org.brarimex.filters3.inx.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-filters3-jacob", //$NON-NLS-1$
					"org.brarimex.filters3.jacob.Version"), //$NON-NLS-1$
			new StringPair("gs4tr-filters3-msoffice", //$NON-NLS-1$
					"org.brarimex.filters3.msoffice.Version"), //$NON-NLS-1$
			new StringPair("gs4tr-filters3-openxml", //$NON-NLS-1$
					"org.brarimex.filters3.openxml.Version"), //$NON-NLS-1$
			new StringPair("gs4tr-filters3-pdf", "org.brarimex.filters3.pdf.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-filters3-po", "org.brarimex.filters3.po.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-filters3-quark", //$NON-NLS-1$
					"org.brarimex.filters3.quark.Version"), //$NON-NLS-1$
			new StringPair("gs4tr-filters3-regexp", //$NON-NLS-1$
					"org.brarimex.filters3.extractor.Version"), //$NON-NLS-1$
			new StringPair("gs4tr-filters3-resx", "org.brarimex.filters3.resx.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-filters3-srt", "org.brarimex.filters3.srt.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-filters3-tmx", "org.brarimex.filters3.tmx.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-filters3-ttx", "org.brarimex.filters3.ttx.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-filters3-txml", "org.brarimex.filters3.txml.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-filters3-xliff", //$NON-NLS-1$
					"org.brarimex.filters3.xliff.Version"), //$NON-NLS-1$
			new StringPair("gs4tr-filters3-xliff2", //$NON-NLS-1$
					"org.brarimex.filters3.xliff2.Version"), //$NON-NLS-1$
			new StringPair("gs4tr-tm3-analyzer", "org.brarimex.tm3.analyzer.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-tm3-api", "org.brarimex.tm3.api.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-tm3-blacklist", "org.brarimex.tm3.blacklist.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-tm3-cleaner", "org.brarimex.tm3.cleaner.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-tm3-commandline", "org.brarimex.tm3.commandline.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-tm3-commonlayer", "org.brarimex.tm3.commonlayer.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-tm3-frequents", "org.brarimex.tm3.frequents.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-tm3-gltm", "org.brarimex.tm3.gltm.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-tm3-httpconnector", "org.brarimex.tm3.httpconnector.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-tm3-leverager", "org.brarimex.tm3.leverager.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-tm3-leveragesupport", //$NON-NLS-1$
					"org.brarimex.tm3.leveragesupport.Version"), //$NON-NLS-1$
			new StringPair("gs4tr-tm3-mt", "org.brarimex.tm3.mt.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-tm3-penalizer", "org.brarimex.tm3.penalizer.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-tm3-populator", "org.brarimex.tm3.populator.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-tm3-segmenter", "org.brarimex.tm3.segmenter.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-tm3-spellcheck", //$NON-NLS-1$
					"org.brarimex.tm3.spellcheck.Version"), //$NON-NLS-1$
			new StringPair("gs4tr-tm3-statistics", "org.brarimex.tm3.statistics.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-tm3-tmx", "org.brarimex.tm3.tmx.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-tm3-transcheck", //$NON-NLS-1$
					"org.brarimex.tm3.transcheck.Version"), //$NON-NLS-1$
			new StringPair("gs4tr-tm3-util", "org.brarimex.tm3.util.Version"), //$NON-NLS-1$ //$NON-NLS-2$
			new StringPair("gs4tr-tm3-wfa", "org.brarimex.tm3.wfa.Version") //$NON-NLS-1$ //$NON-NLS-2$
	);

	/** List of jars and versions found in the current classpath. */
	private List<StringPair> versions = new ArrayList<StringPair>();

	/**
	 * Constructor.
	 */
	public VersionCollector() {
		// Entries whose class cannot be loaded or queried are skipped, so only the libraries found
		// are listed.
		for (StringPair jarinfo : s_knownJars) {
			StringPair version = getVersion(jarinfo);
			if (version != null) {
				versions.add(version);
			}
		}
	}

	/**
	 * Gets the version of a jar file, if it exists in the classpath.
	 */
	private StringPair getVersion(StringPair jarinfo) {
		try {
			// The value of each pair is a class name with a static no-argument getVersion method.
			// The key is only a label for output and need not match the package.
			Class<?> clazz = Class.forName(jarinfo.getValue());
			// Null parameter types and arguments select and call the no-argument static method. A
			// non-String result fails the cast and is treated like a missing class.
			String version = (String) clazz.getMethod("getVersion", //$NON-NLS-1$
					(Class[]) null)
					.invoke(null, (Object[]) null);
			try {
				// getCodeSource() can be null for some class loaders. The resulting
				// NullPointerException is absorbed by the catch below, which keeps the bare version.
				String classContainer = clazz.getProtectionDomain().getCodeSource().getLocation().toString();
				// The manifest is read only for classes loaded from a jar. A class loaded from a
				// directory reports the bare version.
				if (classContainer.endsWith(".jar")) { //$NON-NLS-1$
					// E.g. "file:/lib/a.jar" becomes "jar:file:/lib/a.jar!/META-INF/MANIFEST.MF".
					URL manifestUrl = new URL("jar:" + classContainer + "!/META-INF/MANIFEST.MF"); //$NON-NLS-1$ //$NON-NLS-2$
					InputStream stream = manifestUrl.openStream();
					try {
						Manifest manifest = new Manifest(stream);
						// When present, Bundle-Version is appended after a space, e.g. "1.2" becomes
						// "1.2 1.2.3".
						String buildDate = manifest.getMainAttributes().getValue("Bundle-Version"); //$NON-NLS-1$
						if (buildDate != null) {
							version += " " + buildDate; //$NON-NLS-1$
						}
					} finally {
						stream.close();
					}
				}
			} catch (Exception ex) {
				// The version read above is reported without the manifest details.
			}
			return new StringPair(jarinfo.getKey(), version);
		} catch (Throwable ex) {
			return null;
		}
	}

	/**
	 * Returns the version info.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Output is a header, a blank line, then one "key version" line per library found.
		sb.append("GS4TR Jars and Versions:").append(EOL).append(EOL); //$NON-NLS-1$
		for (StringPair version : versions) {
			sb.append(version.getKey()).append(" ").append(version.getValue()).append(EOL); //$NON-NLS-1$
		}
		return sb.toString();
	}

	/**
	 * Main method.
	 */
	public static void main(String[] args) {
		VersionCollector collector = new VersionCollector();
		System.out.println(collector.toString());
	}
}
