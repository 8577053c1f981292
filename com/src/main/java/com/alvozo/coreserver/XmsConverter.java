package com.alvozo.coreserver;

import com.alvozo.markup.MarkupBlock;
import com.alvozo.markup.MarkupElement;
import com.alvozo.markup.MarkupResult;
import com.alvozo.markup.TextRun;
import com.alvozo.serverapi.ClientFile;
import com.alvozo.serverapi.DocumentFile;
import com.alvozo.serverapi.DocumentHandler;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Reads and writes XMS, the markup XML:
 * <pre>
 * &lt;XMS&gt;
 *   &lt;BLOCK&gt;                 one block of markup
 *     &lt;LINE x1= y1= x2= y2=/&gt; any element: a MarkupElement (a line, in 1/1200 inch)
 *     &lt;TEXT&gt;text&lt;/TEXT&gt;    a text run among them
 *   &lt;/BLOCK&gt;
 * &lt;/XMS&gt;
 * </pre>
 * A file is taken by its extension, .xms.
 */
public class XmsConverter {

	/** Makes the converters that getConverterFactory("xms") hands out. */
	public static class Factory {
		public XmsConverter createConverter(DocumentHandler documentHandler) {
			return new XmsConverter(documentHandler);
		}
	}

	/** The markup read from the files given to convert, one result per file. */
	public static class Conversion {
		private MarkupResult[] results;

		Conversion(MarkupResult[] results) {
			this.results = results;
		}

		public MarkupResult[] getResults() {
			return results;
		}
	}

	DocumentHandler documentHandler;

	public XmsConverter(DocumentHandler documentHandler) {
		this.documentHandler = documentHandler;
	}

	public boolean canConvert(DocumentFile file) {
		return file.getName().toLowerCase().endsWith(".xms");
	}

	public Conversion convert(DocumentFile[] files) throws Exception {
		MarkupResult[] results = new MarkupResult[files.length];
		for (int i = 0; i < files.length; i++) {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			files[i].writeToOutputStream(content);
			Document document = new SAXBuilder().build(new ByteArrayInputStream(content.toByteArray()));
			List blockElements = document.getRootElement().getChildren("BLOCK");
			MarkupBlock[] blocks = new MarkupBlock[blockElements.size()];
			for (int j = 0; j < blocks.length; j++) {
				List children = ((Element)blockElements.get(j)).getChildren();
				MarkupElement[] elements = new MarkupElement[children.size()];
				for (int k = 0; k < elements.length; k++) {
					Element child = (Element)children.get(k);
					if (child.getName().equals("TEXT"))
						elements[k] = new TextRun(child);
					else
						elements[k] = new MarkupElement(child);
				}
				blocks[j] = new MarkupBlock(elements);
			}
			results[i] = new MarkupResult(document, blocks);
		}
		return new Conversion(results);
	}

	/**
	 * Writes the markup document to a file a document handler can read back.
	 * @param path the folder of the file, "" for the temporary folder
	 * @param name the file's name, "" for a new temporary name
	 */
	public ClientFile[] toClientFiles(Document document, String path, String name) throws Exception {
		File file;
		if (name.length() == 0) {
			file = File.createTempFile("markup", ".xms", path.length() == 0 ? null : new File(path));
			file.deleteOnExit();
		}
		else
			file = new File(path.length() == 0 ? System.getProperty("java.io.tmpdir") : path, name);
		OutputStream out = new FileOutputStream(file);
		try {
			new XMLOutputter().output(document, out);
		} finally {
			out.close();
		}
		return new ClientFile[] { new ClientFile(file) };
	}
}
