/*
 * Shows a 3D vision project full screen and lets the user try material variants on its colour
 * areas. The project path comes from the intent extra or the saved state, and the first project
 * folder's TalkImage.xml is parsed into a D3dvProject held for the activity's lifetime. The scene
 * fragment reports a tapped colour, which opens a horizontal list of variants for that area. The
 * list fragment reports a chosen variant, which is stored in the project and drawn by the scene.
 * Menu items toggle the marker and the material text, or email a PNG capture of the scene with the
 * current selection.
 */
package com.calretor.domus3d360.vision3d.fullscreen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretor.domus3d360.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * D3d vision activity
 */
public class Vision3dActivity extends AppCompatActivity implements HorizontalListViewFragment.Callbacks,
        D3dVisionSceneFragment.Callbacks {
    /**
     * Same key is read from the launch intent extras and from the saved-state bundle, so both must
     * carry the project root path under it.
     */
    private final String PROJECT_DIR_PATH_KEY = "VISION3D_PATH";

    /**
     * Last drawing-cache capture of the scene container, returned by getBitmapfromLayout and
     * written to the screenshot file when sharing.
     */
    private Bitmap bitmapCaptured;
    private FrameLayout frameLayout;
    private ColorUtility colorUtils;
    private MaterialDescription materialDescription;
    /**
     * Parsed project; it keeps the selected variant per colour area, which the text, email and
     * selection callbacks all read or update.
     */
    private D3dvProject d3dvProject;
    private D3dvXmlParsing d3dvXmlParsing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String rootProjectPath;

        setContentView(R.layout.activity_vision3d);
        Toolbar toolbar = findViewById(R.id.toolbar3dvision);
        setSupportActionBar(toolbar);
        // A null title leaves the toolbar with only the menu items.
        getSupportActionBar().setTitle(null);

        // On recreation the path comes from the bundle written in onSaveInstanceState; otherwise
        // it must come from the launch intent.
        if (savedInstanceState != null) {
            rootProjectPath = (String) savedInstanceState.getSerializable(PROJECT_DIR_PATH_KEY);
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                Log.e("3DvisionActivity", PROJECT_DIR_PATH_KEY + " must be send has intext extra");
                onUnmanagebleErrorExit();
                // finish() does not stop onCreate, so the return keeps the code below from running
                // without a path.
                return;
            }
            rootProjectPath = extras.getString(PROJECT_DIR_PATH_KEY);
        }

        materialDescription = new MaterialDescription();
        colorUtils = new ColorUtility();
        // Must exist before loadProject, which parses through it.
        d3dvXmlParsing = new D3dvXmlParsing();

        try {
            d3dvProject = loadProject(rootProjectPath);
            FragmentManager fm = getSupportFragmentManager();
            D3dVisionSceneFragment fragment = D3dVisionSceneFragment.newInstance(d3dvProject);

            // Add the fragment to the 'sceneContainer' FrameLayout
            fm.beginTransaction().add(R.id.sceneContainer, fragment)
                    .commit();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure to load or parse the project closes the activity with the error toast
            // rather than showing an empty scene.
            onUnmanagebleErrorExit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Re-reads the launch intent, so the saved value is always the path the activity was
        // started with.
        outState.putSerializable(PROJECT_DIR_PATH_KEY, getIntent().getStringExtra(PROJECT_DIR_PATH_KEY));
    }

    @Override
    public void onVariantError(ProjectInfo3dVision variant) {
        onUnmanagebleErrorExit();
    }

    @Override
    public void onBackgroundError() {
        onUnmanagebleErrorExit();
    }

    /**
     * End of activity, no return back possible after call of this method, can use in case we had
     * unregularity
     */
    private void onUnmanagebleErrorExit() {
        Toast.makeText(this, getString(R.string.d3dvision_project_loading_error), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Takes the entry at index 0 of the root folder's listing as the project folder and parses its
     * TalkImage.xml; the resulting path is root/<first entry>/TalkImage.xml.
     */
    private D3dvProject loadProject(String rootProjectPath) throws Exception {
        File rootFolder = new File(rootProjectPath);
        File[] projects = rootFolder.listFiles();
        File projectXmlFile = new File(rootProjectPath + File.separator + projects[0].getName() + File.separator + "TalkImage.xml");
        return d3dvXmlParsing.parse(projectXmlFile);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.vision3d_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The scene fragment is fetched from sceneContainer each time, so the menu actions work on
        // whatever instance is attached there.
        D3dVisionSceneFragment fragment = ((D3dVisionSceneFragment) getSupportFragmentManager()
                .findFragmentById(R.id.sceneContainer));
        switch (item.getItemId()) {

            case R.id.nav_finger: {
                fragment.toogleMarker();
                return true;
            }

            case R.id.nav_cart: {
                List<TextView> textViews = materialDescription.createTextView(d3dvProject.getCurrentSelection().values(), this);
                // Toggle: when the text is hidden, views are built from the current selection and
                // added; otherwise the shown text is removed and the built views go unused.
                if (fragment.isTextHidden()) {
                    fragment.addTextViewToLayout(textViews);
                } else {
                    fragment.removeTextToLayout();
                }
                return true;
            }


            case R.id.nav_mail: {

                // it is needed for creating a bitmap of the layout
                Bitmap bitmap = getBitmapfromLayout();

                File imagePath = d3dvProject.getScreenShot();
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(imagePath);
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                D3dVisionEmailShareTemplateBuilder templateEmail = new D3dVisionEmailShareTemplateBuilder();
                // The authority is the package name plus ".provider", which has to match a
                // FileProvider declared for the app so the screenshot file can be exposed as a
                // content URI.
                Uri pictUri = FileProvider.getUriForFile(
                        this,
                        getApplicationContext().getPackageName() + ".provider",
                        d3dvProject.getScreenShot()
                );
                Intent shareEmail = templateEmail.build(
                        getString(R.string.EMAIL_3DVISION_SUBJECT, getString(R.string.app_name)),
                        pictUri,
                        d3dvProject.getCurrentSelection().values(),
                        getString(R.string.MAIL_SIGNATURE) + " " + getString(R.string.app_name));
                // Lets the receiving mail app read the content URI for the attached screenshot.
                shareEmail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(shareEmail);

                return true;
            }


            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This method returns a BITMAP from a LAYOUT
     */
    public Bitmap getBitmapfromLayout() {
        if (bitmapCaptured != null) {
            frameLayout.removeView(frameLayout);
        }

        // Captures the whole sceneContainer, so the rendered scene and any text views added to it
        // appear in the image.
        frameLayout = findViewById(R.id.sceneContainer);

        frameLayout.setDrawingCacheEnabled(true);
        frameLayout.buildDrawingCache();
        bitmapCaptured = frameLayout.getDrawingCache();
        return bitmapCaptured;
    }

    /**
     * Selected item (in the list of the variants of the selected color area (called by HorizontalListViewFragment)
     */
    @Override
    public void selectedItem(ProjectInfo3dVision item) {
        // Records the choice under the variant's own hex colour area before redrawing, so later
        // text and email reflect it.
        d3dvProject.setSelectedVariantForColorArea(item.getHexColor(), item);
        D3dVisionSceneFragment fragment = ((D3dVisionSceneFragment) getSupportFragmentManager()
                .findFragmentById(R.id.sceneContainer));
        // Hides the marker before drawing the chosen variant.
        fragment.hideMarker();
        fragment.draw(item);
    }

    /**
     * Selected color square on the layout to dysplay the associated material description (called by D3dVisionSceneFragment)
     */
    @Override
    public void selectedColor(int color) {
        //add to the fragment transaction the D3dVision fragment etd Horizontal
        FragmentManager fm = getSupportFragmentManager();
        D3dVisionSceneFragment fragmentD3dVision = ((D3dVisionSceneFragment) fm
                .findFragmentById(R.id.sceneContainer));
        Fragment fragmentHorizontalListView = fm.findFragmentById(R.id.fragmentContainer);

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Color.red/green/blue give 0 to 255 and %02X pads to two uppercase digits, dropping
        // alpha; for example 0xFF1A2B3C becomes "1A2B3C", the form used for colour area keys.
        String hex = String.format("%02X%02X%02X", red, green, blue);

        // An open variant list is removed on any tap, so tapping again closes it, and tapping a
        // white area closes it without opening a new one.
        if (fragmentHorizontalListView != null) {
            fm.beginTransaction().remove(fragmentHorizontalListView).commit();
        }

        // Test if it is a white background
        if (!isNoColorArea(hex)) {
            ArrayList<ProjectInfo3dVision> variants;
            variants = d3dvProject.getVariantsByColorArea(hex);

            // When the exact hex has no variants, the nearest known colour area is used, which
            // covers pixels whose colour differs slightly from an area key.
            if (variants == null || variants.isEmpty()) {
                variants = d3dvProject.getVariantsByColorArea(
                        getNearColorArea(red, green, blue, d3dvProject.getColorAreas())
                );
            }

            // A list is only opened when none was showing; with one already open, the tap only
            // closes it.
            if (fragmentHorizontalListView == null) {
                HorizontalListViewFragment fragment = HorizontalListViewFragment.newInstance(variants);
                // add the fragment to the 'fragmentContainer' FrameLayout
                fm.beginTransaction().add(R.id.fragmentContainer, fragment)
                        .commit();

                // The material text is removed when the variant list opens.
                if (!fragmentD3dVision.isTextHidden()) {
                    fragmentD3dVision.removeTextToLayout();
                }
            } else {
                fm.beginTransaction().remove(fragmentHorizontalListView).commit();
            }
        }

    }

    /**
     * "FEFEFE" and "FFFFFF" both count as background with no colour area.
     */
    private boolean isNoColorArea(String hex) {
        return (hex.equals("FEFEFE") || hex.equals("FFFFFF"));
    }

    /**
     * Get the color area nearest (Euclidean RGB distance) to the input color given into parameter
     *
     * @param red   Red component of RGB color
     * @param green Green component of RGB color
     * @param blue  Blue component of RGB color
     * @param areas Areas given to select the near area
     * @return the area the near color belong
     */
    private String getNearColorArea(int red, int green, int blue, Set<String> areas) {
        // A distance of -1 marks that no area has been measured yet, since real distances are
        // never negative.
        double previousEuclideanDistance = -1;
        String selectedArea = null;

        for (String area : areas) {
            double euclideanDistance
                    = Math.sqrt(
                    Math.pow((colorUtils.getRed(area) - red), 2)
                            + Math.pow((colorUtils.getGreen(area) - green), 2)
                            + Math.pow((colorUtils.getBlue(area) - blue), 2));

            // With <=, a tie goes to the area met later in the set's iteration. Example: for (250,
            // 0, 0) against "FF0000" and "00FF00", the distances are 5 and about 353.6, so
            // "FF0000" is chosen.
            if (previousEuclideanDistance == -1 || euclideanDistance <= previousEuclideanDistance) {
                previousEuclideanDistance = euclideanDistance;
                selectedArea = area;
            }
        }

        // Returns null when the set is empty.
        return selectedArea;
    }
}
