/*
 * Builds empty DOM documents through a pool of reused DocumentBuilder instances and offers static
 * helpers that create and attach elements. The single instance is made at class load, and its
 * constructor sets up a stack pool, fills it and prints the milliseconds spent. createDocument
 * borrows a builder, takes a new Document from it and hands the builder straight back, so no
 * caller ever keeps one.
 */
package org.brarimex.foundation3.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.StackObjectPool;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A generic <code>Document</code> builder class.
 */
public class XmlDocumentBuilder
{

    /**
     * Add an element at this level
     */
    public static Element addElement(Document xmlDocument, Element parent, String name) {
        // The element is created by xmlDocument, so parent must belong to that same document,
        // since DOM rejects appending a node owned by another document.
        Element element = xmlDocument.createElement(name);
        parent.appendChild(element);
        return element;
    }

    /**
     * Add a root element to a document
     */
    public static Element addRootElement(Document xmlDocument, String name) {
        Element element = xmlDocument.createElement(name);
        // A DOM Document accepts only one element child, so calling this on a document that
        // already has a root element throws a DOMException.
        xmlDocument.appendChild(element);
        return element;
    }

    private static final XmlDocumentBuilder _instance = new XmlDocumentBuilder();

    private static final int MAX_IDLE = 128;

    public static XmlDocumentBuilder getInstance() {
        return _instance;
    }

    private ObjectPool _pool;

    private XmlDocumentBuilder()
    {
        long time = System.currentTimeMillis();
        // Both maxIdle and the initial idle capacity are MAX_IDLE, and the factory's
        // validateObject accepts any DocumentBuilder.
        _pool = new StackObjectPool(new BasePoolableObjectFactory()
        {
            // should this synchronized?
            @Override
            public Object makeObject() throws Exception {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder();
            }

            @Override
            public boolean validateObject(Object obj) {
                return obj instanceof DocumentBuilder;
            }

        }, MAX_IDLE, MAX_IDLE);
        // Runs once the pool exists, so the first createDocument call finds idle builders already
        // made.
        prePopulate();
        // prints the time spent initializing the pool
        System.out.println(System.currentTimeMillis() - time);
    }

    public Document createDocument()
    {
        DocumentBuilder builder;
        try
        {
            builder = (DocumentBuilder) _pool.borrowObject();
        }
        catch (Exception e)
        {
            throw new RuntimeException(Messages.getString("XmlDocumentBuilder.0")); //$NON-NLS-1$
        }
        Document doc = builder.newDocument();
        try
        {
            // If the return fails, the builder is invalidated instead, and the document is still
            // returned.
            _pool.returnObject(builder);
        }
        catch (Exception e)
        {
            try
            {
                _pool.invalidateObject(builder);
            }
            catch (Exception e1)
            {
                throw new RuntimeException(Messages.getString("XmlDocumentBuilder.1"), e1); //$NON-NLS-1$
            }
        }
        return doc;
    }

    /**
     * Pre-populate the object pool in order to avoid delay on first use.
     */
    private void prePopulate()
    {
        // All 128 builders are borrowed before any is returned, so the empty pool makes a fresh
        // one each time (128 makeObject calls), and returning them leaves 128 idle.
        Object[] items = new Object[MAX_IDLE];
        for (int i = 0; i < MAX_IDLE; i++)
            try
            {
                items[i] = _pool.borrowObject();
            }
            catch (Exception e)
            {
                throw new RuntimeException(Messages.getString("XmlDocumentBuilder.2"), e); //$NON-NLS-1$
            }

        for (int i = 0; i < MAX_IDLE; i++)
            try
            {
                _pool.returnObject(items[i]);
            }
            catch (Exception e)
            {
                throw new RuntimeException(Messages.getString("XmlDocumentBuilder.2"), e); //$NON-NLS-1$
            }
    }

}
