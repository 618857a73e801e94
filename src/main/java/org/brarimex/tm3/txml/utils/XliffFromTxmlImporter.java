/*
 * Rebuilds a TXLF file from a TXML file made by the exporter, streaming it through a dom4j
 * SAXReader with path handlers. The root handler checks the element name and datatype as soon as
 * the start tag is read. Skeleton text is then written unchanged and each segment is replaced by
 * its target content, in document order, so the output is skeleton and translations interleaved.
 * Handled elements are detached after writing so the parsed tree does not grow with the file.
 */
package org.brarimex.tm3.txml.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.xml.XmlUtils;
import org.xml.sax.SAXException;

/**
 * Imports a TXLF/TXML into XLIFF format. Strips XLIFF from TXML and replaces segments with contents
 * of &lt;target> element.
 */
public class XliffFromTxmlImporter {
    /**
     * Optional; when null, progress messages are skipped.
     */
    private ProcessStatusListener listener;

    /**
     * Converts the given file.TXML back into file.TXLF
     *
     * @param   fileName   filename of the TXML file to convert
     *
     * @return  the converted file
     */
    public String importTxml(String fileName) {
        // Strips the last extension, so doc.txlf.txml is written to doc.txlf; a name without an
        // extension comes back unchanged and is rejected below, since writing would overwrite the
        // input.
        String result = FilenameUtils.removeExtension(fileName);
        Writer writer = null;

        try {
            if (fileName.equals(result))
                throw new IOException("File name has no extension: " + fileName);
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(result), "UTF8"));
            importTxml(fileName, writer);
        } catch (Throwable ex) {
            // Checked and unchecked failures alike are wrapped, and the finally block closes the
            // writer either way.
            throw new RuntimeException(ex);
        } finally {
            IOUtils.closeQuietly(writer);
        }
        speak("done");
        return result;
    }

    public void importTxml(String fileName, final Writer writer)
            throws SAXException, DocumentException, IOException {
        SAXReader reader = new SAXReader();
        // The reader is created from this class name, so Xerces must be on the classpath.
        reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
        // do not resolve external entities
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        reader.addHandler("/txml", new ElementHandler() {
            @Override
            public void onStart(ElementPath path) {
                Element root = path.getCurrent();
                if (!"txml".equals(root.getName())) {
                    throw new RuntimeException("Not a TXML file: " + fileName);
                }
                // Only files whose datatype equals Constants.DATATYPE, the value the exporter
                // writes, are accepted.
                if (!Constants.DATATYPE.equals(root.attributeValue("datatype"))) {
                    throw new RuntimeException("TXML file not generated from TXLF: " + fileName);
                }
            }

            @Override
            public void onEnd(ElementPath path) {
            }
        });

        reader.addHandler("/txml/skeleton", new ElementHandler() {
            @Override
            public void onStart(ElementPath path) {
            }

            /**
             * The optional skeleton: write it out as is.
             */
            @Override
            public void onEnd(ElementPath path) {
                Element element = path.getCurrent();

                try {
                    writer.write(element.getText());
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }

                // Detaching the finished element lets the reader drop it, keeping memory flat on
                // large files.
                element.detach();
            }
        });

        reader.addHandler("/txml/translatable/segment", new ElementHandler() {
            @Override
            public void onStart(ElementPath path) {
            }

            /**
             * A segment: write the <target> content as is (replace segment).
             */
            @SuppressWarnings ( "unchecked" )
            @Override
            public void onEnd(ElementPath path) {
                Element element = path.getCurrent();
                Element target = element.element("target");

                // A segment without a target writes nothing, so its text drops out of the output.
                if (target != null) {
                    try {
                        List<Node> content = target.content();

                        for (int i = 0, max = content.size(); i < max; i++) {
                            Node node = content.get(i);

                            // Text nodes were entity-decoded by the parser and are re-encoded
                            // here; ut and other element nodes hold tag markup as text, as
                            // convertInternalTag stores it, and are written raw. Other node types
                            // are skipped.
                            if (node.getNodeType() == Node.TEXT_NODE) {
                                writer.write(XmlUtils.encodeXmlEntities(node.getText()));
                            } else if (node.getNodeType() == Node.ELEMENT_NODE) {
                                writer.write(node.getText());
                            }
                        }
                    } catch (IOException ex) {
                        throw new RuntimeException(ex);
                    }
                }
                element.detach();
            }
        });

        // Reading runs the handlers; since they match only /txml paths, a file with a different
        // root writes nothing and is caught by this name check.
        if (!"txml".equals(reader.read(new File(fileName)).getRootElement().getName())) {
            throw new RuntimeException("Not a TXML file: " + fileName);
        }
    }

    public void setListener(ProcessStatusListener p_listener) {
        listener = p_listener;
    }

    private void speak(String p_message) {
        if (listener != null) {
            try {
                // An IOException from the listener means the process has been cancelled.
                listener.listen(0, 0, p_message);
            } catch (IOException ex) {
                // The abort exception is unchecked, as speak declares no exceptions.
                throw new UserAbortException();
            }
        }
    }
}
