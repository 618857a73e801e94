/*
 * Rebuilds the document a TXML file was made from by streaming it through a SAX-based dom4j
 * reader. In document order, it writes the text of each skeleton section and the target of each
 * segment to one writer. The root handler rejects a file whose root is not "txml" or whose
 * datatype is not "txlf" when the root starts, before any content is written. Each content handler
 * writes when its element ends and then detaches it, so handled sections do not pile up in memory.
 * The file-name overload picks the output path, owns and closes the writer, and reports completion
 * to an optional listener.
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

// rebuilds a file from a TXML file generated from TXLF, writing the skeleton and the target text

public class XliffFromTxmlImporter {

    /**
     * Optional; when null, progress messages are dropped.
     */
    private ProcessStatusListener listener;

    /**
     * Output goes next to the input with the last extension stripped, so "doc.txlf.txml" becomes
     * "doc.txlf". A name with no extension would make the output the input file itself, so it is
     * refused. Any failure, checked or not, surfaces as a RuntimeException, the writer is closed
     * either way, and "done" is reported only after success.
     */
    public String importTxml(String fileName) {
        String outputName = FilenameUtils.removeExtension(fileName);
        Writer writer = null;
        try {
            if (fileName.equals(outputName))
                throw new IOException("File name has no extension: " + fileName);
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputName), "UTF8"));
            importTxml(fileName, writer);

        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        } finally {
            IOUtils.closeQuietly(writer);
        }

        speak("done");

        return outputName;
    }

    public void importTxml(final String fileName, final Writer writer) throws SAXException, DocumentException,
            IOException {
        SAXReader reader = new SAXReader();
        // Names the Xerces parser class, so that parser must be on the classpath.
        reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
        // do not resolve external entities or DTDs
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        /*
         * RootHandler
         */
        reader.addHandler("/txml", new ElementHandler() {
            @Override
            public void onStart(ElementPath path) {
                // process a TXML root element

                org.dom4j.Element row = path.getCurrent();
                if (!"txml".equals(row.getName()))
                    throw new RuntimeException("Not a TXML file: " + fileName);

                String datatype = row.attributeValue("datatype");
                if (!"txlf".equals(datatype))
                    throw new RuntimeException("TXML file not generated from TXLF: " + fileName);
            }

            @Override
            public void onEnd(ElementPath path) {
            }
        }); // end of RootHandler

        /*
         * A skeleton section
         */
        reader.addHandler("/txml/skeleton", new ElementHandler() {
            @Override
            public void onStart(ElementPath path) {
            }

            @Override
            public void onEnd(ElementPath path) {
                org.dom4j.Element row = path.getCurrent();
                try {
                    // Skeleton text is written as is, without entity encoding.
                    writer.write(row.getText());
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
                row.detach();
            }
        });

        /*
         * A target string
         */
        reader.addHandler("/txml/translatable/segment", new ElementHandler() {
            @Override
            public void onStart(ElementPath path) {
            }

            @Override
            public void onEnd(ElementPath path) {
                org.dom4j.Element row = path.getCurrent();
                // Segments without a target add nothing to the output.
                org.dom4j.Element target = row.element("target");
                if (target != null) {
                    try {
                        List<Node> content = target.content();
                        int max = content.size();
                        for (int i = 0; i < max; i++) {
                            Node node = content.get(i);

                            // Plain text is re-encoded because the parser has already decoded its
                            // entities, while element children contribute their own direct text
                            // unencoded; other node types such as comments are skipped.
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
                row.detach();
            }
        });

        // read drives the handlers above; the root name is checked once more on the finished
        // document.
        if (!"txml".equals(reader.read(new File(fileName)).getRootElement().getName()))
            throw new RuntimeException("Not a TXML file: " + fileName);
    }

    public void setListener(ProcessStatusListener listener) {
        this.listener = listener;
    }

    /**
     * An IOException from the listener becomes a UserAbortException, which stops the import.
     */
    private void speak(String text) {
        if (listener != null) {
            try {
                listener.listen(0, 0, text);
            } catch (IOException ex) {
                throw new UserAbortException();
            }
        }
    }
}
