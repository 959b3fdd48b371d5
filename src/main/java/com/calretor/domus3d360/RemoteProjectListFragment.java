/*
 * Shows a list of remote projects, one row per project, with its description, author, download
 * count, rating, size, a download spinner and a preview image. The host context receives download
 * requests and requests for missing previews through OnRemoteProjectListListener; if it does not
 * implement it, a fallback listener only logs errors. The parent class gets its adapter from
 * initAdapter. When a preview file is ready later, the host can call setPreviewImage to fill the
 * given ImageView through that adapter.
 */
package com.calretor.domus3d360;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calretor.domus3d360.dataPersistence.FilesHelper;
import com.calretor.domus3d360.project.RemoteProject;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * Display a list of remote projects.
 * It uses a {@link RemoteProject} adapter to customize each element of the list
 */
public class RemoteProjectListFragment extends ProjectListFragment<RemoteProject> {

    /**
     * Set in onAttach and never null afterwards, because a logging fallback is used when the
     * context does not implement the interface.
     */
    private OnRemoteProjectListListener listener;
    private RemoteProjectAdapter adapter;

    public RemoteProjectListFragment() {
    }

    /**
     * The projects are stored before the fragment is attached, so the adapter can show them once
     * it is created.
     */
    public static ProjectListFragment newInstance(List<RemoteProject> projects) {
        RemoteProjectListFragment plf = new RemoteProjectListFragment();
        plf.setProjects(projects);
        return plf;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnRemoteProjectListListener) {
            listener = (OnRemoteProjectListListener) context;
        }else {
            // Without this fallback, getView and the row click handler would dereference a null
            // listener.
            listener = new OnRemoteProjectListListener() {
                @Override
                public void downloadRemoteProject(RemoteProject project) {
                    Log.e(RemoteProjectListFragment.class.toString(), "Error: InterfaceListener not implemented");
                }

                @Override
                public void onMissingProjectPreview(RemoteProject project, ImageView preview) {
                    Log.e(RemoteProjectListFragment.class.toString(), "Error: InterfaceListener not implemented");
                }
            };
        }

    }

    /**
     * The adapter is null until initAdapter has run, so a call made before then does nothing.
     */
    public void setPreviewImage(ImageView preview, RemoteProject project) {
        if (adapter != null) {
            adapter.setPreviewImage(preview, project);
        }
    }

    @Override
    protected void initAdapter() {
        adapter = new RemoteProjectAdapter(getActivity());
        setAdapter(adapter);
        Log.d("ProjectListFragment", "Creating RemoteProject adapter");
    }

    /**
     * Personalized {@link ProjectAdapter} for remote project.
     * It exposes different information respect to a {@link LocalProject}
     */
    private class RemoteProjectAdapter extends ProjectListFragment<RemoteProject>.ProjectAdapter {

        private FilesHelper filesHelper;

        public RemoteProjectAdapter(Context context) {
            super(context);
            filesHelper = new FilesHelper(context);
        }

        /**
         * Builds a new FilesHelper from the adapter context and decodes the project's local
         * preview file. If the file cannot be opened, the error is logged and the ImageView keeps
         * whatever image it already showed.
         */
        public void setPreviewImage(ImageView preview, RemoteProject project) {
            try {
                preview.setImageBitmap(new FilesHelper(getContext()).getManager().readImage(project.getLocalPreview()));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e("LOCAL_PLIST_FRAGMENT", "Can't access to the image");
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused, so every field below is reset on each call to avoid
            // showing another project's data.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_productlist_remote, parent, false);
            }

            // Get the view's component
            TextView description    = convertView.findViewById(R.id.remote_list_description);
            TextView author         = convertView.findViewById(R.id.remote_list_author);
            TextView ndownloads     = convertView.findViewById(R.id.remote_list_ndownloads);
            TextView likes          = convertView.findViewById(R.id.remote_list_likes);
            TextView downloadSize   = convertView.findViewById(R.id.remote_list_downloadSize);
            ImageView preview       = convertView.findViewById(R.id.adapter_remote_logo);
            final ProgressBar progressBar = convertView.findViewById(R.id.list_remote_downloadProgress);

            final RemoteProject project  = getItem(position);

            description.setText(project.getDescription());
            // Prefixes the company name with BY, giving "by " followed by the name.
            author.setText(BY + project.getCompanyName());
            ndownloads.setText(Integer.toString(project.getnDownloads()));
            // A rating of zero hides the likes label. INVISIBLE keeps its space, so the row layout
            // does not shift.
            if (project.getRating() == 0)
                likes.setVisibility(View.INVISIBLE);
            else {
                likes.setVisibility(View.VISIBLE);
                likes.setText(Integer.toString(project.getRating()));
            }
            downloadSize.setText(project.getProjectSizeMB() + " MB");

            // The spinner follows isDownloading, so a recycled row does not keep the spinner of an
            // earlier project.
            if (project.isDownloading())
                progressBar.setVisibility(View.VISIBLE);
            else
                progressBar.setVisibility(View.INVISIBLE);

            // If no preview file exists on disk, the host is asked to get it and is handed this
            // row's ImageView. Otherwise the image is read at once.
            if (!filesHelper.getManager().openFile(project.getLocalPreview()).exists()){
                listener.onMissingProjectPreview(project, preview);
            }else {
                setPreviewImage(preview, project);
            }

            // link listener to the view
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    project.startDownload();
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(true);
                    listener.downloadRemoteProject(getItem(position));
                }
            });
            return convertView;
        }
    }

    public interface OnRemoteProjectListListener {
        void downloadRemoteProject(RemoteProject project);
        void onMissingProjectPreview(RemoteProject project, ImageView preview);
    }

    /**
     * Prefix put before the company name in the author field.
     */
    private static final String BY = "by ";
}
