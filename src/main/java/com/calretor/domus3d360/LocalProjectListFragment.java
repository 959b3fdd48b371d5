/*
 * Lists local projects in rows showing the description, "by" plus the company name, a preview
 * image read from local storage and a like button visible only to authenticated users. Detail and
 * like clicks reach the hosting activity through OnLocalProjectListFragmentListener; if the
 * activity does not implement it, a fallback listener logs and toasts an error on each click. Rows
 * come from the adapter installed in initAdapter, and newInstance seeds the project list.
 */
package com.calretor.domus3d360;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretor.domus3d360.dataPersistence.FilesHelper;
import com.calretor.domus3d360.dataPersistence.Preferences;
import com.calretor.domus3d360.project.LocalProject;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * A {@link ProjectListFragment} listing local projects
 */
public class LocalProjectListFragment extends ProjectListFragment<LocalProject>
{
    /**
     * Prefix for the author line, so a company name of X shows as "by X".
     */
    private static final String BY = "by ";
    private OnLocalProjectListFragmentListener listener;

    /**
     * Set of callbacks to the Activity that holds the LocalProjectListFragment
     */
    public interface OnLocalProjectListFragmentListener
    {
        void onLocalProjectInfoClick(LocalProject project);
        void onLocalProjectLikeClick(LocalProject project);
    }

    /**
     * Get a new ProjectListFragment to handle list of {@code List<LocalProject>}
     * @param projects the model for the fragment (ie: {@code LocalProject})
     * @return a fragment showing the given {@code LocalProject} list
     */
    public static ProjectListFragment newInstance(List<LocalProject> projects)
    {
        // The list is set on the new instance before any transaction adds it.
        LocalProjectListFragment plf = new LocalProjectListFragment();
        plf.setProjects(projects);
        return plf;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host activity receives clicks directly when it implements the interface.
        if(context instanceof OnLocalProjectListFragmentListener)
        {
            listener = (OnLocalProjectListFragmentListener) context;

        }
        else
        {
            // Otherwise a fallback listener reports an error on each click, so rows never call a
            // null listener.
            listener = new OnLocalProjectListFragmentListener()
            {
                private void showError()
                {
                    Log.e(
                            LocalProjectListFragment.class.getName(),
                            "Calling activity should implements "
                                    + OnLocalProjectListFragmentListener.class.getName());
                    Toast.makeText(getContext(), "ERROR: Calling activity should implements OnProjectPropertiesListener", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onLocalProjectInfoClick(LocalProject project)
                {
                    showError();
                }
                @Override
                public void onLocalProjectLikeClick(LocalProject project)
                {
                    showError();
                }
            };
        }
    }


    @Override
    protected void initAdapter()
    {
        // Installed through setAdapter; each row is then bound by LocalProjectAdapter.getView.
        setAdapter(new LocalProjectAdapter(getActivity()));
        Log.d("ProjectListFragment", "Creating LocalProject adapter");
    }

    private class LocalProjectAdapter extends ProjectListFragment<LocalProject>.ProjectAdapter
    {
        public LocalProjectAdapter(Context context) { super(context);}

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row is reused and only inflated when none is given; every field and
            // listener is set again below, so nothing from the earlier project survives.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_productlist_local, parent, false);
            }

            TextView description = convertView.findViewById(R.id.remote_list_description);
            TextView author = convertView.findViewById(R.id.remote_list_author);
            ImageView preview = convertView.findViewById(R.id.adapter_local_logo);

            View likeButton = convertView.findViewById(R.id.local_list_like);

            final LocalProject project = getItem(position);
            description.setText(project.getDescription());
            author.setText(BY + project.getCompanyName());

            // A missing preview file is logged and the row still binds, with no image, so a
            // recycled row does not keep the preview of the project shown before.
            try
            {
                // A new FilesHelper is built for every row bound.
                preview.setImageBitmap(new FilesHelper(getContext()).getManager().readImage(project.getLocalPreview()));
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                Log.e("LOCAL_PLIST_FRAGMENT","Can't access to the image");
                preview.setImageDrawable(null);
            }

            // Like button visibility follows the login state at the moment each row is bound.
            if (new Preferences(getContext()).isAuthenticated()) { likeButton.setVisibility(View.VISIBLE);}
            else { likeButton.setVisibility(View.GONE);}

            // Listeners capture this row's project and are replaced at each bind, so a recycled
            // row reports the project it now shows.
            likeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) { listener.onLocalProjectLikeClick(project);}
            });
            /**
             * Show details
             */
            convertView.findViewById(R.id.local_list_details).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onLocalProjectInfoClick(project);
                }
            });
            // Tapping the preview image opens the details just like the details button.
            convertView.findViewById(R.id.adapter_local_logo).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onLocalProjectInfoClick(project);
                }
            });

            return convertView;
        }
    }

}
