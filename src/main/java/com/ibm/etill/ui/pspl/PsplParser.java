/*
 * Parses a PSPL file into a DOM in the constructor. It sets the parser features, turns a bare file
 * path into a file URI so it can be resolved, parses, and maps SAX and IO failures to
 * PsplException with the file name. PsplException is thrown from a constructor that declares no
 * exceptions, so it is unchecked. The caller's system id is put back whatever happens, and an
 * encoding the caller left unset is filled in from the parsed document.
 */
package com.ibm.etill.ui.pspl;

import java.io.File;
import java.io.IOException;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Non-validating parser for PSPL files. The file is parsed when the parser is constructed and the
 * result is read with getDocument(). Text and CDATA are joined into one text node, so an element's
 * first child holds its whole text. After the parse the InputSource carries the file's encoding.
 */
public class PsplParser extends DOMParser implements PsplConstants {

	public PsplParser(InputSource inputSource) {
		String file = inputSource.getSystemId();
		try {
			setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			setFeature("http://apache.org/xml/features/create-cdata-nodes", false);
			setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace", false);
			setErrorHandler(new DefaultHandler());
			// Only a path with no stream attached is rewritten; with a stream, the stream is read
			// and the id serves only for naming.
			if (file != null && inputSource.getByteStream() == null && inputSource.getCharacterStream() == null) {
				inputSource.setSystemId(new File(file).toURI().toString());
			}
			parse(inputSource);
		}
		catch (SAXException se) {
			throw new PsplException("Error parsing PSPL file '" + file + "': " + se.getMessage());
		}
		catch (IOException ioe) {
			throw new PsplException("Cannot read PSPL file '" + file + "': " + ioe.getMessage());
		}
		finally {
			// Runs on failure too, so the caller's InputSource never keeps the URI form.
			inputSource.setSystemId(file);
		}
		Document document = getDocument();
		if (inputSource.getEncoding() == null && document != null) {
			String enc = document.getXmlEncoding();
			// The encoding in the XML declaration wins; the encoding detected on input is the
			// fallback.
			inputSource.setEncoding(enc != null ? enc : document.getInputEncoding());
		}
	}
}
