/*
 * One variant record from the scene XML: image file names, product texts, a default flag and
 * screen coordinates, plus full image paths added later. OrderXMLHandler fills it through the
 * setters, D3dvXmlParsing completes the paths, and it is parceled into fragment arguments and
 * inside D3dvProject.
 */
package com.calretor.domus3d360.vision3d.fullscreen;

import android.os.Parcel;
import android.os.Parcelable;

public class ProjectInfo3dVision implements Parcelable {
    /**
     * Comes from the codice_panoramica tag.
     */
    private String codePano;
    /**
     * File name relative to the scene folder; preview holds the full path.
     */
    private String imgPreviewVariante;
    /**
     * File name relative to the scene folder; imgVariantePath holds the full path.
     */
    private String imgVariante;
    /**
     * Name of the scene's image folder; D3dvXmlParsing uses only the first record's value.
     */
    private String codeTalkImage;
    /**
     * Color-area key; an empty value or "NO" marks the background record.
     */
    private String hexColor;
    /**
     * Joined with the description and collection as "code - description - collection" in share
     * emails.
     */
    private String itemCode;
    /**
     * Also shown as the text of the label built by MaterialDescription.
     */
    private String itemDescription;
    private String itemCollection;
    /**
     * "SI" makes this variant the starting selection of its area.
     */
    private String itemDefault;
    /**
     * Full preview path built by D3dvXmlParsing and decoded by the strip fragment.
     */
    private String preview;
    /**
     * Full variant image path built by D3dvXmlParsing.
     */
    private String imgVariantePath;
    /**
     * Comes from the point_x and point_y tags.
     */
    private int itemPointX;
    private int itemPointY;
    /**
     * Comes from the ballon_dx and ballon_dy tags; MaterialDescription places labels at these
     * positions.
     */
    private int balloonX;
    private int balloonY;

    /**
     * Used by OrderXMLHandler; strings stay null and numbers stay 0 until a tag sets them.
     */
    public ProjectInfo3dVision() {
    }

    public String getCodePano() {
        return codePano;
    }

    public void setCodePano(String codePano) {
        this.codePano = codePano;
    }

    public String getImgPreviewVariante() {
        return imgPreviewVariante;
    }

    public void setImgPreviewVariante(String imgPreviewVariante) {
        this.imgPreviewVariante = imgPreviewVariante;
    }

    public String getImgVariante() {
        return imgVariante;
    }

    public void setImgVariante(String imgVariante) {
        this.imgVariante = imgVariante;
    }

    public String getCodeTalkImage() {
        return codeTalkImage;
    }

    public void setCodeTalkImage(String codeTalkImage) {
        this.codeTalkImage = codeTalkImage;
    }

    public String getHexColor() {
        return hexColor;
    }

    public void setHexColor(String hexColor) {
        this.hexColor = hexColor;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }

    public String getItemCollection() {
        return itemCollection;
    }

    public void setItemCollection(String itemCollection) {
        this.itemCollection = itemCollection;
    }

    public String getItemDefault() {
        return itemDefault;
    }

    public void setItemDefault(String itemDefault) {
        this.itemDefault = itemDefault;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getImgVariantePath() {
        return imgVariantePath;
    }

    public void setImgVariantePath(String imgVariantePath) {
        this.imgVariantePath = imgVariantePath;
    }

    public int getItemPointX() {
        return itemPointX;
    }

    public void setItemPointX(int itemPointX) {
        this.itemPointX = itemPointX;
    }

    public int getItemPointY() {
        return itemPointY;
    }

    public void setItemPointY(int itemPointY) {
        this.itemPointY = itemPointY;
    }

    public int getBalloonX() {
        return balloonX;
    }

    public void setBalloonX(int balloonX) {
        this.balloonX = balloonX;
    }

    public int getBalloonY() {
        return balloonY;
    }

    public void setBalloonY(int balloonY) {
        this.balloonY = balloonY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match ProjectInfo3dVision(Parcel) exactly. itemPointX and
        // itemPointY are not written, so they come back as 0 and 0.
        dest.writeString(codePano);
        dest.writeString(imgPreviewVariante);
        dest.writeString(imgVariante);
        dest.writeString(codeTalkImage);
        dest.writeString(hexColor);
        dest.writeString(itemCode);
        dest.writeString(itemDescription);
        dest.writeString(itemCollection);
        dest.writeString(itemDefault);
        dest.writeString(preview);
        dest.writeString(imgVariantePath);
        dest.writeInt(balloonX);
        dest.writeInt(balloonY);
    }

    /**
     * Android uses this creator to rebuild records through the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public ProjectInfo3dVision createFromParcel(Parcel in) {
            return new ProjectInfo3dVision(in);
        }

        @Override
        public ProjectInfo3dVision[] newArray(int size) {
            return new ProjectInfo3dVision[size];
        }
    };

    /**
     * Reads in exactly the write order; swapping two reads would put one string into the other's
     * field without any error.
     */
    public ProjectInfo3dVision(Parcel in) {
        codePano = in.readString();
        imgPreviewVariante = in.readString();
        imgVariante = in.readString();
        codeTalkImage = in.readString();
        hexColor = in.readString();
        itemCode = in.readString();
        itemDescription = in.readString();
        itemCollection = in.readString();
        itemDefault = in.readString();
        preview = in.readString();
        imgVariantePath = in.readString();
        // The two ints follow the eleven strings, matching writeToParcel.
        balloonX = in.readInt();
        balloonY = in.readInt();
    }

    /**
     * Debug text listing every field, including itemPointX and itemPointY, which writeToParcel
     * skips.
     */
    @Override
    public String toString() {
        return
            "codePano: "            + codePano           +
            "imgPreviewVariante: "  + imgPreviewVariante +
            "imgVariante: "         + imgVariante        +
            "codeTalkImage: "       + codeTalkImage      +
            "hexColor: "            + hexColor           +
            "itemCode: "            + itemCode           +
            "itemDescription: "     + itemDescription    +
            "itemCollection: "      + itemCollection     +
            "itemDefault: "         + itemDefault        +
            "preview: "             + preview            +

            "imgVariantePath: "     + imgVariantePath    +

            "POINT_X: "             + itemPointX         +
            "POINT_Y: "             + itemPointY         +
            "balloonX: "            + balloonX           +
            "ballonY: "             + balloonY
        ;
    }
}
