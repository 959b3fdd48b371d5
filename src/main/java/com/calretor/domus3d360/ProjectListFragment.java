/*
 * Abstract grid of projects whose adapter reads the fragment's current list on every call, so
 * replacing the list through setProjects and notifying the adapter is enough to refresh the grid.
 * Subclasses supply the row views and, in initAdapter, pass their adapter to setAdapter.
 * onCreateView calls initAdapter before binding that adapter to the grid.
 */
package com.calretor.domus3d360;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.calretor.domus3d360.project.Project;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public abstract class ProjectListFragment<P extends Project> extends Fragment {

    private List<P> projects;
    private ProjectAdapter adapter;

    protected void setAdapter(ProjectAdapter pAdapter){
        adapter = pAdapter;
    }

    public void setProjects(List<P> projects){
        // Before onCreateView the adapter may still be null, so the list is only stored here and
        // the grid reads it once it binds.
        this.projects = projects;
        if(adapter!=null)
            adapter.notifyDataSetChanged();
    }
    protected List<P> getProjects(){
        return projects;
    }

    protected abstract void initAdapter();
    protected abstract class ProjectAdapter extends BaseAdapter{

        private Context context;

        public ProjectAdapter(Context pcontext){
            context = pcontext;
        }

        protected Context getContext(){
            return context;
        }

        private List<P> getList(){
            return ProjectListFragment.this.getProjects();
        }

        @Override
        public int getCount() {
            // Requires setProjects to have been called with a non-null list before the grid asks
            // for its count.
            return getList().size();
        }

        @Override
        public P getItem(int position) {
            return getList().get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Keeps this instance, and with it the project list, across configuration changes.
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.fragment_project_list, container, false);
        initAdapter();
        GridView myGrid = view.findViewById(R.id.projectListGrid);
        myGrid.setAdapter(adapter);
        return view;
    }
}
