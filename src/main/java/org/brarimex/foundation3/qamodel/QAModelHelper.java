/*
 * Converts a QAModel to compact XML and back with XStream, building a fresh configured XStream on
 * each call. Export returns null for a null model and wraps any failure in a RuntimeException.
 * Parsing returns null for blank text and otherwise fills a new QAModel from the XML. The XStream
 * setup denies every type except null, primitives, QAModel, String and List implementations.
 */
package org.brarimex.foundation3.qamodel;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class QAModelHelper
{
	public static String export(QAModel model)
	{
		if (model == null)
		{
			return null;
		}
		StringWriter writer = new StringWriter();
		XStream xs = getXStreamInstance();
		try
		{
			xs.toXML(model, writer);
			return writer.toString();
		}
		catch (Throwable ex)
		{
			throw new RuntimeException(ex);
		}
		finally
		{
			// The XML string has already been taken, so closing the StringWriter here affects
			// nothing returned.
			IOUtils.closeQuietly(writer);
		}
	}

	public static QAModel getObjectFromXML(String string)
	{
		if (StringUtils.isBlank(string))
		{
			return null;
		}

		XStream xs = getXStreamInstance();
		QAModel model = new QAModel();
		// This fromXML overload fills the given root object instead of creating one.
		xs.fromXML(string, model);
		return model;
	}

	private static XStream getXStreamInstance()
	{
		XStream xs = new XStream(new MyStaxDriver());
		// The root element is named QAModel rather than by the full class name, and parsing
		// expects that name.
		xs.alias("QAModel", QAModel.class); //$NON-NLS-1$
		xs.setClassLoader(QAModel.class.getClassLoader());
		// Starts from no allowed types, so only the permissions added after this line open
		// anything up.
		xs.addPermission(NoTypePermission.NONE);
		xs.addPermission(NullPermission.NULL);
		xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xs.allowTypes(new Class[] { QAModel.class, String.class });
		xs.allowTypeHierarchy(List.class);
		return xs;
	}

	public static class MyStaxDriver extends StaxDriver
	{
		@Override
		public HierarchicalStreamWriter createWriter(Writer out)
		{
			// CompactWriter writes the XML with no indentation or line breaks.
			return new CompactWriter(out);
		}

		@Override
		public HierarchicalStreamWriter createWriter(OutputStream out)
		{
			// The OutputStreamWriter uses the platform default charset.
			return new CompactWriter(new OutputStreamWriter(out));
		}
	}
}
