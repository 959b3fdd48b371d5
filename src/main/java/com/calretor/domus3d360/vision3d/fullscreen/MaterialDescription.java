/*
 * Builds one TextView per selected item, showing its description on a rounded background placed at
 * the item's balloon coordinates; the views are only created, not added to a parent.
 */
package com.calretor.domus3d360.vision3d.fullscreen;

import android.app.Activity;
import android.widget.TextView;

import com.calretor.domus3d360.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MaterialDescription {

    private List<TextView> textViews;
    private TextView textViewRow;

    public List<TextView>createTextView(Collection<ProjectInfo3dVision> selectedItems, Activity activity) {

        textViews = new ArrayList<>();
        for (ProjectInfo3dVision item: selectedItems) {
            int pointX = item.getBalloonX();
            int pointY = item.getBalloonY();
            textViewRow = new TextView(activity);
            textViewRow.setText(item.getItemDescription());
            textViewRow.setBackgroundResource(R.drawable.rounded_corner);
            // setX and setY take pixels, so the balloon values are used as pixel positions.
            textViewRow.setX(pointX);
            textViewRow.setY(pointY);

            textViews.add(textViewRow);
        }

        return textViews;
    }
}
