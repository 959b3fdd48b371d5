/*
 * Parses an XML listing into RemoteProject entries, one for each progetti element anywhere in the
 * document, in document order. Each entry takes its company id, name and logo from the first
 * company element nested in it. If the parser cannot be created or the document cannot be read,
 * the stack trace is printed and an empty list is returned. A null stream passed to parse returns
 * null instead.
 */
package com.calretor.domus3d360.cloudServices.v2;

import com.calretor.domus3d360.cloudServices.Parser;
import com.calretor.domus3d360.project.RemoteProject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ProjectList extends Parser<List<RemoteProject>> {
    /**
     * Every element with this tag, at any depth, yields one RemoteProject.
     */
    private final String project = "progetti";
    private final String keycode = "keycode";
    private final String uuid = "uuid";
    private final String dbfilePath = "dbfilePath";
    private final String descrizione = "descrizione";
    private final String data_modifica = "data_modifica";
    private final String nome_cliente = "nome_cliente";
    private final String var_uuid = "var_uuid";
    private final String prog_num = "prog_num";
    private final String preview = "preview";
    private final String uploadDate = "uploadDate";
    private final String size = "size";
    private final String company = "company";
    private final String ratings = "ratings";
    private final String tipology = "tipology";
    private final String downloads = "downloads";
    private final String navdefault = "navdefault";
    /**
     * The company identifier is read from an id tag here, whereas the single-project parser reads
     * a uuid tag.
     */
    private final String cId = "id";
    private final String cName = "name";
    private final String cLogo = "logo";

    /**
     * The list is created before parsing, so a caught failure returns it empty rather than null.
     */
    public List<RemoteProject> parseProjectList(InputStream in) {
        List<RemoteProject> list = new ArrayList<>();

        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities; features unknown to the platform parser are skipped
            dbFactory.setExpandEntityReferences(false);
            try {
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(in);

            // Merges adjacent text nodes so that each field value reads as one string.
            doc.getDocumentElement().normalize();

            NodeList nList = doc.getElementsByTagName(project);

            for (int temp = 0; temp < nList.getLength(); temp++) {

                Node nNode = nList.item(temp);

                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eProject = (Element) nNode;
                    // Searched only within this project element, so each entry gets its own
                    // company.
                    Element eCompany = (Element) (eProject.getElementsByTagName(company).item(0));
                    // Argument order must match the RemoteProject constructor. Each entry gets the
                    // current time in seconds, which fits in an int where milliseconds would not.
                    // A non-numeric navdefault, ratings or downloads value throws
                    // NumberFormatException out of this method, because the catch blocks do not
                    // handle it.
                    RemoteProject rp = new RemoteProject(
                            getEntry(eProject, uuid),
                            getEntry(eProject, keycode),
                            getEntry(eProject, var_uuid),
                            getEntry(eCompany, cId),
                            getEntry(eCompany, cName),
                            getEntry(eCompany, cLogo),
                            getEntry(eProject, nome_cliente),
                            getEntry(eProject, descrizione),
                            getEntry(eProject, uploadDate),
                            getEntry(eProject, data_modifica),
                            getEntry(eProject, size),
                            getEntry(eProject, tipology),
                            (int) (Calendar.getInstance().getTime().getTime() / 1000), // seconds: milliseconds overflow an int
                            Integer.parseInt(getEntry(eProject, navdefault)),

                            Integer.parseInt(getEntry(eProject, ratings)),
                            Integer.parseInt(getEntry(eProject, downloads)),
                            getEntry(eProject, preview));

                    list.add(rp);
                }
            }

        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        // Empty after a caught parser or I/O failure; an error after some entries were added
        // cannot occur here, since only dBuilder.parse throws the caught types.
        return list;
    }

    /**
     * Null input gives null, which callers can tell apart from the empty list returned on a parse
     * failure.
     */
    @Override
    public List<RemoteProject> parse(InputStream input) {
        if (input == null)
            return null;

        return parseProjectList(input);
    }
}
