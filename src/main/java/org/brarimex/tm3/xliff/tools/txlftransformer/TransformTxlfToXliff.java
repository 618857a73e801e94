/*
 * Converts TXLF files into XLIFF 1.2 files written next to each input, following a properties
 * configuration that is picked by preset name or given as a file. transformTxlfToXliff loads the
 * configuration into ConversionRules. convertTxlf then checks each file and validates it with
 * TxlfValidatorImpl before parsing. createXliffDocument builds one output trans-unit for each
 * visible trans-unit found under non-page groups, and writeXliffFile serializes the result.
 * Per-file state lives in the errorMessage and outputDirectory fields: convertTxlf clears
 * errorMessage before each file, the helpers overwrite it on failure, and that value goes into the
 * file's XliffConversionData.
 */
package org.brarimex.tm3.xliff.tools.txlftransformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.brarimex.foundation3.xliff.txlf.validation.TxlfValidationData;
import org.brarimex.foundation3.xliff.txlf.validation.TxlfValidatorImpl;
import org.brarimex.foundation3.xliff.txlf.validation.TxlfsValidationResult;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TransformTxlfToXliff {

	private static final Logger LOGGER = Logger.getLogger(TransformTxlfToXliff.class.getName());

	/**
	 * Classpath resource compiled into xliffSchema by the static initializer; if it cannot be
	 * read, the only result is a SEVERE log entry.
	 */
	private static final String XSD_FILE = "txlfTransformer/xliff-core-1.2-strict.xsd";

	// Default Configuration files
	private static final String DEFAULT_CONFIG = "txlfTransformer/txlf2xlf-default.properties";

	private static final String MEMO_Q_DEFAULT = "txlfTransformer/txlf2xlf-memoq.properties";

	private static final String TRADOS_DEFAULT = "txlfTransformer/txlf2xlf-trados.properties";

	// Tags
	private static final String FILE = "file";

	private static final String TRANS_UNIT = "trans-unit";

	private static final String STATE = "state";

	private static final String STATE_QUALIFIER = "state-qualifier";

	private static final String SCORE = "gs4tr:score";

	private static final String GS4TR_LOCKED = "gs4tr:locked";

	private static final String TARGET = "target";

	private static final String GROUP = "group";

	/**
	 * Shared by every instance; set by setXliffSchema and then only handed to the factory that
	 * creates the empty output document.
	 */
	private static Schema xliffSchema;

	/**
	 * Directory of the txlf file being converted; set by extractTxlfContent and read by
	 * writeXliffFile to place the output.
	 */
	private String outputDirectory;

	/**
	 * Failure text for the file being converted; null means no failure, and a later failure
	 * overwrites earlier text.
	 */
	private String errorMessage;

	/**
	 * Filled by setConfiguration at the start of each transformTxlfToXliff call, so every mapping
	 * method reads the configuration chosen in the latest call.
	 */
	private final ConversionRules rules;

	static {
		// Runs once when the class is first loaded, before any constructor.
		setXliffSchema();
	}

	public TransformTxlfToXliff() {
		rules = new ConversionRules();
	}

	/**
	 * Main method of the program which accepts list of txlf files, default
	 * conversion configuration or custom configuration file. If file config is
	 * provided, default config will be ignored.
	 */
	public List<XliffConversionData> transformTxlfToXliff(final List<File> txlfFiles, final String defaultConfig,
			final File configurationFile) {
		try {
			String defaultResource;
			defaultResource = null;

			// A null preset becomes the empty string because switching on a null String throws;
			// the empty string and any unknown name fall to default and leave defaultResource
			// null.
			switch (defaultConfig == null ? "" : defaultConfig) {
			case "trados":
				defaultResource = TRADOS_DEFAULT;
				break;
			case "memoq":
				defaultResource = MEMO_Q_DEFAULT;
				break;
			case "default":
				defaultResource = DEFAULT_CONFIG;
				break;
			default:
				break;
			}
			// This exception is not a ConfigurationException, so it reaches the caller instead of
			// becoming per-file failure entries.
			if (defaultResource == null && configurationFile == null) {
				throw new IllegalArgumentException(
						"Either default configuration or custom configuration file must be specified.");
			}
			// PropertiesConfiguration silently yields an empty configuration for a missing file.
			if (configurationFile != null && !configurationFile.exists()) {
				throw new ConfigurationException("Configuration file not found: " + configurationFile);
			}
			// A given file wins: when both a file and a preset are supplied, the preset is
			// ignored.
			final PropertiesConfiguration configuration = configurationFile != null
					? new PropertiesConfiguration(configurationFile)
					: new PropertiesConfiguration(TransformTxlfToXliff.class.getClassLoader().getResource(defaultResource));
			rules.setConfiguration(configuration);
		} catch (final ConfigurationException e) {
			LOGGER.log(Level.SEVERE, "Error occurred while reading configuration file: ", e);
			// On a configuration failure no file is read; each input gets an entry with a null
			// output and the same message, so the list keeps the input order and size.
			final List<XliffConversionData> failedList = new ArrayList<>();
			for (final File txlfFile : txlfFiles) {
				failedList.add(new XliffConversionData(txlfFile, null,
						"Error occurred while reading configuration file: " + e.getMessage()));
			}
			return failedList;
		}

		// Conversion starts only after rules holds the new configuration.
		return convertTxlf(txlfFiles);
	}

	/**
	 * Method to read XSD schema file for later use.
	 */
	private static void setXliffSchema() {
		// Exceptions are logged rather than thrown, so class loading still succeeds, with
		// xliffSchema left null.
		try (InputStream xsdStream = TransformTxlfToXliff.class.getClassLoader().getResourceAsStream(XSD_FILE)) {

			final SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

			xliffSchema = factory.newSchema(new StreamSource(xsdStream));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred when reading XSD file: ", e);
		}
	}

	/**
	 * Main method which accepts list of txlf files and passes the file upon access and
	 * validation.
	 */
	private List<XliffConversionData> convertTxlf(final List<File> files) {

		List<XliffConversionData> xliffConversionDataList = new ArrayList<>();
		for (final File txlfFile : files) {
			// Cleared first so a message from the previous file does not carry into this file's
			// result.
			errorMessage = null;
			File outputXliff = null;
			if (!txlfFile.exists()) {
				errorMessage = "Txlf file does not exist. Unable to create Xliff file.";
			} else if (txlfFile.length() == 0l) {
				errorMessage = "Txlf file is empty. Unable to create Xliff file.";
			} else {
				// The existence and length checks come first, so the validator and parser only see
				// existing, non-empty files.
				outputXliff = extractTxlfContent(txlfFile);
			}
			// errorMessage can be set while outputXliff is non-null, because writeXliffFile
			// returns its File even when writing failed.
			XliffConversionData conversionData = new XliffConversionData(txlfFile, outputXliff, errorMessage);
			xliffConversionDataList.add(conversionData);

		}
		return xliffConversionDataList;
	}

	/**
	 * Method to validate and convert the Txlf file into an Xliff file under the same
	 * folder as the .txlf file.
	 */

	private File extractTxlfContent(final File file) {
		File outputXliff = null;
		// The output name appends ".xlf" to the full input name, so "a.txlf" becomes "a.txlf.xlf"
		// in the same directory.
		final String xlfFileName = file.getName() + ".xlf";
		final String path = file.getAbsolutePath();
		final Path parent = Paths.get(path).getParent();
		outputDirectory = (parent != null ? parent.toString() : null);
		// Validation runs before parsing; on failure validateTxlf has already set errorMessage,
		// which is prefixed here, and no output is created.
		if (!validateTxlf(file, file.getName())) {
			errorMessage = "Txlf file failed validation: " + errorMessage;
			return null;
		}
		final DocumentBuilderFactory txlfFactory = DocumentBuilderFactory.newInstance();
		// Namespaces are not considered
		final DocumentBuilderFactory xliffFactory = DocumentBuilderFactory.newInstance();
		xliffFactory.setSchema(xliffSchema);
		try {
			// Keep external entities and DTDs out of the parsed txlf
			txlfFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			txlfFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			txlfFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			final DocumentBuilder builder = txlfFactory.newDocumentBuilder();
			final Document txlfDoc = builder.parse(file);
			final DocumentBuilder XliffBuilder = xliffFactory.newDocumentBuilder();
			final Document xliffDoc = XliffBuilder.newDocument();
			outputXliff = createXliffDocument(txlfDoc, xliffDoc, xlfFileName);
		} catch (final Exception e) {
			// Any parser or builder exception ends up here and leaves outputXliff null.
			errorMessage = "Failed to create XLIFF file: " + e.getMessage();
		}
		return outputXliff;
	}

	/**
	 * Validates the txlf file and records the first validation error.
	 */
	private boolean validateTxlf(final File inputFile, final String fileName) {

		final TxlfValidationData txlfValidationData = new TxlfValidationData(inputFile, fileName, "");
		TxlfValidatorImpl txlfValidator = new TxlfValidatorImpl();
		TxlfsValidationResult txlfsValidationResult = txlfValidator.validate(List.of(txlfValidationData));
		List<TxlfValidationData> invalidTxlfs = txlfsValidationResult.getInvalidTxlfs();
		if (!invalidTxlfs.isEmpty()) {
			errorMessage = "Error occurred when validating: " + invalidTxlfs.get(0).getValidationError();
			return false;
		}
		return true;
	}

	/**
	 * Method to construct an Xliff document and write it to the output directory File.
	 *
	 * @return the File
	 */
	private File createXliffDocument(final Document txlfDoc, final Document xliffDoc, final String xlfFileName) {

		File xliffFile = null;

		// The xmlns value is set as an ordinary attribute, so the serialized root carries the
		// XLIFF 1.2 namespace declaration while the DOM elements themselves have no namespace.
		final Element xliffRoot = xliffDoc.createElement("xliff");
		xliffRoot.setAttribute("version", "1.2");
		xliffRoot.setAttribute("xmlns", "urn:oasis:names:tc:xliff:document:1.2");
		xliffDoc.appendChild(xliffRoot);

		try {
			// Only item(0) of this list is used, both for file attributes and for file-level notes
			// and context.
			final NodeList fileElements = txlfDoc.getElementsByTagName(FILE);

			final Element xliffFileElement = xliffDoc.createElement(FILE);
			// When the txlf has no file element, the xliff file element is never attached to the
			// root, so header and body stay detached and the written document holds only the empty
			// xliff root.
			addFileAttributes(fileElements, xliffDoc, xliffRoot, xliffFileElement);

			final Element xliffBodyElem = xliffDoc.createElement("body");
			// getElementsByTagName searches all descendants, both here and for trans-units. A
			// trans-unit inside nested non-page groups is emitted only by its nearest enclosing
			// non-page group.
			final NodeList groupElements = txlfDoc.getElementsByTagName(GROUP);
			// Groups are visited in document order, and each group's trans-units in document
			// order, so output order follows the txlf, with each unit emitted by exactly one
			// group.
			for (int i = 0; i < groupElements.getLength(); i++) {
				final Element txlfGroupElem = (Element) groupElements.item(i);
				// Skip page group elements
				if (!txlfGroupElem.getAttribute("restype").equals("x-page")) {
					final NodeList transUnits = txlfGroupElem.getElementsByTagName(TRANS_UNIT);
					for (int j = 0; j < transUnits.getLength(); j++) {
						final Element transUnit = (Element) transUnits.item(j);
						// Example: with group A containing group C containing a unit, A's search
						// finds the unit, but C is its nearest non-page group, so it waits until C
						// is visited; with A containing an x-page group containing the unit, A is
						// nearest and emits it.
						if (!"true".equals(transUnit.getAttribute("gs4tr:hidden"))
								&& isNearestNonPageGroup(transUnit, txlfGroupElem)) {
							// A trans-unit without a source element leaves txlfSource null, and
							// the NullPointerException on its next use ends the whole document's
							// conversion through the catch below.
							final Element txlfSource = (Element) transUnit.getElementsByTagName("source").item(0);
							final Element txlfTarget = (Element) transUnit.getElementsByTagName(TARGET).item(0);

							// Copy "source" and "target" elements from TXLF into
							// xliffDoc
							// and add them as children to
							// transUnit element of Xliff
							Element tuElem = xliffDoc.createElement(TRANS_UNIT);
							tuElem.setAttribute("id", transUnit.getAttribute("id"));
							final Element sourceElem = xliffDoc.createElement("source");
							processNodeText(txlfSource.getChildNodes(), sourceElem, xliffDoc);
							// The target element is added even when the txlf unit has none, which
							// gives an empty target with no attributes.
							Element targetElem = xliffDoc.createElement(TARGET);
							if (txlfTarget != null) {
								processNodeText(txlfTarget.getChildNodes(), targetElem, xliffDoc);

								// Add target attributes to target element in
								// Xliff
								addTargetAttributes(targetElem, txlfTarget, transUnit, tuElem);
							}

							tuElem.appendChild(sourceElem);
							tuElem.appendChild(targetElem);

							// Notes and the context group are appended after source and target, so
							// each output unit holds source, target, notes, then context-group.
							addTuNotes(xliffDoc, tuElem, txlfTarget, transUnit, txlfGroupElem, fileElements);

							addTuContextGroup(xliffDoc, tuElem, txlfTarget, transUnit, txlfGroupElem, fileElements);

							// Add all constructed trans-unit elements to body
							// element of Xliff
							xliffBodyElem.appendChild(tuElem);

						}
					}
				}
			}
			xliffFileElement.appendChild(xliffBodyElem);
			// Writing happens only once the whole tree is built; a NullPointerException anywhere
			// above skips it.
			xliffFile = writeXliffFile(xliffDoc, xlfFileName);
		} catch (final NullPointerException e) {
			// These include exceptions from txlf content that lacks expected elements, such as a
			// missing source or, when file-level notes or context are configured, a missing file
			// element.
			errorMessage = "Failed to read elements from file. Skipping extraction: " + e.getMessage();
		}
		return xliffFile;
	}

	/**
	 * Method to write the current xliffDoc file to an output directory.
	 *
	 * @return the newly created xliff file
	 */
	private File writeXliffFile(final Document xliffDoc, final String xlfFileName) {

		// Produce the XLIFF document output to file
		xliffDoc.normalizeDocument();

		// The path joins outputDirectory, the platform separator and the name; FileOutputStream
		// replaces any file already there.
		final File xliffFile = new File(
				String.format("%s%s%s", outputDirectory, java.io.File.separator, xlfFileName));

		try (FileOutputStream xliffFileOutputStream = new FileOutputStream(xliffFile)) {

			final Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Sets the indent width to two spaces; OutputKeys.INDENT alone does not fix the width.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			final StreamResult result = new StreamResult(xliffFileOutputStream);
			transformer.transform(new DOMSource(xliffDoc), result);
		} catch (final Exception e) {
			errorMessage = "Error occurred when writing Xliff document: " + e.getMessage();
		}
		// Returned even after a write failure, so callers must check errorMessage as well as the
		// File.
		return xliffFile;
	}

	/**
	 * Helper method to process the text within "source" or "target" elements, handling
	 * both text nodes and element nodes.
	 */
	private static void processNodeText(final NodeList segmentNodes, final Element outputElem,
			final Document xliffDoc) {

		for (int k = 0; k < segmentNodes.getLength(); k++) {
			final Node node = segmentNodes.item(k);
			// Only text and element children are copied; comments, processing instructions and
			// CDATA section nodes are dropped.
			if (node.getNodeType() == Node.TEXT_NODE) {
				outputElem.appendChild(xliffDoc.createTextNode(node.getTextContent()));
			} else if (node.getNodeType() == Node.ELEMENT_NODE) {
				// The deep import copies the whole inline subtree, but only the imported top
				// element loses its "gs4tr:" attributes; nested descendants keep theirs.
				final Node copiedNode = xliffDoc.importNode(node, true);
				final NamedNodeMap attributes = copiedNode.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++) {
					String attr = ((Attr) attributes.item(i)).getName();
					if (attr.startsWith("gs4tr:")) {
						attributes.removeNamedItem(attr);
						// The map shrinks, so look at this index again
						i--;
					}
				}
				outputElem.appendChild(copiedNode);
			}
		}
	}

	/**
	 * Adds attributes to "file" element in the new xliff document. If the txlf document
	 * has no file element, only the header is added.
	 */
	private void addFileAttributes(final NodeList fileElements, final Document xliffDoc, final Element xliffRoot,
			final Element xliffFileElement) {

		// Only the first file element supplies these attributes, though trans-units from every
		// file element still reach the single output body.
		if (fileElements.getLength() > 0) {
			final Element txlfFileElement = (Element) fileElements.item(0);

			xliffFileElement.setAttribute("original", txlfFileElement.getAttribute("original"));
			setLanguage(xliffFileElement, txlfFileElement, "source-language");
			setLanguage(xliffFileElement, txlfFileElement, "target-language");
			xliffFileElement.setAttribute("datatype", txlfFileElement.getAttribute("datatype"));

			// Get current timestamp formatted to match XLIFF format yyyy-MM-dd
			// 'T' HH:mm:ss
			xliffFileElement.setAttribute("date",
					Instant.now().atOffset(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")));
			// product-name comes from the configuration, not from the txlf.
			xliffFileElement.setAttribute("product-name", rules.getXliffIdentifier());
			xliffRoot.appendChild(xliffFileElement);
		}
		// Runs whether or not a txlf file element exists, so the header is always the first child
		// of xliffFileElement, ahead of the body appended later.
		addHeader(xliffDoc, xliffFileElement);
	}

	/**
	 * Tells whether the given group is the nearest enclosing non-page group of the trans-unit.
	 */
	private static boolean isNearestNonPageGroup(final Element transUnit, final Element group) {
		// Starts at the direct parent and climbs to the first group element whose restype is not
		// "x-page", passing over page groups and any other elements.
		Node parent = transUnit.getParentNode();
		while (parent != null && !(parent instanceof Element && GROUP.equals(parent.getNodeName())
				&& !"x-page".equals(((Element) parent).getAttribute("restype")))) {
			parent = parent.getParentNode();
		}
		// Identity comparison; a unit with no non-page group ancestor ends with parent null,
		// matches no group and is never emitted.
		return parent == group;
	}

	/**
	 * Adds the header tag in the xliff document.
	 */
	private static void addHeader(final Document xliffDoc, final Element xliffFileElement) {
		// Create header element
		final Element xliffHeaderElement = xliffDoc.createElement("header");
		xliffFileElement.appendChild(xliffHeaderElement);
	}

	/**
	 * Adds target attributes based on transformation rules
	 */

	private void addTargetAttributes(final Element targetElem, final Element txlfTarget, final Element txlfTuElem,
			final Element tuElem) {
		// map state and state qualifier attributes
		final String stateValue = txlfTarget.getAttribute(STATE);
		final String stateQualifier = txlfTarget.getAttribute(STATE_QUALIFIER);
		// setStateValue receives the original txlf qualifier, not the remapped one written below.
		setStateValue(stateValue, stateQualifier, targetElem);
		// A missing qualifier reads as "", so no state-qualifier attribute is written; values not
		// in the map are copied unchanged.
		if (!stateQualifier.isEmpty()) {
			Map<String, String> stateQualifierMap = rules.getStateQualifierMap();
			targetElem.setAttribute(STATE_QUALIFIER,
					stateQualifierMap.getOrDefault(stateQualifier, stateQualifier));
		}
		// map translation do not translate and locked values
		if (rules.getDoNotTranslate()) {
			final Map<String, List<String>> doNotTranslateMap = rules.getDoNotTranslateMap();
			// Locking only counts when both doNotTranslate and translationLocked are enabled and
			// gs4tr:locked is exactly "true".
			if (rules.getTranslationLocked() && txlfTuElem.getAttribute(GS4TR_LOCKED).equals("true")) {
				tuElem.setAttribute("translate", "no");
			}
			// Uses the original txlf qualifier and state. Example: if the map holds key
			// "exact-match" with list ["final"], a target with that qualifier and state="final"
			// gives its trans-unit translate="no".
			if (doNotTranslateMap.containsKey(stateQualifier)) {
				List<String> stateValueList = doNotTranslateMap.get(stateQualifier);
				if (stateValueList.contains(stateValue)) {
					tuElem.setAttribute("translate", "no");
				}
			}
		}
		// map score to trans unit element
		if (rules.getScoreInTransUnit()) {
			final String score = txlfTarget.getAttribute(SCORE);
			final String name = rules.getScoreAttribute();
			// The qualifier "x-in-context-match" writes the configured context score regardless of
			// gs4tr:score; otherwise gs4tr:score is copied, and an absent one gives an empty
			// attribute value.
			tuElem.setAttribute(name,
					stateQualifier.equals("x-in-context-match") ? rules.getContextScore() : score);
		}
	}

	/**
	 * Maps state value based on configuration rules
	 */
	private void setStateValue(final String stateValue, final String stateQualifier, final Element targetElem) {
		// No state attribute is written when the txlf target has none.
		if (!stateValue.isEmpty()) {
			// The mt-suggestion remap takes precedence over stateValueMap; states not in the map
			// are copied as they are.
			if (rules.getStateValueRemapMt() && "mt-suggestion".equals(stateQualifier)) {
				targetElem.setAttribute(STATE, "mt-needs-translation");
			} else {
				Map<String, String> stateValueMap = rules.getStateValueMap();
				targetElem.setAttribute(STATE, stateValueMap.getOrDefault(stateValue, stateValue));
			}
		}
	}

	/**
	 * Adds translation unit notes for all the required tags under note configurations
	 * provided in the configuration file.
	 */
	private void addTuNotes(final Document xliffDoc, final Element tuElem, final Element txlfTarget,
			final Element transUnitElem, final Element txlfGroupElem, final NodeList fileElements) {
		// Each key names the txlf level that supplies attributes, and its list names the
		// attributes to copy; keys the switch does not handle are ignored.
		final Map<String, List<String>> noteAttributes = rules.getNoteAttributesMap();

		for (Map.Entry<String, List<String>> entry : noteAttributes.entrySet()) {
			final String key = entry.getKey();
			switch (key) {
				case FILE:
					// item(0) is null when the txlf has no file element; addNoteToXliff then
					// throws a NullPointerException, which createXliffDocument catches.
					final Element txlfFileElement = (Element) fileElements.item(0);
					addNoteToXliff(tuElem, txlfFileElement, xliffDoc, noteAttributes, key);
					break;
				case GROUP:
					addNoteToXliff(tuElem, txlfGroupElem, xliffDoc, noteAttributes, key);
					break;
				case TRANS_UNIT:
					addNoteToXliff(tuElem, transUnitElem, xliffDoc, noteAttributes, key);
					break;
				case TARGET:
					if (txlfTarget != null) {
						addNoteToXliff(tuElem, txlfTarget, xliffDoc, noteAttributes, key);
					}
					break;
				case "group-user-attributes":
					// The value is searched as text for name="value" pairs rather than parsed.
					final String userAttributes = txlfGroupElem.getAttribute("gs4tr:user-attributes");
					if (!userAttributes.isEmpty()) {
						for (final String attribute : noteAttributes.get(key)) {
							// Each configured name becomes a pattern for name="..." that matches
							// lazily up to the next quote; the first match becomes the note text
							// whole, e.g. color="red".
							final Pattern groupUserAttributePattern = Pattern
									.compile(attribute + "=\".*?\"");
							final Matcher groupUserAttributeMatcher = groupUserAttributePattern
									.matcher(userAttributes);
							if (groupUserAttributeMatcher.find()) {
								final Element note = xliffDoc.createElement("note");
								note.setTextContent(groupUserAttributeMatcher.group());
								tuElem.appendChild(note);
							}
						}
					}
					break;
			}
		}
	}

	/**
	 * Adds translation context group for all the required tags under context configurations
	 * provided in the configuration file.
	 */
	private void addTuContextGroup(final Document xliffDoc, final Element tuElem, final Element txlfTarget,
			final Element transUnitElem, final Element txlfGroupElem, final NodeList fileElements) {

		final Map<String, List<String>> contextAttributes = rules.getContextAttributesMap();

		// No context-group is written when nothing is configured; when something is configured but
		// no attribute matches, an empty context-group is still appended.
		if (contextAttributes.isEmpty()) {
			return;
		}

		final Element contextGroup = xliffDoc.createElement("context-group");

		for (Map.Entry<String, List<String>> entry : contextAttributes.entrySet()) {
			final String key = entry.getKey();
			switch (key) {
				case FILE:
					final Element txlfFileElement = (Element) fileElements.item(0);
					addContextToXliff(contextGroup, txlfFileElement, xliffDoc, entry, key);
					break;
				case GROUP:
					addContextToXliff(contextGroup, txlfGroupElem, xliffDoc, entry, key);
					break;
				case TRANS_UNIT:
					addContextToXliff(contextGroup, transUnitElem, xliffDoc, entry, key);
					break;
				case TARGET:
					if (txlfTarget != null) {
						addContextToXliff(contextGroup, txlfTarget, xliffDoc, entry, key);
					}
					break;
				case "group-user-attributes":
					// Same matching as in addTuNotes, but each match becomes a context element
					// typed "x-group-user-attribute".
					final String userAttributes = txlfGroupElem.getAttribute("gs4tr:user-attributes");
					if (!userAttributes.isEmpty()) {
						for (final String attribute : entry.getValue()) {
							final Pattern groupUserAttributePattern = Pattern
									.compile(attribute + "=\".*?\"");
							final Matcher groupUserAttributeMatcher = groupUserAttributePattern
									.matcher(userAttributes);
							if (groupUserAttributeMatcher.find()) {
								final Element context = xliffDoc.createElement("context");
								context.setAttribute("context-type", "x-group-user-attribute");
								context.setTextContent(groupUserAttributeMatcher.group());
								contextGroup.appendChild(context);
							}
						}
					}
					break;
			}
		}
		tuElem.appendChild(contextGroup);
	}

	private static void addNoteToXliff(final Element tuElem, final Element txlfElement, final Document xliffDoc,
			final Map<String, List<String>> noteAttributes, final String key) {
		// Only attributes present on the element produce a note, with text "name=value"; an
		// attribute with an empty value still counts as present.
		for (final String attribute : noteAttributes.get(key)) {
			if (txlfElement.hasAttribute(attribute)) {
				final Element note = xliffDoc.createElement("note");
				note.setTextContent(attribute + "=" + txlfElement.getAttribute(attribute));
				tuElem.appendChild(note);
			}
		}
	}

	private static void addContextToXliff(final Element contextGroup, final Element txlfElement, final Document xliffDoc,
			final Map.Entry<String, List<String>> entry, final String key) {
		for (String attribute : entry.getValue()) {
			if (txlfElement.hasAttribute(attribute)) {
				final Element note = xliffDoc.createElement("context");
				// context-type is "x-" plus the level key, e.g. "x-trans-unit" or "x-target".
				note.setAttribute("context-type", "x-" + key);
				note.setTextContent(attribute + "=" + txlfElement.getAttribute(attribute));
				contextGroup.appendChild(note);
			}
		}
	}

	/**
	 * Sets the source-language and target-language attributes in the xliff file.
	 */
	private void setLanguage(final Element xliffFileElement, final Element txlfFileElement, final String lang) {
		final String language = txlfFileElement.getAttribute(lang);
		final Map<String, String> localeMap = rules.getLocaleRecodeMap();
		// A locale found in the recode map is replaced; otherwise the txlf value is copied, which
		// is "" when the attribute is missing.
		xliffFileElement.setAttribute(lang, localeMap.containsKey(language) ? localeMap.get(language) : txlfFileElement.getAttribute(lang));
	}
}
