/*
 * Builds a single centred TextView as the fragment's whole view, with no layout resource and no
 * saved state.
 */
package com.calretor.domus3d360;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the text of the "message" argument, such as the wait or the no-projects message.
 */
public class MessageFragment extends Fragment {

    public static final String MESSAGE = "message";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        TextView message = new TextView(getContext());
        message.setGravity(Gravity.CENTER);
        // Arguments must be set before the view is created; without a bundle this line throws, and
        // a bundle without the key gives a null string.
        message.setText(getArguments().getString(MESSAGE));
        return message;
    }
}
