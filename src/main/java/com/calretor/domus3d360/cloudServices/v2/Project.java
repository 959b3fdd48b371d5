/*
 * Parses one XML document into a LocalProject and its attachments and files. The parser is built
 * with external entity expansion switched off. The first progetti element and its nested company
 * element supply the project fields. Then every progetti_allegati element and every files element
 * in the whole document is added to that project, in document order. Parser and I/O failures are
 * printed and give a null result, while a non-numeric value in an integer field throws
 * NumberFormatException to the caller of parse.
 */
package com.calretor.domus3d360.cloudServices.v2;

import com.calretor.domus3d360.cloudServices.Parser;
import com.calretor.domus3d360.project.LocalProject;
import com.calretor.domus3d360.project.ProjectAttachment;
import com.calretor.domus3d360.project.ProjectFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Project extends Parser<LocalProject> {
    /**
     * Tag of the project element; only the first one found anywhere in the document is read.
     */
    private static final String PROJECT_INFO = "progetti";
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
     * Same tag text as uuid, but read from the company element instead of the project element.
     */
    private final String cUuid = "uuid";
    private final String cName = "name";
    private final String cLogo = "logo";


    /**
     * Attachment and file tags are looked up across the whole document, not only inside the
     * project element.
     */
    private static final String PROJECT_ATTACHMENT = "progetti_allegati";
    private static final String A_TYPE = "tipo";
    private static final String A_N_PROJECT = "prog_num";
    private static final String A_NAME = "nome";
    private static final String A_VARIANCE = "variante";
    private static final String A_DESCRIPTION = "descrizione";
    private static final String A_FILE_PATH_1 = "file1Path";
    private static final String A_FILE_PATH_2 = "file2Path";
    private static final String A_EDIT_DATE = "data_modifica";

    private static final String PROJECT_FILE = "files";
    private static final String F_PATH = "path";
    private static final String F_HASH = "hash";
    private static final String F_REF1 = "ref1";
    private static final String F_REF2 = "ref2";
    private static final String F_SIZE = "size";


    /**
     * Builds a DOM parser, parses the stream and normalizes the tree. It then creates the project
     * and adds the attachments and the files. Each field value comes through the inherited
     * getEntry, keyed by its tag name.
     */
    public LocalProject parseProject(InputStream in) {
        LocalProject p = null;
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
            // A malformed document throws SAXException here, before any project exists, so the
            // catch below leaves p null.
            Document doc = dBuilder.parse(in);

            // Merges adjacent text nodes so that a value split across several text nodes reads as
            // one.
            doc.getDocumentElement().normalize();

            NodeList nListAttachments = doc.getElementsByTagName(PROJECT_ATTACHMENT);
            NodeList nListFiles = doc.getElementsByTagName(PROJECT_FILE);

            // Later progetti elements, if any, are ignored by this parser.
            Node nProject = doc.getElementsByTagName(PROJECT_INFO).item(0);

            if (nProject.getNodeType() == Node.ELEMENT_NODE) {
                Element eProject = (Element) nProject;


                // The first company element nested under the project supplies the company uuid,
                // name and logo.
                Element eCompany = (Element) (eProject.getElementsByTagName(company).item(0));
                // Argument order must match the LocalProject constructor. A non-numeric
                // navdefault, ratings or downloads value makes Integer.parseInt throw
                // NumberFormatException, which none of the catch blocks handles. The time argument
                // divides before the cast: a current millisecond count is far above the int
                // maximum 2,147,483,647, while the seconds count is a thousand times smaller and
                // fits.
                p = new LocalProject(
                        getEntry(eProject, uuid),
                        getEntry(eProject, keycode),
                        getEntry(eProject, var_uuid),
                        getEntry(eCompany, cUuid),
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


                // Each attachment element becomes a ProjectAttachment, added in document order;
                // its type and project number must parse as integers.
                for (int temp = 0; temp < nListAttachments.getLength(); temp++) {
                    Node nNode = nListAttachments.item(temp);

                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element eAttachment = (Element) nNode;
                        ProjectAttachment pa = new ProjectAttachment(
                                Integer.parseInt(getEntry(eAttachment, A_TYPE)),
                                Integer.parseInt(getEntry(eAttachment, A_N_PROJECT)),
                                getEntry(eAttachment, A_NAME),
                                getEntry(eAttachment, A_VARIANCE),
                                getEntry(eAttachment, A_DESCRIPTION),
                                getEntry(eAttachment, A_FILE_PATH_1),
                                getEntry(eAttachment, A_FILE_PATH_2),
                                getEntry(eAttachment, A_EDIT_DATE)
                        );
                        p.addAttachment(pa);
                    }
                }
                // File entries keep path and hash as text and parse ref1, ref2 and size as int, so
                // a size above 2,147,483,647 fails to parse.
                for (int temp = 0; temp < nListFiles.getLength(); temp++) {
                    Node nNode = nListFiles.item(temp);

                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element eFile = (Element) nNode;
                        ProjectFile pf = new ProjectFile(
                                getEntry(eFile, F_PATH),
                                getEntry(eFile, F_HASH),
                                Integer.parseInt(getEntry(eFile, F_REF1)),
                                Integer.parseInt(getEntry(eFile, F_REF2)),
                                Integer.parseInt(getEntry(eFile, F_SIZE))
                        );

                        p.addFile(pf);
                    }
                }
            }

        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        // Null when the parser could not be created or the stream could not be read or parsed;
        // otherwise the project with all its attachments and files.
        return p;
    }

    /**
     * A null stream returns null without creating a parser; any other stream goes to parseProject.
     */
    @Override
    public LocalProject parse(InputStream input) {
        if (input == null)
            return null;

        return parseProject(input);
    }
}
