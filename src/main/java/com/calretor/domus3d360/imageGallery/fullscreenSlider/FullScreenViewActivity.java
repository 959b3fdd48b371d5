/*
 * Builds a ViewPager in code and pages it over the file paths passed in the intent. Each page's
 * bitmap is decoded only when the pager instantiates that page, and pages that leave the pager's
 * window are removed from the container. The start page comes from the position extra and defaults
 * to the first.
 */
package com.calretor.domus3d360.imageGallery.fullscreenSlider;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows the images of the "imagePaths" extra full screen, one page each, starting at "position".
 */
public class FullScreenViewActivity extends AppCompatActivity {

    public static final String IMAGE_PATHS = "imagePaths";
    public static final String POSITION = "position";

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<String> imagePaths = getIntent().getStringArrayListExtra(IMAGE_PATHS);

        viewPager = new ViewPager(this);
        // A view needs an id for its state, such as the current page, to be saved and restored
        // when the activity is recreated.
        viewPager.setId(View.generateViewId());
        setContentView(viewPager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imagePaths.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are keyed by the ImageView itself, so instantiateItem must return the same
                // view it added to the container.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(FullScreenViewActivity.this);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // decodeFile returns null for a path it cannot decode, which leaves that page
                // blank.
                image.setImageBitmap(BitmapFactory.decodeFile(imagePaths.get(position)));
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        viewPager.setCurrentItem(getIntent().getIntExtra(POSITION, 0));
    }
}
