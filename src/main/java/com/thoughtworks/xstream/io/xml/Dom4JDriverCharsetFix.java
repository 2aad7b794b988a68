/*
 * Extends the dom4j XStream driver so that writers opened on a byte stream encode text with the
 * charset named by the driver's output format. Each constructor only forwards its arguments to the
 * parent.
 */
package com.thoughtworks.xstream.io.xml;

import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.naming.NameCoder;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import org.dom4j.DocumentFactory;
import org.dom4j.io.OutputFormat;

public class Dom4JDriverCharsetFix extends Dom4JDriver {

	public Dom4JDriverCharsetFix() {
		super();
	}

	public Dom4JDriverCharsetFix(NameCoder nameCoder) {
		super(nameCoder);
	}

	public Dom4JDriverCharsetFix(DocumentFactory documentFactory, OutputFormat outputFormat) {
		super(documentFactory, outputFormat);
	}

	public Dom4JDriverCharsetFix(DocumentFactory documentFactory, OutputFormat outputFormat, NameCoder nameCoder) {
		super(documentFactory, outputFormat, nameCoder);
	}

	public Dom4JDriverCharsetFix(DocumentFactory documentFactory, OutputFormat outputFormat, XmlFriendlyReplacer replacer) {
		super(documentFactory, outputFormat, replacer);
	}
	
	@Override
	public HierarchicalStreamWriter createWriter(OutputStream out) {
		Writer writer = null;
		if (getOutputFormat() != null) { 
			// Charset.forName throws if the format's encoding name is illegal or unsupported, so
			// any output format given must name a valid encoding.
			writer = new OutputStreamWriter(out, Charset.forName(getOutputFormat().getEncoding()));
		} else {
			// With no output format, the platform default charset is used.
			writer = new OutputStreamWriter(out);
		}
		return this.createWriter(writer);
	}

}
