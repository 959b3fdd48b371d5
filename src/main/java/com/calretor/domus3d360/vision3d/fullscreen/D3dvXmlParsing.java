/*
 * Turns a scene XML file into a D3dvProject: OrderXMLHandler collects the records with SAX, then
 * each record either names the background (no color) or becomes a variant of its color area with
 * full image paths. Paths resolve against a folder beside the XML, named by the first record's
 * codeTalkImage. The method throws if the background, marker or rgb image is missing there.
 */
package com.calretor.domus3d360.vision3d.fullscreen;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class D3dvXmlParsing {
    public D3dvProject parse(File xmlFile) throws Exception {
        InputStream is = new FileInputStream(xmlFile);

        SAXParserFactory saxf = SAXParserFactory.newInstance();
        SAXParser saxp = saxf.newSAXParser();
        XMLReader xmlr = saxp.getXMLReader();

        /* external entities are never resolved */
        xmlr.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });

        /*Create handler*/
        OrderXMLHandler orderXMLHandler = new OrderXMLHandler();
        xmlr.setContentHandler(orderXMLHandler);

        InputSource iSource = new InputSource(is);
        // The finally block closes the stream even when parsing throws.
        try {
            xmlr.parse(iSource);
        } finally {
            is.close();
        }

        // The handler creates this list only at a RECORDS start tag, so the file must contain one.
        ArrayList<ProjectInfo3dVision> variants = orderXMLHandler.getProjectInfo3dVisionList();
        D3dvProject d3dvProject = new D3dvProject();

        String relativePathVision3d = null;


        for (ProjectInfo3dVision variant:variants) {
            // Only the first record sets the base folder; for example, /p/scene.xml with
            // codeTalkImage "T1" gives "/p/T1/" for every record.
            if (relativePathVision3d == null) {
                relativePathVision3d = xmlFile.getParent() + File.separator + variant.getCodeTalkImage() + File.separator;
            }

            // Each record needs a hex_color element, because a null color would fail here;
            // colorless records name the background and join no area.
            if (variant.getHexColor().equals("") || variant.getHexColor().equals("NO")) {
                File imgDefault = new File(relativePathVision3d + variant.getImgVariante());

                if (imgDefault.exists()) {
                    d3dvProject.setBackgroundImage(imgDefault);
                }
                continue;
            }

            /* build preview and variant image paths */
            variant.setPreview(relativePathVision3d + variant.getImgPreviewVariante());
            variant.setImgVariantePath(relativePathVision3d + variant.getImgVariante());

            // Records with the same hex color share one list, kept in document order.
            d3dvProject.addVariantToColorArea(variant.getHexColor(), variant);

            // If several records of one area are marked "SI", the last one stays selected.
            if (variant.getItemDefault().equals("SI")) {
                d3dvProject.setSelectedVariantForColorArea(variant.getHexColor(), variant);
            }
        }

        // Only the path is set; this file is not checked for existence.
        File screenShot = new File(relativePathVision3d + "calretor3DVision.jpg");
        d3dvProject.setScreenShot(screenShot);

        if (d3dvProject.getBackgroundImage() == null) {
            File f = new File(relativePathVision3d + "default.jpg");
            if (f.exists()) {
                d3dvProject.setBackgroundImage(f);
            } else {
                throw new Exception("Backgroung Image (default) not Exist");
            }
        }

        File imgMarker = new File(relativePathVision3d + "marker.png");
        File imgRgbPng = new File(relativePathVision3d + "rgb.png");
        File imgRgbJpg = new File(relativePathVision3d + "rgb.jpg");

        if (!imgMarker.exists()) {
            throw new Exception("Image Marker Not Exist");
        }
        else {
            d3dvProject.setMarker(imgMarker);
        }

        if (!imgRgbPng.exists() && !imgRgbJpg.exists()) {
            throw new Exception("Image Rgb Not Exist");
        }
        else {
            /*
              Check for the image rgb extension
             */
            if (imgRgbPng.exists()) {
                d3dvProject.setRgb(imgRgbPng);
            } else {
                d3dvProject.setRgb(imgRgbJpg);
            }
        }

        return d3dvProject;
    }
}
