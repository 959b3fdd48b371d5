/*
 * Holds one scene's image files, its variants grouped by color area, and the variant currently
 * chosen for each area; D3dvXmlParsing fills it, and it travels between Android components as a
 * Parcelable. Both maps use the color-area string as key, so a selection only makes sense for a
 * key that also has a variant list.
 */
package com.calretor.domus3d360.vision3d.fullscreen;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class D3dvProject  implements Parcelable {
    private File backgroundImage;

    private File marker;

    private File rgb;

    private File screenShot;

    /**
     * Maps each color area to every variant offered for it, in the order they were added.
     */
    private Map<String, ArrayList<ProjectInfo3dVision>> variants;

    /**
     * Key: color area
     *
     * Value: ProjectInfo3dVision (the selected variant, for this color area)
     */
    private Map<String, ProjectInfo3dVision> currentSelection;

    /**
     * Both maps start empty, so lookups of unknown areas return null instead of failing.
     */
    public D3dvProject() {
        variants = new HashMap<>();
        currentSelection = new HashMap<>();
    }

    public File getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(File backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public File getMarker() {
        return marker;
    }

    public void setMarker(File marker) {
        this.marker = marker;
    }

    public File getRgb() {
        return rgb;
    }

    public void setRgb(File rgb) {
        this.rgb = rgb;
    }

    public File getScreenShot() {
        return screenShot;
    }

    public void setScreenShot(File screenShot) {
        this.screenShot = screenShot;
    }

    public Map<String, ProjectInfo3dVision> getCurrentSelection() {
        return currentSelection;
    }

    /**
     * Replaces the map object itself, so later selections are written into the caller's map.
     */
    public void setCurrentSelection(Map<String, ProjectInfo3dVision> currentSelection) {
        this.currentSelection = currentSelection;
    }

    public ProjectInfo3dVision getSelectedVariantForColorArea(String colorArea) {
        return currentSelection.get(colorArea);
    }

    /**
     * Returns the variant previously selected for the area, or null if there was none.
     */
    public ProjectInfo3dVision setSelectedVariantForColorArea(String colorArea, ProjectInfo3dVision selectedVariant) {
        return currentSelection.put(colorArea, selectedVariant);
    }

    public ArrayList<ProjectInfo3dVision> getVariantsByColorArea(String colorArea) {
        return variants.get(colorArea);
    }

    public ArrayList<ProjectInfo3dVision> setVariantsForColorArea(String colorArea, ArrayList<ProjectInfo3dVision> variants){
        return this.variants.put(colorArea, variants);
    }

    /**
     * Appends to the area's list, creating the list for a new area. An existing list is changed in
     * place, so the put then returns that same list; a new area returns null.
     */
    public ArrayList<ProjectInfo3dVision> addVariantToColorArea(String colorArea, ProjectInfo3dVision variant) {
        ArrayList<ProjectInfo3dVision> variants = getVariantsByColorArea(colorArea);

        /* create the list if this color area has no variants yet */
        if (variants == null) {
            variants = new ArrayList<>();
        }
        variants.add(variant);

        return setVariantsForColorArea(colorArea, variants);
    }

    /**
     * A live view of the map's keys, so areas added later appear in it; iteration follows HashMap
     * order, not insertion order.
     */
    public Set<String> getColorAreas() {
        return variants.keySet();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match D3dvProject(Parcel): four absolute paths, then
        // currentSelection and variants. Only these six values cross the parcel.
        dest.writeString(backgroundImage.getAbsolutePath());
        // All four files must be set before parceling, since the path of each one is read here.
        dest.writeString(marker.getAbsolutePath());
        dest.writeString(rgb.getAbsolutePath());
        dest.writeString(screenShot.getAbsolutePath());
        dest.writeMap(currentSelection);
        dest.writeMap(variants);
    }

    /**
     * Android uses this creator to rebuild projects from a parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public D3dvProject createFromParcel(Parcel in) {
            return new D3dvProject(in);
        }

        @Override
        public D3dvProject[] newArray(int size) {
            return new D3dvProject[size];
        }
    };

    public D3dvProject(Parcel in) {
        backgroundImage = new File(in.readString());
        marker = new File(in.readString());
        rgb = new File(in.readString());
        screenShot = new File(in.readString());
        // The class loader lets the map values be read back as ProjectInfo3dVision objects.
        currentSelection = in.readHashMap(ProjectInfo3dVision.class.getClassLoader());
        variants = in.readHashMap(ProjectInfo3dVision.class.getClassLoader());
    }
}
