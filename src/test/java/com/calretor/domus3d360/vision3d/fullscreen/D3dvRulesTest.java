/*
 * Checks how a room's TalkImage.xml becomes a D3dvProject. It covers which rows give the
 * background and which give colour-area variants with their default, and shows that added variants
 * survive a Parcel round trip. It also checks that a missing rgb.jpg stops parsing and how hex
 * area keys split into channels. Each test builds a fresh temporary room through the project
 * helper.
 */
package com.calretor.domus3d360.vision3d.fullscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class D3dvRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The preview name is the image name with a p_ prefix, item_code repeats the image name, and
     * ballon_dx and ballon_dy are fixed at 3 and 4.
     */
    private static String record(String color, String image, String isDefault) {
        return "<RECORD><img_preview_variante>p_" + image + "</img_preview_variante><img_variante>" + image
                + "</img_variante><codice_talk_image>R1</codice_talk_image><hex_color>" + color + "</hex_color>"
                + "<item_code>" + image + "</item_code><default>" + isDefault + "</default><ballon_dx>3</ballon_dx>"
                + "<ballon_dy>4</ballon_dy></RECORD>";
    }

    /**
     * Creates room/R1 holding the named empty files and writes TalkImage.xml next to R1. The file
     * has three rows with hex "" or "NO", the last of which names an image that is never created.
     * It also has two FF0000 rows, with oak marked SI, and one 00FF00 row.
     */
    private File project(String... files) throws Exception {
        File images = folder.newFolder("room", "R1");
        for (String file : files) assertTrue(new File(images, file).createNewFile());
        File xml = new File(images.getParentFile(), "TalkImage.xml");
        Files.write(xml.toPath(), ("<RECORDS>" + record("", "first.jpg", "") + record("NO", "second.jpg", "")
                + record("NO", "missing.jpg", "") + record("FF0000", "oak.jpg", "SI") + record("FF0000", "walnut.jpg", "NO")
                + record("00FF00", "ivory.jpg", "SI") + "</RECORDS>").getBytes("UTF-8"));
        return xml;
    }

    @Test
    public void colourlessRowsGiveTheBackgroundAndTheOthersTheAreasVariants() throws Exception {
        File xml = project("first.jpg", "second.jpg", "marker.png", "rgb.jpg");
        D3dvProject parsed = new D3dvXmlParsing().parse(xml);
        File images = new File(xml.getParentFile(), "R1");
        // first.jpg (hex "") and second.jpg (hex "NO") both exist, and the expected background is
        // second.jpg. The later "NO" row for missing.jpg, which has no file, does not replace it.
        assertEquals(new File(images, "second.jpg").getPath(), parsed.getBackgroundImage().getPath());
        assertEquals(new File(images, "rgb.jpg").getPath(), parsed.getRgb().getPath());
        // There are two areas, FF0000 and 00FF00. FF0000 holds oak and walnut, and its selected
        // variant is oak, the row whose default is SI.
        assertEquals(2, parsed.getColorAreas().size());
        assertEquals(2, parsed.getVariantsByColorArea("FF0000").size());
        assertEquals("oak.jpg", parsed.getSelectedVariantForColorArea("FF0000").getItemCode());
        ProjectInfo3dVision ivory = parsed.getSelectedVariantForColorArea("00FF00");
        // Names are expected to be resolved inside R1, so p_ivory.jpg gets a full path although no
        // such file exists. ballon_dx 3 becomes the balloon x.
        assertEquals(new File(images, "ivory.jpg").getPath(), ivory.getImgVariantePath());
        assertEquals(new File(images, "p_ivory.jpg").getPath(), ivory.getPreview());
        assertEquals(3, ivory.getBalloonX());
    }

    @Test
    public void variantsStayInTheAreaTheyAreAddedToAndCrossAParcel() throws Exception {
        D3dvProject parsed = new D3dvXmlParsing().parse(project("first.jpg", "second.jpg", "marker.png", "rgb.jpg"));
        ProjectInfo3dVision teak = new ProjectInfo3dVision();
        // The variant's colour is lower case while the area key is upper case. The count still
        // rises to 3, because it is added to the named area.
        teak.setHexColor("ff0000");
        parsed.addVariantToColorArea("FF0000", teak);
        assertEquals(3, parsed.getVariantsByColorArea("FF0000").size());

        Parcel parcel = Parcel.obtain();
        parsed.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at the end of the data, so it must be rewound to 0
        // before reading.
        parcel.setDataPosition(0);
        D3dvProject copy = (D3dvProject) D3dvProject.CREATOR.createFromParcel(parcel);
        assertEquals(3, copy.getVariantsByColorArea("FF0000").size());
        assertEquals(parsed.getSelectedVariantForColorArea("00FF00").getImgVariantePath(),
                copy.getSelectedVariantForColorArea("00FF00").getImgVariantePath());
    }

    @Test
    public void aProjectWithoutItsRgbMapIsRefused() throws Exception {
        try {
            // This folder has no rgb.jpg. fail() throws an AssertionError, which is an Error
            // rather than an Exception, so the catch below cannot swallow it.
            new D3dvXmlParsing().parse(project("default.jpg", "marker.png"));
            fail("parsed without an rgb map");
        } catch (Exception e) {
            assertEquals("Image Rgb Not Exist", e.getMessage());
        }
    }

    @Test
    public void areaKeysAreReadAsRgbHex() {
        ColorUtility colors = new ColorUtility();
        // C8 is 200, A1 is 161 and 65 is 101. Lower-case input is expected to give the same blue.
        assertEquals(200, colors.getRed("C8A165"));
        assertEquals(161, colors.getGreen("C8A165"));
        assertEquals(101, colors.getBlue("c8a165"));
    }
}
