package com.calretor.domus3d360.cloudServices;

import com.calretor.domus3d360.cloudServices.v2.Auth;
import com.calretor.domus3d360.cloudServices.v2.Project;
import com.calretor.domus3d360.cloudServices.v2.ProjectList;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Abstract class to define the parsers of the different elements.
 * @param <R> the class of the objects with the data
 */
public abstract class Parser<R> {

    /**
     * Shared parser instances, used by every request in RESTinterrogations.
     */
    public static final Project PROJECT_PARSER = new Project();
    public static final ProjectList PROJECT_LIST_PARSER = new ProjectList();
    public static final Auth AUTH_PARSER = new Auth();

    /**
     * Takes the first matching descendant at any depth. A missing tag returns "", the same as an
     * empty one.
     */
    protected static String getEntry(Element node, String tagName) {
        String result = "";
        NodeList nodeList = node.getElementsByTagName(tagName);
        if (nodeList.getLength() > 0) {
            result = nodeList.item(0).getTextContent();
        }

        return result;
    }

    /**
     * Obtains the object from the obtained data.
     * @param input stream to parse
     * @return the object or <code>null</code> if it can't be built
     */
    public abstract R parse(InputStream input);

    /**
     * Obtains the object from the obtained data.
     * @param response string to parse
     * @return the object or <code>null</code> if it can't be built
     */
    public R parse(String response) {
        R result = null;
        // A null response returns null without parsing. An empty string is still parsed.
        if (response != null) {
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            InputStream input = new ByteArrayInputStream(response.getBytes());
            result = parse(input);
        }

        return result;
    }
}
