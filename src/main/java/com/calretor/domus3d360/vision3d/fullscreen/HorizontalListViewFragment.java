/*
 * Shows a horizontal strip of preview images for a list of ProjectInfo3dVision and reports a
 * tapped item to the hosting activity. The list goes through the fragment arguments: newInstance
 * stores it, onCreate reads it back, and onCreateView hands it to an Adapter. Each ViewHolder
 * holds the item it last bound plus the Callbacks captured when the view was built, so a click
 * reaches the activity without passing through the fragment.
 */
package com.calretor.domus3d360.vision3d.fullscreen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calretor.domus3d360.R;

import java.util.ArrayList;

public class HorizontalListViewFragment extends Fragment {

    public static final String EXTRA_ITEM_LIST = "com.calretor.domus3d360.vision3d.fullscreen.item_list";

    /**
     * Replaced in onCreate by the list from the arguments.
     */
    private ArrayList<ProjectInfo3dVision> listitems = new ArrayList<>();
    private Callbacks callbacks;

    public interface Callbacks {
        void selectedItem(ProjectInfo3dVision item);
    }

    /**
     * Use this factory, because onCreate reads the list from the arguments it sets.
     */
    public static HorizontalListViewFragment newInstance(ArrayList<ProjectInfo3dVision> itemList) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(EXTRA_ITEM_LIST, itemList);

        HorizontalListViewFragment fragment = new HorizontalListViewFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callbacks, or this cast throws ClassCastException.
        callbacks = (Callbacks)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listitems = getArguments().getParcelableArrayList(EXTRA_ITEM_LIST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=  inflater.inflate(R.layout.fragment_vision3d,container,false);
        RecyclerView recyclerView = v.findViewById(R.id.cardView);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getActivity());
        horizontalLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // An empty list leaves the RecyclerView without an adapter, so it shows nothing.
        boolean hasItems = recyclerView!=null && listitems.size()>0;
        if(hasItems)
            recyclerView.setAdapter(new Adapter(listitems, callbacks));
        recyclerView.setLayoutManager(horizontalLayoutManager);

        return v;
    }

    public class Adapter extends RecyclerView.Adapter<ViewHolder> {
        private ArrayList<ProjectInfo3dVision> list;
        private Callbacks callbacks;

        public Adapter(ArrayList<ProjectInfo3dVision> data, Callbacks callbacks) {
            list = data;
            this.callbacks = callbacks;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycle_items,viewGroup,false);
            return new ViewHolder(v, callbacks);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            ImageView coverImage = viewHolder.getCoverImageView();
            ProjectInfo3dVision item = list.get(i);
            // Setting the item on every bind keeps a recycled holder reporting the item it now
            // shows.
            viewHolder.setItem(item);
            String imagePreview = item.getPreview();
            // The preview path is built by D3dvXmlParsing; decodeFile returns null for an
            // unreadable file, which leaves the image empty.
            Bitmap bitmapPreview = BitmapFactory.decodeFile(imagePreview);
            coverImage.setImageBitmap(bitmapPreview);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }
    /**
     * The whole card view is clickable, and this holder is its listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private ImageView coverImageView;
        private Callbacks callbacks;
        private ProjectInfo3dVision item;

        public ViewHolder(View v, Callbacks callbacks) {
            super(v);
            this.callbacks = callbacks;
            coverImageView= v.findViewById(R.id.coverImageView);

            v.setOnClickListener(this);
        }
        public ImageView getCoverImageView()
        {
            return coverImageView;
        }

        @Override
        public void onClick(View v) {
            // Reports the item last bound to this holder.
            callbacks.selectedItem(item);
        }

        public void setItem(ProjectInfo3dVision item) {
            this.item = item;
        }
    }
}
