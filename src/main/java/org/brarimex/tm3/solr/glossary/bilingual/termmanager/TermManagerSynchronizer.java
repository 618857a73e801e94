/*
 * Pulls glossary terms and blacklisted terms from a remote term server over HTTP and applies them
 * to a local glossary connector. The provider builds a synchronizer only for term-server settings.
 * synchronize logs in, resolves the projects to sync, and for each project asks for an export of
 * changes made since that project's stored date. It downloads the export to a temporary file,
 * replays each row as an add, update or delete, and then stores a new date. testConnection runs
 * the same login and project lookup without importing. The call order is login, project lookups,
 * exports and imports, then logout, and every call after login carries the user ID that login
 * returns.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.DateTools;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.foundation3.io.model.Encoding;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.glossary.GlossaryField;
import org.brarimex.tm3.api.glossary.GlossarySynchronizerInfo;
import org.brarimex.tm3.api.glossary.IGlossaryBrowser;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.IGlossaryPropertyProvider;
import org.brarimex.tm3.api.glossary.IGlossarySearcher;
import org.brarimex.tm3.api.glossary.IGlossarySynchronizer;
import org.brarimex.tm3.api.glossary.IGlossarySynchronizerProvider;
import org.brarimex.tm3.api.glossary.IGlossaryUpdater;
import org.brarimex.tm3.api.glossary.ISynchronizableGlossaryConnector;
import org.brarimex.tm3.api.glossary.ISynchronizableGlossarySearcher;
import org.brarimex.tm3.api.glossary.SynchronizationStatistics;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.model.ResourceLocator;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.model.TermManagerOperation;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.util.RestUtils;
import org.brarimex.tm3.util.rest.RestHelper;
import org.restlet.Client;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.CharacterSet;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Reference;
import org.restlet.representation.Representation;

public class TermManagerSynchronizer implements IGlossarySynchronizer {

	/**
	 * Factory that hands out synchronizers. A null settings object and settings of any other type
	 * are both rejected with the same TmException, so a synchronizer always has term-server
	 * settings.
	 */
	public static final class TermManagerSynchronizerProvider implements IGlossarySynchronizerProvider {

		@Override
		public IGlossarySynchronizer getSynchronizer(ISynchronizableGlossaryConnector connector,
				GlossarySynchronizerInfo info) throws TmException {
			if (info == null) {
				throw new TmException(Messages.getString("TermManagerSynchronizer.0")); //$NON-NLS-1$
			}
			if (info instanceof TermManagerSynchronizerInfo) {
				return new TermManagerSynchronizer(connector, (TermManagerSynchronizerInfo) info);
			} else {
				throw new TmException(Messages.getString("TermManagerSynchronizer.0")); //$NON-NLS-1$
			}
		}

		@Override
		public Set<Class<? extends GlossarySynchronizerInfo>> getSynchronizerInfoClasses() {
			// Only one settings type is accepted, and callers get a read-only set that lists it.
			Set<Class<? extends GlossarySynchronizerInfo>> classes = new HashSet<>();
			classes.add(TermManagerSynchronizerInfo.class);
			return Collections.unmodifiableSet(classes);
		}
	}

	private static final Log _logger = LogFactory.getLog(TermManagerSynchronizer.class);

	/**
	 * JSON key in the first line of a JSON export that holds the server's count of blacklisted
	 * terms.
	 */
	private static final String FORBIDDEN_TERMS_COUNT_HEADER_PROPERTY = "forbiddenTermsCount";

	/**
	 * Line separator of the downloaded terms file.
	 */
	private static final String NEW_LINE = "\n";

	/**
	 * Ends the JSON synchronization header.
	 */
	private static final char NEW_LINE_CHARACTER = '\n';

	/**
	 * A line holding exactly this text marks the end of a complete export. Lines after it are
	 * never copied, and an export without it is rejected as incomplete.
	 */
	private static final String SYNCHRONIZATION_FOOTER = "0";

	/**
	 * Prefix for the temporary file that the downloaded export is copied into.
	 */
	private static final String TERMS = "Terms";

	/**
	 * Per-project dates are kept as numbered property pairs: the URL at index i and its date under
	 * the same i. The scan runs from 0 and stops at the first index with no URL. A project that
	 * was never synced returns null, which the caller turns into a full export. Stored URLs are
	 * XML-escaped, so they are unescaped before being compared.
	 */
	private static String getLatestSynchronizationDate(IGlossaryPropertyProvider infoProvider, String url)
			throws TmException {
		int i = 0;
		while (true) {
			String urlProject = StringEscapeUtils.unescapeXml(infoProvider.getProperty("term-manager-url-" + i));
			if (urlProject == null) {
				return null;
			}
			if (urlProject.equals(url)) {
				return infoProvider.getProperty("term-manager-last-synchronization-date-" + i);
			}
			i++;
		}
	}

	/**
	 * Uses the same numbered scan as the getter. A known URL gets its date overwritten in place,
	 * and an unknown URL is written to the first free index. It is static synchronized, so two
	 * synchronizers in this JVM cannot claim the same free index at the same moment.
	 */
	private static synchronized void setLatestSynchronizationDate(IGlossaryPropertyProvider infoProvider, String url,
			String latestDate) throws TmException {
		int i = 0;
		while (true) {
			String urlProject = StringEscapeUtils.unescapeXml(infoProvider.getProperty("term-manager-url-" + i));
			if (urlProject == null) {
				infoProvider.setProperty("term-manager-url-" + i, StringEscapeUtils.escapeXml(url));
				infoProvider.setProperty("term-manager-last-synchronization-date-" + i, latestDate);
				return;
			}
			if (urlProject.equals(url)) {
				infoProvider.setProperty("term-manager-last-synchronization-date-" + i, latestDate);
				return;
			}
			i++;
		}
	}

	/**
	 * One HTTP client serves login, project lookups, exports and logout for the whole life of this
	 * synchronizer.
	 */
	private Client _client;
	private ISynchronizableGlossaryConnector _connector;

	/**
	 * Set only by a JSON export and read later by commitBlacklistedTerms for that project's
	 * import. A CSV export leaves the field as it was, which is null or the header from an earlier
	 * JSON export.
	 */
	private TermManagerSynchronizationHeader _synchronizationHeader;

	private TermManagerSynchronizerInfo _synchronizerInfo;

	/**
	 * Private, so instances come only from the provider. Settings are required, but a null
	 * connector is only caught in synchronize, just before the first project is processed.
	 */
	private TermManagerSynchronizer(ISynchronizableGlossaryConnector connector, TermManagerSynchronizerInfo info) {
		if (info == null) {
			throw new RuntimeException(Messages.getString("TermManagerSynchronizer.2")); //$NON-NLS-1$
		}
		_connector = connector;
		_synchronizerInfo = info;
		_client = new Client(Protocol.HTTP);
	}

	/**
	 * Returns one statistics entry per project, plus extra error entries. When no project is
	 * found, it returns a single empty entry. If the listener throws an IOException, the method
	 * stops and returns what it has so far.
	 */
	@Override
	public List<SynchronizationStatistics> synchronize(ProcessStatusListener listener) throws TmException {
		List<SynchronizationStatistics> statistics = new ArrayList<SynchronizationStatistics>();

		TermManagerSynchronizerInfo info = getSynchronizerInfo();
		String url = info.getUrl();
		List<String> projectShortCodes = info.getProjectShortCodes();
		TermManagerExportFormat exportFormat = info.getExportFormat();
		TermManagerBlacklistSynchronizationCallback blacklistSynchronizationCallback = info
				.getBlacklistSynchronizationCallback();

		if (listener != null) {
			try {
				listener.listen(0, 0, String.format(Messages.getString("TermManagerSynchronizer.13"), url)); //$NON-NLS-1$
			} catch (IOException e) {
				return statistics;
			}
		}

		// A login failure throws here, before the try block, so no logout is attempted for a
		// session that never opened.
		String userId = login(url, info.getUsername(), info.getPassword());

		if (listener != null) {
			try {
				listener.listen(10, 10, String.format(Messages.getString("TermManagerSynchronizer.14"), url)); //$NON-NLS-1$
			} catch (IOException e) {
				return statistics;
			}
		}

		try {
			List<String[]> projects;

			// When no short codes are configured, every project of the user is synced. Otherwise
			// each code is looked up, and codes the server does not know are silently dropped.
			if (CollectionUtils.isEmpty(projectShortCodes)) {
				projects = getUserProjects(url, userId);
			} else {
				projects = new ArrayList<>();
				for (String projectShortCode : projectShortCodes) {
					String[] project = getProjectByShortCode(url, projectShortCode, userId);
					if (project != null) {
						projects.add(project);
					}
				}
			}

			if (CollectionUtils.isNotEmpty(projects)) {
				IGlossaryConnector connector = getConnector();
				if (connector == null) {
					throw new RuntimeException(Messages.getString("TermManagerSynchronizer.1")); //$NON-NLS-1$
				}
				ServerInfo serverInfo = connector.getServerInfo();

				String locatingMsg = Messages.getString("TermManagerSynchronizer.15"); //$NON-NLS-1$
				String importMsg = Messages.getString("TermManagerSynchronizer.16"); //$NON-NLS-1$
				// Progress runs from 20 to 90, and each project gets an equal 70/n share, split in
				// half before and after the export. For example, with 4 projects the share is
				// 17.5: the first project reports 20, then 28 for its import (28.75 cut to an
				// int), and the second project reports 37.
				double accumulation = 20d;
				double delta = 70d / projects.size();
				for (String[] project : projects) {
					String urlProject = url + "/" + project[1]; //$NON-NLS-1$

					if (listener != null) {
						try {
							int percentage = (int) accumulation;
							listener.listen(percentage, percentage, String.format(locatingMsg, urlProject));
						} catch (IOException e) {
							return statistics;
						}
					}

					long afterDate;

					try {
						String latestDate = getLatestSynchronizationDate(connector, urlProject);
						// With no stored date, afterDate is 0, so the server is asked for
						// everything. A date that cannot be read or parsed skips only this project
						// and records an error entry for it.
						afterDate = (latestDate != null) ? DateTools.stringToDate(latestDate).getTime() : 0L;
					} catch (Exception e) {
						String message = String.format(Messages.getString("TermManagerSynchronizer.8"), urlProject); //$NON-NLS-1$
						statistics.add(buildErrorStatistics(message, e, null));
						accumulation += delta;
						continue;
					}

					// The callback's current local blacklist count is sent to the server as the
					// export offset. The same count is later compared with the header during the
					// blacklist commit.
					int blacklistTermsCount = (blacklistSynchronizationCallback != null)
							? blacklistSynchronizationCallback.getBlacklistTermsCount() : 0;
					String latestDate;
					AbstractTermManagerReader reader;
					try {
						// The new sync date is taken before the export is requested. Changes made
						// on the server while the download runs will therefore fall after the
						// stored date and be fetched again next time.
						latestDate = DateTools.dateToString(new Date(), DateTools.Resolution.MILLISECOND);
						reader = detailedExport(url, afterDate, project[0], serverInfo.getSourceLocale(),
								serverInfo.getTargetLocale(), userId, false, project[1], exportFormat,
								blacklistTermsCount);
					} catch (Exception e) {
						statistics.add(buildErrorStatistics(null, e, null));
						accumulation += delta;
						continue;
					}

					accumulation += delta / 2d;

					// A null reader means the export had no body or no term lines. The project
					// still gets an empty statistics entry, and its date is left unchanged.
					if (reader != null) {
						SynchronizationStatistics synchronizationStatistics = new SynchronizationStatistics();

						reader.setUrl(urlProject);

						if (listener != null) {
							try {
								int percentage = (int) accumulation;
								listener.listen(percentage, percentage, String.format(importMsg, urlProject));
							} catch (IOException e) {
								return statistics;
							}
						}

						try {
							performImport(reader, project[0], synchronizationStatistics, blacklistTermsCount);
						} catch (TmException | RuntimeException e) {
							try {
								reader.close();
							} catch (Exception e1) {
								_logger.error(null, e1);
							}
							throw e;
						}

						ImportStatistics urlProjectStatistics = reader.getImportStatistics();
						if (urlProjectStatistics != null) {
							synchronizationStatistics.addErrorCauses(urlProjectStatistics.getErrorCauses());
							synchronizationStatistics.setParseException(urlProjectStatistics.getParseException());
						}

						statistics.add(synchronizationStatistics);

						// The date is stored only after a finished import, so a failed import
						// makes the next run ask for the same range again. A failure to store it
						// adds an error entry but keeps the import.
						if (latestDate != null) {
							try {
								setLatestSynchronizationDate(connector, urlProject, latestDate);
							} catch (Exception e) {
								String prefix = String.format(Messages.getString("TermManagerSynchronizer.11"), //$NON-NLS-1$
										urlProject);
								String sufix = String.format(Messages.getString("TermManagerSynchronizer.12"), //$NON-NLS-1$
										urlProject);
								statistics.add(buildErrorStatistics(prefix, e, sufix));
							}
						}

						try {
							reader.close();
						} catch (Exception e) {
							synchronizationStatistics.addErrorCause(e.getMessage());
						}
					} else {
						statistics.add(new SynchronizationStatistics());
					}

					accumulation += delta / 2d;
				}
			} else {
				statistics.add(new SynchronizationStatistics());
			}
		} finally {
			if (listener != null) {
				try {
					listener.listen(90, 90, String.format(Messages.getString("TermManagerSynchronizer.17"), url)); //$NON-NLS-1$
				} catch (IOException e) {
					_logger.error(null, e);
				}
			}

			try {
				logout(url, userId);
			} catch (Exception e) {
				_logger.error(null, e);
			}
		}

		if (listener != null) {
			try {
				listener.listen(100, 100, String.format(Messages.getString("TermManagerSynchronizer.18"), url)); //$NON-NLS-1$
			} catch (IOException e) {
				return statistics;
			}
		}

		return statistics;
	}

	/**
	 * Returns human-readable problems, and an empty list means the connection and all projects
	 * checked out. Unlike synchronize, a login failure is reported as a message instead of thrown.
	 */
	@Override
	public List<String> testConnection(ProcessStatusListener listener) {
		List<String> errors = new ArrayList<String>();

		TermManagerSynchronizerInfo info = getSynchronizerInfo();
		String url = info.getUrl();
		String username = info.getUsername();
		List<String> projectShortCodes = info.getProjectShortCodes();

		if (listener != null) {
			try {
				listener.listen(0, 0, String.format(Messages.getString("TermManagerSynchronizer.13"), url)); //$NON-NLS-1$
			} catch (IOException e) {
				return errors;
			}
		}

		String userId;
		try {
			userId = login(url, username, info.getPassword());
		} catch (Exception e) {
			errors.add(buildErrorMessage(e));
			if (listener != null) {
				try {
					listener.listen(100, 100, String.format(Messages.getString("TermManagerSynchronizer.19"), url)); //$NON-NLS-1$
				} catch (IOException e1) {
				}
			}
			return errors;
		}

		if (listener != null) {
			try {
				listener.listen(30, 30, String.format(Messages.getString("TermManagerSynchronizer.14"), url)); //$NON-NLS-1$
			} catch (IOException e) {
				return errors;
			}
		}

		try {

			try {
				// With no configured codes, the check only needs the user to have at least one
				// project. With codes, each unknown code gets its own message.
				if (projectShortCodes == null || projectShortCodes.size() == 0) {
					List<String[]> projects = getUserProjects(url, userId);

					if (projects == null || projects.size() == 0) {
						errors.add(String.format(Messages.getString("TermManagerSynchronizer.9"), url, username)); //$NON-NLS-1$
					}

				} else {
					for (String projectShortCode : projectShortCodes) {
						String[] project = getProjectByShortCode(url, projectShortCode, userId);
						if (project == null) {
							errors.add(
									String.format(Messages.getString("TermManagerSynchronizer.10"), url, username, //$NON-NLS-1$
											projectShortCode));
						}
					}
				}
			} catch (Throwable e) {
				errors.add(buildErrorMessage(e));
			}

		} finally {
			if (listener != null) {
				try {
					listener.listen(70, 70, String.format(Messages.getString("TermManagerSynchronizer.17"), url)); //$NON-NLS-1$
				} catch (IOException e) {
					_logger.error(null, e);
				}
			}

			try {
				logout(url, userId);
			} catch (Exception e) {
				_logger.error(null, e);
			}
		}

		if (listener != null) {
			try {
				listener.listen(100, 100, Messages.getString("TermManagerSynchronizer.19")); //$NON-NLS-1$
			} catch (IOException e) {
			}
		}

		return errors;
	}

	/**
	 * Joins the message with one level of cause, using toString when a message is blank. For
	 * example, a TmException "export failed" caused by an IOException "timeout" gives "export
	 * failed timeout".
	 */
	private String buildErrorMessage(Throwable e) {
		String error = e.getMessage();
		if (StringUtils.isBlank(error)) {
			error = e.toString();
		}
		Throwable cause = e.getCause();
		if (cause != null) {
			String causeError = cause.getMessage();
			if (StringUtils.isBlank(causeError)) {
				causeError = cause.toString();
			}
			error += " " + causeError; //$NON-NLS-1$
		}
		return error;
	}

	private SynchronizationStatistics buildErrorStatistics(String messagePrefix, Exception e, String messageSuffix) {
		// Wrapping the error in a TmException puts the prefix first and the original message
		// second, through the cause handling in buildErrorMessage. The result is prefix, original
		// message, then suffix.
		Exception error = (messagePrefix != null) ? new TmException(messagePrefix, e) : e;

		StringBuffer buffer = new StringBuffer();
		buffer.append(buildErrorMessage(error));
		if (messageSuffix != null) {
			buffer.append(' ').append(messageSuffix);
		}

		SynchronizationStatistics errorStatistics = new SynchronizationStatistics();
		// The error text is stored as the entry's parse exception, so it shows up like a failed
		// parse of that project.
		errorStatistics.setParseException(buffer.toString());

		return errorStatistics;
	}

	/**
	 * @param blacklistCallback
	 *            Update the blacklisted terms only when the blacklisted metadata has information. Otherwise, do
	 *            nothing
	 */
	private void commitBlacklistedTerms(final List<BlacklistTerm> blacklistTerms,
			final TermManagerBlacklistSynchronizationCallback blacklistCallback,
			SynchronizationStatistics synchronizationStatistics, int blacklistTermsCount) {

		// The batch is rejected only when the header count matches neither the requested offset
		// nor the number of terms collected. For example, a header of 5, an offset of 3 and 4
		// collected terms adds an error and changes nothing, while a header of 5 with 5 collected
		// terms passes. Without a header, this check is skipped.
		TermManagerSynchronizationHeader synchronizationHeader = getSynchronizationHeader();
		if (synchronizationHeader != null && synchronizationHeader.getBlacklistedTermsCount() != blacklistTermsCount
				&& synchronizationHeader.getBlacklistedTermsCount() != blacklistTerms.size()) {
			synchronizationStatistics.addErrorCause(Messages.getString("TermManagerSynchronizer.20")); //$NON-NLS-1$

			return;
		}

		if (synchronizationHeader != null && synchronizationHeader.getBlacklistedTermsCount() == 0
				&& blacklistCallback != null) {
			/*
			 * The header reports 0 blacklisted terms. Wipe out all the (local) terms.
			 */
			blacklistCallback.deleteAllBlacklistedTerms();
		}

		// When terms were collected, the local blacklist is replaced as a whole, not merged. An
		// empty collection with a non-zero header count leaves the local list as it was.
		if (blacklistCallback != null && CollectionUtils.isNotEmpty(blacklistTerms)) {
			blacklistCallback.deleteAllBlacklistedTerms();
			blacklistCallback.addBlacklistTerms(blacklistTerms);
		}
	}

	/**
	 * Applies one exported row to the glossary. Enum.valueOf throws an exception if the operation
	 * marker is missing or not one of the known constants, and that stops the whole import.
	 */
	private void commitTerm(ISynchronizableGlossarySearcher searcher, IGlossaryUpdater updater,
			IGlossaryBrowser browser, String serverId, Term term, SynchronizationStatistics synchronizationStatistics)
			throws TmException {
		String entryTermOperation = term.getMetadata().get(GlossaryField.SERVER_OPERATION);
		// The operation marker is not stored with the term.
		term.getMetadata().remove(GlossaryField.SERVER_OPERATION);
		switch (TermManagerOperation.valueOf(TermManagerOperation.class, entryTermOperation)) {
		case C:
			// Add the term.
			updater.addTerm(term, UpdateOption.APPEND);
			synchronizationStatistics.incrementAddedTerms();
			break;
		case D:
			// Delete all the entries corresponding to the server ID from
			// the glossary.
			List<Term> glossaryTerms = searcher.searchTerms(serverId);
			// Every local entry carrying this server ID is removed, so duplicates are also
			// cleared.
			for (Term glossaryTerm : glossaryTerms) {
				updater.removeTerm(glossaryTerm);
				synchronizationStatistics.incrementDeletedTerms();
			}
			break;
		// Works on the local entries with this server ID. The entry with the same source text is
		// updated first; otherwise the first remaining entry is overwritten; otherwise the term is
		// added. For example, 3 local entries, one with the same source, give 1 update and 2
		// removals.
		case U:
			// Update the term. If more entries corresponding to the server ID
			// are present in the glossary, delete them.
			glossaryTerms = searcher.searchTerms(serverId);
			Term entryTermForUpdate = null;
			// extractTerm removes the match from glossaryTerms, so the match is neither
			// overwritten a second time nor deleted by the cleanup loop below.
			Term glossaryMatch = extractTerm(glossaryTerms, term.getSource());
			if (glossaryMatch != null) {
				// Reuse the ID of the entry with the same source.
				entryTermForUpdate = term;
				term.setId(glossaryMatch.getId());
			}
			if (entryTermForUpdate != null) {
				if (browser.updateTermById(entryTermForUpdate)) {
					synchronizationStatistics.incrementUpdatedTerms();
				}
				term = null;
			}
			// If the term has not been saved yet, store it over the first
			// remaining entry or add it to the glossary.
			if (term != null) {
				if (glossaryTerms.size() > 0) {
					term.setId(glossaryTerms.remove(0).getId());
					if (browser.updateTermById(term)) {
						synchronizationStatistics.incrementUpdatedTerms();
					}
				} else {
					if (updater.addTerm(term, UpdateOption.APPEND)) {
						synchronizationStatistics.incrementAddedTerms();
					}
				}
			}
			// These removals are duplicates cleared during an update, so the deleted-terms counter
			// is not raised for them.
			for (Term glossaryTerm : glossaryTerms) {
				updater.removeTerm(glossaryTerm);
			}
			break;
		default:
			break;
		}
	}

	private AbstractTermManagerReader detailedExport(final String url, long afterDate, final String projectId,
			Locale sourceLocale, Locale targetLocale, final String userId, boolean exportForbiddenTerms,
			final String projectShortCode, final TermManagerExportFormat exportFormat, int offset)
			throws TmException {
		// One export request filtered by date, project, locale pair, user, format and offset.
		// Forbidden terms are never requested here, because synchronize always passes false.
		Reference detailedExportUri = RestHelper.buildResourceReference(url,
				ResourceLocator.DETAILED_EXPORT.getValue(), RestUtils.buildQueryString(afterDate, projectId,
						sourceLocale, targetLocale, userId, exportForbiddenTerms, exportFormat.getType(), offset));
		Response response = _client.handle(new Request(Method.GET, detailedExportUri));
		try {
			return RestHelper.getResult(response, new RestHelper.ResponseCallback<AbstractTermManagerReader>() {
				@Override
				public AbstractTermManagerReader getResult(Response response) throws Exception {
					Representation entity = response.getEntity();
					InputStream responseStream = null;
					// A missing entity, a missing stream or a size of 0 all mean there is nothing
					// to import, and this returns a null reader.
					if (entity == null || ((responseStream = entity.getStream()) == null) || entity.getSize() == 0) {
						return null;
					}
					CharacterSet characterSet = entity.getCharacterSet();
					// Falls back to UTF-8 when the response declares no character set.
					String encoding = (characterSet != null) ? characterSet.getName() : Encoding.UTF_8.getEncoding();

					if (exportFormat == TermManagerExportFormat.JSON) {
						// The JSON header is read straight off the raw stream before downloadTerms
						// wraps it. A buffered reader would read ahead past the header line into
						// the term lines. The header must also be stored before the import runs,
						// because the blacklist commit reads it.
						TermManagerSynchronizationHeader synchronizationHeader = extractSynchronizationHeader(
								responseStream, encoding);
						setSynchronizationHeader(synchronizationHeader);
						File syncFile = downloadTerms(responseStream, encoding, true);
						if (syncFile == null) {
							return null;
						}

						final FileInputStream input = new FileInputStream(syncFile);
						// The reader owns the stream and the temporary file, so closing the reader
						// is what releases them.
						return new TermManagerJsonReader(input, encoding, syncFile);
					}
					File syncFile = downloadTerms(responseStream, encoding, true);
					if (syncFile == null) {
						return null;
					}

					final FileInputStream input = new FileInputStream(syncFile);
					return new TermManagerCsvReader(input, encoding, syncFile);
				}
			});
		} catch (Exception e) {
			throw new TmException(String.format(Messages.getString("TermManagerSynchronizer.3"), url, projectShortCode), //$NON-NLS-1$
					e);
		}
	}

	/**
	 * Copies the export line by line into a temporary file in the given charset, ending each line
	 * with \n. The footer line is not copied. The return is null when no line came before the
	 * footer.
	 */
	private File downloadTerms(InputStream responseStream, String encoding, boolean checkFooter) {
		File temp = null;
		BufferedReader reader = null;
		FileOutputStream out = null;
		BufferedWriter writer = null;
		try {
			temp = File.createTempFile(TERMS, null);
			Charset charset = Charset.forName(encoding);
			InputStreamReader isr = new InputStreamReader(responseStream, charset);
			reader = new BufferedReader(isr);

			out = new FileOutputStream(temp);
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(out, charset);
			writer = new BufferedWriter(outputStreamWriter);

			boolean footerFound = false;
			boolean emptyFile = true;
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (checkFooter && (line.length() == 1) && (line.equals(SYNCHRONIZATION_FOOTER))) {
					footerFound = true;
					break;
				}
				writer.write(line.concat(NEW_LINE));
				emptyFile = false;
			}

			// A stream that ends without the footer is treated as a cut-off transfer. The partial
			// file is deleted and a RuntimeException is thrown, so an incomplete export is never
			// imported.
			if (checkFooter && footerFound == false) {
				writer.close();
				reader.close();
				FileUtils.forceDelete(temp);
				throw new RuntimeException(Messages.getString("TermManagerSynchronizer.21")); //$NON-NLS-1$
			}

			writer.close();
			reader.close();

			if (emptyFile) {
				FileUtils.forceDelete(temp);
				temp = null;
			}

			return temp;
		} catch (IOException e) {
			IOUtils.closeQuietly(writer);
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(reader);
			FileUtils.deleteQuietly(temp);
			throw new RuntimeException(Messages.getString("TermManagerSynchronizer.22")); //$NON-NLS-1$
		}
	}

	/**
	 * Reads bytes one at a time up to the first \n or the end of the stream, and consumes that
	 * newline. The rest of the stream then starts at the first term line.
	 */
	private TermManagerSynchronizationHeader extractSynchronizationHeader(InputStream responseStream, String encoding)
			throws Exception {
		StringBuilder headerBuilder = new StringBuilder();
		int character = 0;
		while ((character = responseStream.read()) != NEW_LINE_CHARACTER && character != -1) {
			headerBuilder.append((char) character);
		}

		JSONObject jsonObject = JSONObject.fromObject(headerBuilder.toString());
		// JSONObject.getInt throws if the key is missing, which makes the whole export fail for
		// this project.
		int forbiddenTermsCount = jsonObject.getInt(FORBIDDEN_TERMS_COUNT_HEADER_PROPERTY);

		return new TermManagerSynchronizationHeader(forbiddenTermsCount);
	}

	/**
	 * Finds the first term whose source equals the given text, with an exact and case-sensitive
	 * match. It removes that term from the given list, so callers must pass a list they own.
	 */
	private Term extractTerm(List<Term> terms, String source) {
		Term match = null;
		for (Term term : terms) {
			if (term.getSource().equals(source)) {
				match = term;
				break;
			}
		}
		if (match != null) {
			terms.remove(match);
		}
		return match;
	}

	private ISynchronizableGlossaryConnector getConnector() {
		return _connector;
	}

	/**
	 * Returns null when the server does not know the code. In the returned array, index 0 is used
	 * as the project ID and index 1 as the short code.
	 */
	private String[] getProjectByShortCode(final String url, final String projectShortCode, final String userId)
			throws TmException {
		Reference projectByShortCodeUri = RestHelper.buildResourceReference(url,
				ResourceLocator.PROJECT_BY_SHORT_CODE.getValue(),
				RestUtils.buildQueryString(projectShortCode, userId));
		Response response = _client.handle(new Request(Method.GET, projectByShortCodeUri));
		try {
			return RestHelper.getResult(response, new RestHelper.ResponseCallback<String[]>() {
				@Override
				public String[] getResult(Response response) throws Exception {
					return RestUtils.buildProject(response);
				}
			});
		} catch (Exception e) {
			throw new TmException(String.format(Messages.getString("TermManagerSynchronizer.4"), url, projectShortCode), //$NON-NLS-1$
					e);
		}
	}

	private TermManagerSynchronizationHeader getSynchronizationHeader() {
		return _synchronizationHeader;
	}

	private TermManagerSynchronizerInfo getSynchronizerInfo() {
		return _synchronizerInfo;
	}

	/**
	 * Lists the user's projects in the same two-element form that getProjectByShortCode returns.
	 */
	private List<String[]> getUserProjects(final String url, final String userId) throws TmException {
		Reference userProjectsUri = RestHelper.buildResourceReference(url, ResourceLocator.USER_PROJECTS.getValue(),
				RestUtils.buildQueryString(userId));
		Response response = _client.handle(new Request(Method.GET, userProjectsUri));
		try {
			return RestHelper.getResult(response, new RestHelper.ResponseCallback<List<String[]>>() {
				@Override
				public List<String[]> getResult(Response response) throws Exception {
					return RestUtils.buildProjectList(response);
				}
			});
		} catch (Exception e) {
			throw new TmException(String.format(Messages.getString("TermManagerSynchronizer.5"), url, userId), e); //$NON-NLS-1$
		}
	}

	/**
	 * Posts the credentials. The response body text is the user ID that every later request and
	 * the logout must carry.
	 */
	private String login(final String url, final String username, final String password) throws TmException {
		Reference loginUri = RestHelper.buildResourceReference(url, ResourceLocator.LOGIN.getValue(), null);
		Representation entity = RestUtils.buildRepresentation(username, password);
		Request request = new Request(Method.POST, loginUri, entity);
		Response response = _client.handle(request);
		try {
			return RestHelper.getResult(response, new RestHelper.ResponseCallback<String>() {
				@Override
				public String getResult(Response response) throws Exception {
					return response.getEntity().getText();
				}
			});
		} catch (Exception e) {
			throw new TmException(String.format(Messages.getString("TermManagerSynchronizer.6"), url, username), e); //$NON-NLS-1$
		}
	}

	/**
	 * The response is ignored, so a rejected logout raises nothing here.
	 */
	private void logout(String url, final String userId) throws TmException {
		Reference logoutUri = RestHelper.buildResourceReference(url, ResourceLocator.LOGOUT.getValue(),
				RestUtils.buildQueryString(userId));
		_client.handle(new Request(Method.GET, logoutUri));
	}

	/**
	 * The searcher must support lookups by server ID; otherwise the import fails before any row is
	 * read. Each row's ID becomes URL/projectId#rowId, for example "U/42#7" for URL U, project 42
	 * and row 7. This keeps IDs from different projects and servers apart in one glossary.
	 */
	private void performImport(AbstractTermManagerReader reader, String projectId,
			SynchronizationStatistics synchronizationStatistics, int blacklistTermsCount) throws TmException {
		String serverIdBase = getSynchronizerInfo().getUrl() + "/" + projectId + "#"; //$NON-NLS-1$ //$NON-NLS-2$
		IGlossarySearcher tempSearcher = getConnector().getSearcher();
		ISynchronizableGlossarySearcher searcher = null;
		if (tempSearcher instanceof ISynchronizableGlossarySearcher) {
			searcher = (ISynchronizableGlossarySearcher) tempSearcher;
		} else {
			throw new TmException(Messages.getString("TermManagerSynchronizer.7")); //$NON-NLS-1$
		}
		reader.prepareReader(getConnector());
		IGlossaryUpdater updater = getConnector().getUpdater();
		IGlossaryBrowser browser = getConnector().getBrowser();
		Term term;
		List<BlacklistTerm> blacklistTerms = new ArrayList<BlacklistTerm>();
		while (null != (term = reader.readTerm())) {
			Map<GlossaryField, String> metadata = term.getMetadata();
			String serverId = serverIdBase + metadata.get(GlossaryField.ID);
			metadata.put(GlossaryField.ID, serverId);
			Date modificationDate = term.getModificationDate();
			if (modificationDate == null) {
				modificationDate = term.getCreationDate();
			}
			// Rows with neither a source nor a target are not stored as glossary terms. With a
			// JSON reader, they carry a blacklisted term, which is collected for one commit after
			// all rows are read.
			if (StringUtils.isEmpty(term.getSource()) && StringUtils.isEmpty(term.getTarget())) {
				/*
				 * No source and target: not a glossary term. Only collect its blacklist term, if any.
				 */
				if (reader instanceof TermManagerJsonReader) {
					TermManagerJsonReader jsonReader = (TermManagerJsonReader) reader;
					if (jsonReader.getBlacklistTerm() != null) {
						blacklistTerms.add(jsonReader.getBlacklistTerm());
					}
				}
				continue;
			}
			commitTerm(searcher, updater, browser, serverId, term, synchronizationStatistics);
		}

		/*
		 * Commit the collected blacklisted terms.
		 */
		TermManagerBlacklistSynchronizationCallback blacklistCallback = getSynchronizerInfo()
				.getBlacklistSynchronizationCallback();
		commitBlacklistedTerms(blacklistTerms, blacklistCallback, synchronizationStatistics, blacklistTermsCount);
	}

	private void setSynchronizationHeader(TermManagerSynchronizationHeader synchronizationHeader) {
		_synchronizationHeader = synchronizationHeader;
	}
}
