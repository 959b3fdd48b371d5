/*
 * Parses the XML body of the auth answer with a DOM parser and returns the text of its token
 * entry, or null. parse turns a null stream into null and otherwise hands the stream to
 * parseToken. parseToken catches parse, I/O and configuration failures, prints their stack trace
 * and returns null, so no checked exception reaches the caller.
 */
package com.calretor.domus3d360.cloudServices.v2;

import com.calretor.domus3d360.cloudServices.Parser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads the token of the /auth answer, for example {@code <auth><token>abc</token></auth>}.
 */
public class Auth extends Parser<String> {
    private static final String TOKEN = "token";

    /**
     * Null when the answer is not XML or holds no token.
     */
    public String parseToken(InputStream in) {
        String token = null;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setExpandEntityReferences(false);
            Document doc = dbFactory.newDocumentBuilder().parse(in);
            String entry = getEntry(doc.getDocumentElement(), TOKEN);
            // An empty entry is treated like a missing one, so the caller gets null and never an
            // empty token.
            if (!entry.isEmpty()) {
                token = entry;
            }
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        return token;
    }

    @Override
    public String parse(InputStream input) {
        if (input == null)
            return null;

        return parseToken(input);
    }
}
