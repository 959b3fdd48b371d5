/*
 * SAX handler that turns RECORD elements into ProjectInfo3dVision objects. startElement opens the
 * list at RECORDS and a new object at RECORD, characters gathers text, and endElement copies the
 * trimmed text into the field named by the closing tag, then appends the object when RECORD
 * closes. Call getProjectInfo3dVisionList only after parsing ends.
 */
package com.calretor.domus3d360.vision3d.fullscreen;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OrderXMLHandler extends DefaultHandler {

    /**
     * True from a start tag to the next end tag, so whitespace between a closing tag and the next
     * opening tag is not collected.
     */
    private boolean currentElement = false;
    private String currentValue = "";

    private ArrayList<ProjectInfo3dVision> projectInfo3dVisionList;
    private ProjectInfo3dVision projectInfo3dVision;

    public ArrayList<ProjectInfo3dVision> getProjectInfo3dVisionList() {
        return projectInfo3dVisionList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        currentElement = true;

        // Start tags are matched case-sensitively, while the end tags below ignore case.
        if(qName.equals("RECORDS")) {
            projectInfo3dVisionList = new ArrayList<>();
        } else if(qName.equals("RECORD")) {
            projectInfo3dVision = new ProjectInfo3dVision();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        currentElement = false;
        // Each field writes into the object opened by the latest RECORD start tag.
        if(qName.equalsIgnoreCase("codice_panoramica")) {
            projectInfo3dVision.setCodePano(currentValue.trim());
        } else if(qName.equalsIgnoreCase("img_preview_variante")) {
            projectInfo3dVision.setImgPreviewVariante(currentValue.trim());
        } else if(qName.equalsIgnoreCase("img_variante")) {
            projectInfo3dVision.setImgVariante(currentValue.trim());
        } else if(qName.equalsIgnoreCase("codice_talk_image")) {
            projectInfo3dVision.setCodeTalkImage(currentValue.trim());
        } else if(qName.equalsIgnoreCase("hex_color")) {
            projectInfo3dVision.setHexColor(currentValue.trim());
        } else if(qName.equalsIgnoreCase("item_code")) {
            projectInfo3dVision.setItemCode(currentValue.trim());
        } else if(qName.equalsIgnoreCase("item_description")) {
            projectInfo3dVision.setItemDescription(currentValue.trim());
        }
        else if (qName.equalsIgnoreCase("item_collection")) {
            projectInfo3dVision.setItemCollection(currentValue.trim());
        } else if(qName.equalsIgnoreCase("default")) {
            projectInfo3dVision.setItemDefault(currentValue.trim());
        } else if(qName.equalsIgnoreCase("point_x")) {
            // Empty or non-numeric coordinate text throws NumberFormatException and stops the
            // parse.
            projectInfo3dVision.setItemPointX(Integer.parseInt(currentValue.trim()));
        } else if(qName.equalsIgnoreCase("point_y")) {
            projectInfo3dVision.setItemPointY(Integer.parseInt(currentValue.trim()));
        } else if(qName.equalsIgnoreCase("RECORD")) {
            // The list must already exist, so RECORDS has to enclose the records.
            projectInfo3dVisionList.add(projectInfo3dVision);
        }
        else if(qName.equalsIgnoreCase("ballon_dx")) {
            projectInfo3dVision.setBalloonX(Integer.parseInt(currentValue.trim()));
        } else if(qName.equalsIgnoreCase("ballon_dy")) {
            projectInfo3dVision.setBalloonY(Integer.parseInt(currentValue.trim()));
        }
        // Reset after every end tag so the next element starts with empty text.
        currentValue = "";
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if(currentElement){
            // A parser may deliver one text node in several calls, for example "FF" then "0000";
            // appending joins them.
            currentValue = currentValue + new String(ch, start, length);
        }
    }
}
