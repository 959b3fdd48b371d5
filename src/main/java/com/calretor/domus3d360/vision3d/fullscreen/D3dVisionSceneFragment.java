/*
 * onCreateView decodes the background and the rgb map once. It keeps a mutable ARGB copy of the
 * background as the scene and the map's pixels scaled to the scene's size, then paints every
 * currently selected variant into the scene. Later draw calls paint into the same scene, so
 * painting accumulates. The hosting activity must implement Callbacks: onAttach casts it and
 * onDetach clears it.
 */
package com.calretor.domus3d360.vision3d.fullscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the room picture with the selected variant of each colour area painted over it. The rgb
 * map tells the areas apart: a variant is painted only where the map has its area's colour, and a
 * tap reports the map's colour under the finger. The marker image and the description labels are
 * layers above the picture.
 */
public class D3dVisionSceneFragment extends Fragment {

    private static final String ARG_PROJECT = "d3dv_project";

    public interface Callbacks {
        void onVariantError(ProjectInfo3dVision variant);
        void onBackgroundError();
        void selectedColor(int color);
    }

    /**
     * Valid only between onAttach and onDetach.
     */
    private Callbacks callbacks;
    private D3dvProject project;
    private ColorUtility colorUtils = new ColorUtility();
    /**
     * The background with the variants painted over it, and the rgb map at the same size.
     */
    private Bitmap scene;
    /**
     * The rgb map's ARGB pixels, stored row by row at scene width, so index y * width + x
     * addresses the same point in the map and in the scene.
     */
    private int[] rgbPixels;
    private ImageView sceneView;
    private ImageView markerView;
    private FrameLayout textLayer;

    public static D3dVisionSceneFragment newInstance(D3dvProject project) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_PROJECT, project);
        D3dVisionSceneFragment fragment = new D3dVisionSceneFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host does not implement Callbacks.
        callbacks = (Callbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        project = getArguments().getParcelable(ARG_PROJECT);
        FrameLayout root = new FrameLayout(getContext());
        sceneView = addLayer(root, new ImageView(getContext()));
        markerView = addLayer(root, new ImageView(getContext()));
        textLayer = addLayer(root, new FrameLayout(getContext()));

        Bitmap background = BitmapFactory.decodeFile(project.getBackgroundImage().getPath());
        Bitmap rgb = BitmapFactory.decodeFile(project.getRgb().getPath());
        // If either image is missing, the empty layers are returned and no touch listener is set,
        // because scene and rgbPixels stay unset.
        if (background == null || rgb == null) {
            callbacks.onBackgroundError();
            return root;
        }
        // A decoded bitmap is immutable, so draw needs this mutable ARGB_8888 copy for setPixels.
        scene = background.copy(Bitmap.Config.ARGB_8888, true);
        // Must come after the scene is created, because the map is scaled to the scene's width and
        // height.
        rgbPixels = pixelsAtSceneSize(rgb);
        markerView.setImageBitmap(BitmapFactory.decodeFile(project.getMarker().getPath()));
        sceneView.setImageBitmap(scene);
        for (ProjectInfo3dVision selected : project.getCurrentSelection().values()) {
            draw(selected);
        }

        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the first touch of a gesture counts, and a zero-sized view is rejected
                // before the division below.
                if (event.getAction() != MotionEvent.ACTION_DOWN || v.getWidth() == 0 || v.getHeight() == 0) {
                    return false;
                }
                // The layers are stretched over the whole view, so view coordinates scale
                // linearly to the picture's.
                int x = Math.min(scene.getWidth() - 1, (int) (event.getX() * scene.getWidth() / v.getWidth()));
                // Example: a 1000-pixel-wide scene in a 500-pixel view maps x = 250.4 to 500. A
                // touch on the far edge gives 1000, which min clamps to 999.
                int y = Math.min(scene.getHeight() - 1, (int) (event.getY() * scene.getHeight() / v.getHeight()));
                // The raw map pixel, alpha included, goes to the host.
                callbacks.selectedColor(rgbPixels[y * scene.getWidth() + x]);
                return true;
            }
        });
        return root;
    }

    private <V extends View> V addLayer(FrameLayout root, V layer) {
        // FIT_XY is the stretch that the touch mapping assumes; any other scale type would
        // misplace taps.
        if (layer instanceof ImageView) {
            ((ImageView) layer).setScaleType(ImageView.ScaleType.FIT_XY);
        }
        root.addView(layer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layer;
    }

    private int[] pixelsAtSceneSize(Bitmap image) {
        // With filtering off, scaling samples the nearest pixel, so map colours are copied exactly
        // and no blended colours appear at the borders between areas.
        Bitmap scaled = Bitmap.createScaledBitmap(image, scene.getWidth(), scene.getHeight(), false);
        int[] pixels = new int[scene.getWidth() * scene.getHeight()];
        scaled.getPixels(pixels, 0, scene.getWidth(), 0, 0, scene.getWidth(), scene.getHeight());
        return pixels;
    }

    /**
     * Paints the variant over the picture where the rgb map has the variant's area colour.
     */
    public void draw(ProjectInfo3dVision variant) {
        Bitmap image = BitmapFactory.decodeFile(variant.getImgVariantePath());
        if (image == null) {
            callbacks.onVariantError(variant);
            return;
        }
        String area = variant.getHexColor();
        int areaColor = Color.rgb(colorUtils.getRed(area), colorUtils.getGreen(area), colorUtils.getBlue(area));
        int[] variantPixels = pixelsAtSceneSize(image);
        int[] scenePixels = new int[variantPixels.length];
        scene.getPixels(scenePixels, 0, scene.getWidth(), 0, 0, scene.getWidth(), scene.getHeight());
        for (int i = 0; i < scenePixels.length; i++) {
            // Color.rgb gives an opaque colour, so OR-ing in 0xFF000000 ignores the map's alpha;
            // for example, the map pixel 0x80FF0000 matches the area colour 0xFFFF0000.
            if ((rgbPixels[i] | 0xFF000000) == areaColor) {
                // Only matching pixels are replaced, so variants already painted in other areas
                // stay in place.
                scenePixels[i] = variantPixels[i];
            }
        }
        scene.setPixels(scenePixels, 0, scene.getWidth(), 0, 0, scene.getWidth(), scene.getHeight());
        // The ImageView already shows this same bitmap, so invalidating the view is enough to
        // redraw the change.
        sceneView.invalidate();
    }

    public void hideMarker() {
        markerView.setVisibility(View.GONE);
    }

    public void toogleMarker() {
        markerView.setVisibility(markerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public boolean isTextHidden() {
        return textLayer.getChildCount() == 0;
    }

    public void addTextViewToLayout(List<TextView> textViews) {
        for (TextView textView : textViews) {
            textLayer.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void removeTextToLayout() {
        textLayer.removeAllViews();
    }
}
