package com.calretor.domus3d360.vision3d.fullscreen;

import android.content.Intent;
import android.net.Uri;

import java.util.Collection;

/**
 * Build a new Intent to share a screen shot and an email message body<br>
 * argument passed for build() method are:<br>
 * <ul>
 *     <li>String subject: subject email
 *     <li>Uri pathScreenshot: file screen shot
 *     <li>Collection<ProjectInfo3dVision> selectedItems: array of all selected products
 *     <li>String signature: signature text appended to the message
 * </ul>
 * Message text contains a list of all selected products (detailed in {@link #buildItem(ProjectInfo3dVision)})
 * Product_Code - Product Description - Collection
 */
public class D3dVisionEmailShareTemplateBuilder {
    /**
     * The placeholders are filled in the order item code, description, collection. For example:
     * "A12 - Oak floor - Classic".
     */
    public final static String FORMAT_EMAIL_ITEM   = "%s - %s - %s";
    public final static String FORMAT_EMAIL_SIGN   = "\n\n%s";

    /**
     * @param subject Subject for the current email
     * @param pathScreenshot Uri containing the image
     * @param selectedItems Collection of the product selected by the user
     * @param signature text signature to concat to the mail message
     * @return the share intent
     */
    public Intent build(String subject, Uri pathScreenshot, Collection<ProjectInfo3dVision> selectedItems, String signature){
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // The type describes the EXTRA_STREAM attachment, so pathScreenshot is expected to point
        // to a JPEG image.
        emailIntent.setType("image/jpeg");
        emailIntent.putExtra(Intent.EXTRA_STREAM, pathScreenshot);

        // Each item ends with its own "\n". With no selected items, the body is just four newlines
        // followed by the signature.
        StringBuilder sb = new StringBuilder();
        /* dynamic part - list of the selected item */
        for (ProjectInfo3dVision item: selectedItems) {
            sb.append(buildItem(item)).append("\n");
        }

        sb.append("\n\n").append(String.format(FORMAT_EMAIL_SIGN, signature));
        emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());

        return emailIntent;
    }

    /**
     * @param item contains informations about the current product
     * @return line containing message text for the current item passed by argument
     */
    public String buildItem(ProjectInfo3dVision item){
        // String.format prints "null" for any missing field instead of failing.
        return String.format(
                FORMAT_EMAIL_ITEM,
                item.getItemCode(),
                item.getItemDescription(),
                item.getItemCollection()
        );
    }
}
