/*
 * Shows a local project's details and its attachments, and turns each attachment into a row that
 * opens the matching viewer. get builds the fragment around a project. onCreateView fills in name,
 * company, date and size, loads the company logo, binds an AttachmentAdapter, caps the list height
 * and wires the buttons to an OnProjectPropertiesListener set in onAttach. The adapter folds all
 * virtual-navigation images into one gallery row appended last. getView picks an icon and a click
 * action by file type: the external file opener, the web viewer, the cardboard or Unity
 * activities, the 3D vision activity or a fullscreen image slider. Touch listeners stop enclosing
 * ScrollViews from taking scroll gestures away from the list.
 */
package com.calretor.domus3d360;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretor.domus3d360.dataPersistence.FilesHelper;
import com.calretor.domus3d360.dataPersistence.fileSystem.FilesManager;
import com.calretor.domus3d360.imageGallery.fullscreenSlider.FullScreenViewActivity;
import com.calretor.domus3d360.project.LocalProject;
import com.calretor.domus3d360.project.ProjectAttachment;
import com.calretor.domus3d360.project.ProjectAttachmentGallery;
import com.calretor.domus3d360.project.ProjectAttachmentVirtualTour;
import com.calretor.domus3d360.utilities.FileOpener;
import com.calretor.domus3d360.vision3d.fullscreen.Vision3dActivity;
import com.calretor.domus3dviewer.navigation3d.UnityPlayerActivity;
import com.calretor.domus3dviewer.panostereo.CardboardActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * This fragment shows a local project attachments
 */
public class ProjectPropertiesFragment extends Fragment {

    /**
     * Set only through get; it stays null when the fragment is created any other way, and
     * onCreateView then returns the bare layout.
     */
    private LocalProject project;
    private ListView listFiles;
    /**
     * Assigned in onAttach, which the fragment lifecycle runs before onCreateView, so the button
     * and row click handlers find it set.
     */
    private OnProjectPropertiesListener listener;

    /**
     * Factory used instead of the constructor. The project travels through a field, not the
     * fragment arguments, so it is not restored if the system recreates the fragment.
     */
    public static ProjectPropertiesFragment get(LocalProject proj){
        ProjectPropertiesFragment propertiesFragment = new ProjectPropertiesFragment();
        propertiesFragment.setProject(proj);
        return propertiesFragment;
    }

    /**
     * Sizes the list to show at most maxRow rows so it can sit inside a scrolling parent. Each of
     * the first maxRow rows is built and measured unconstrained and their heights are summed; then
     * the dividers between shown rows and the vertical padding are added. Example: maxRow 3, five
     * rows 100 px tall, divider 2 px, padding 8 px top and bottom gives 300 + 2 × 2 + 16 = 320 px.
     * With no rows only the padding remains, because the divider count is clamped at zero.
     */
    private static void setListViewHeightBasedOnChildren(int maxRow, ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            if(i >= maxRow)
                break;
            view = listAdapter.getView(i, null, listView);
            // Measure specs of 0 mean unspecified, so each row reports its natural height.
            view.measure(0, 0);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams par = listView.getLayoutParams();
        par.height = totalHeight + (listView.getDividerHeight() * Math.max(0, Math.min(listAdapter.getCount(), maxRow) - 1)) + listView.getPaddingBottom() + listView.getPaddingTop();
        listView.setLayoutParams(par);
    }

    private void setProject(LocalProject project) {
        this.project = project;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_project_properties, container, false);
        listFiles = view.findViewById(R.id.projectProperties_files);
        // Here the list is both the view that gets touched and the starting point of the walk up
        // to ScrollView ancestors.
        makeMyScrollSmart(listFiles, listFiles); // If on the bottom -> Scroll the list, not the parent.
        if (project != null) {
            Log.d("PROJECT_PROPERTIES", "Project keycode: " + project.getKeycode());
            Log.d("PROJECT_PROPERTIES", "Project id: " + project.getProject_id());
            TextView projectName = view.findViewById(R.id.projectProperties_projectName);
            TextView projectAuthor = view.findViewById(R.id.projectProperties_projectAuthor);
            TextView projectDetails = view.findViewById(R.id.projectProperties_projectDetails);
            ImageView image = view.findViewById(R.id.projectProperties_image);
            ListView attachmentsList = view.findViewById(R.id.projectProperties_files);

            projectName.setText(project.getDescription());
            projectAuthor.setText(project.getCompanyName());
            // Reads as the LAST_UPDATE label, then the modification date in the short locale
            // format, then the project size in MB in parentheses.
            projectDetails.setText(getString(R.string.LAST_UPDATE) + " " + DateFormat.getDateInstance(DateFormat.SHORT).format(project.getParsedModificationDate()) + " (" + project.getProjectSizeMB() + "MB)");
            // A missing image file, or a null anywhere along the logo lookup, leaves the image
            // view as inflated instead of failing the whole view.
            try {
                image.setImageBitmap(new FilesHelper(getContext()).getManager().readImage(project.getCompanyLogoFile().getLocalPath()));
            } catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
                Log.e("PROJECT_PROPS_FRAGMENT", "Can't access to the image", fnfe);
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
            // The project's local preview path is passed on as the gallery row's preview path.
            attachmentsList.setAdapter(new AttachmentAdapter(getActivity(), project.getLocalPreview(), project.getAttachments()));
            // Must run after setAdapter because the height is computed from the adapter's rows;
            // the row cap comes from an integer resource.
            setListViewHeightBasedOnChildren(getResources().getInteger(R.integer.project_properties_max_attachments_num), attachmentsList); // List height limited to a maximum number of rows

            view.findViewById(R.id.projectProperties_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete, close, rename and contact actions are only forwarded to the
                    // listener; this fragment changes nothing itself.
                    listener.onDeleteClicked(project);
                }
            });

            view.findViewById(R.id.projectProperties_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCloseClicked(project);
                }
            });

            view.findViewById(R.id.projectProperties_rename).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRenameClicked(project);
                }
            });

            view.findViewById(R.id.projectProperties_contactDesigner).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onContactDesignerClicked(project);
                }
            });

            // TODO: Remove this line by implementing the required functionality for these buttons
            view.findViewById(R.id.projectProperties_rename).setVisibility(View.GONE);
            view.findViewById(R.id.projectProperties_contactDesigner).setVisibility(View.GONE);

        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Uses the host activity as the listener when it implements the interface. Otherwise a
        // fallback listener is installed that logs and toasts an error for every button.
        if (context instanceof OnProjectPropertiesListener)
            listener = (OnProjectPropertiesListener) context;
        else {
            listener = new OnProjectPropertiesListener() {

                private void showError() {
                    Log.e(ProjectPropertiesFragment.class.getName(), "Calling activity should implements "+OnProjectPropertiesListener.class.getName());
                    Toast.makeText(ProjectPropertiesFragment.this.getContext(), "ERROR: Calling activity should implements OnProjectPropertiesListener", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onDeleteClicked(LocalProject project) {
                    showError();
                }

                @Override
                public void onRenameClicked(LocalProject project) {
                    showError();
                }

                @Override
                public void onContactDesignerClicked(LocalProject project) {
                    showError();
                }

                @Override
                public void onCloseClicked(LocalProject project) {
                    showError();
                }

                // With the fallback, virtual tours open straight in the web viewer because this
                // returns true.
                @Override
                public boolean canIOpenCardBoardViewer() {
                    return true;
                }
            };
        }
    }

    /**
     * Installs a touch listener on myScroll that, on press, release and cancel, asks every
     * ScrollView above parentView not to intercept the gesture. Returning false leaves the event
     * unconsumed, so the view's own scrolling and click handling still run.
     */
    private void makeMyScrollSmart(View myScroll, final View parentView) {
        myScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    requestDisallowParentInterceptTouchEvent(parentView, true);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    requestDisallowParentInterceptTouchEvent(parentView, true);
                }
                return false;
            }
        });
    }

    /**
     * Walks from view up through parents that are Views, calling
     * requestDisallowInterceptTouchEvent on each ScrollView it finds. The walk ends at the first
     * parent that is not a View, such as the window root.
     */
    private void requestDisallowParentInterceptTouchEvent(View view, Boolean disallowIntercept) {
        while (view.getParent() != null && view.getParent() instanceof View) {
            if (view.getParent() instanceof ScrollView) {
                view.getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
            }
            view = (View) view.getParent();
        }
    }

    private class AttachmentAdapter extends BaseAdapter{

        /**
         * Holds the rows in display order: every attachment that is not a virtual-navigation
         * image, in list order, followed by at most one gallery row.
         */
        private final List<ProjectAttachment> attachments;
        private final Context context;

        public AttachmentAdapter(Context c, String galleryPreviewPath, List<ProjectAttachment> list) {
            context = c;
            // getContext here is the fragment's, since the adapter defines none; the c argument is
            // kept for building the files manager and opening files.
            attachments = new ArrayList<>();
            // A project without attachments gets no gallery row, whatever the number given here.
            final ProjectAttachmentGallery gallery = new ProjectAttachmentGallery(list.isEmpty() ? 0 : list.get(0).getProjectNumber(), getContext().getString(R.string.IMAGE_GALLERY), galleryPreviewPath);
            // Both VIRTUALNAVIMAGE and LASTVIRTUALNAVIMAGE entries go into the gallery, so they
            // never get rows of their own. Example: a list of INFODOC, VIRTUALNAVIMAGE,
            // VIRTUALTOUR, LASTVIRTUALNAVIMAGE yields the rows INFODOC, VIRTUALTOUR and a gallery
            // holding the two images.
            for (ProjectAttachment elem : list)
                if (elem.getFileType() == ProjectAttachment.FileType.VIRTUALNAVIMAGE || elem.getFileType() == ProjectAttachment.FileType.LASTVIRTUALNAVIMAGE)
                    gallery.add(elem);
                else
                    attachments.add(elem);
            // An empty gallery adds no row, so a project without images shows only its other
            // attachments.
            if (gallery.size() > 0)
                attachments.add(gallery);
        }

        @Override
        public int getCount() {
            return attachments.size();
        }

        @Override
        public ProjectAttachment getItem(int position) {
            return attachments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // On a recycled row, each case below replaces the icon and click listener left over
            // from the previous position.
            if (convertView != null) {
                view = convertView;
            }
            else
                view = LayoutInflater.from(getContext()).inflate(R.layout.adapter_project_properties, parent, false);

            final ProjectAttachment projectAttachment = getItem(position);

            TextView description = view.findViewById(R.id.adapter_project_properties_attachment_description);
            ImageView image = view.findViewById(R.id.adapter_project_properties_attachment_image);
            description.setText(projectAttachment.getName());
            // A fresh FilesManager per row turns the attachment's stored paths into files when the
            // row is clicked.
            final FilesManager storageManager = new FilesHelper(context).getManager();
            // Each row also gets the touch listener, with the walk starting from the list rather
            // than from the row.
            makeMyScrollSmart(view, listFiles); // If on the bottom -> Scroll the list, not the parent.

            // The file type picks both the icon and what a click opens.
            switch (projectAttachment.getFileType()) {
                case NOTYPE:
                    image.setImageResource(R.drawable.project_info_generic_file);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Generic files are handed to FileOpener; an IOException is only
                                // printed, and the click does nothing visible.
                                FileOpener.openFile(context, storageManager.openFile(projectAttachment.getFilePath1()));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                case PAPERLAYOUT:
                    image.setImageResource(R.drawable.project_info_generic_file);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), WebViewerActivity.class);
                            // Paper layouts open in WebViewerActivity as a local file, with the
                            // absolute path resolved by storageManager as the URL.
                            intent.putExtra("connection_mode", "file://");
                            intent.putExtra("connection_url", storageManager.openFile(projectAttachment.getFilePath1()).getAbsolutePath());
                            startActivity(intent);
                        }
                    });
                    break;
                case VIRTUALTOUR:
                    image.setImageResource(R.drawable.project_info_pano);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // When the listener returns true the tour opens directly in the web
                            // viewer; otherwise a dialog offers the cardboard viewer (yes), the
                            // web viewer (no) or cancel.
                            if (listener.canIOpenCardBoardViewer()) {
                                Intent intent = new Intent(getContext(), WebViewerActivity.class);
                                intent.putExtra("connection_mode", "file://");
                                intent.putExtra("connection_url", storageManager.openFile(new ProjectAttachmentVirtualTour(projectAttachment).getVirtualTourExecutionFile()).getAbsolutePath());
                                // These four flags are passed the same way in the dialog's no
                                // branch below, so both routes open the tour with the same
                                // settings.
                                intent.putExtra("javascript", true);
                                intent.putExtra("overview", true);
                                intent.putExtra("files", true);
                                intent.putExtra("viewport", true);
                                startActivity(intent);
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setMessage(R.string.OPENMODE)
                                        .setCancelable(false).setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(getContext(), CardboardActivity.class);
                                        Log.w("UNITY VERSION", "version 2.2.0");
                                        // The cardboard viewer gets the tour's cardboard path, not
                                        // the execution file used by the web viewer.
                                        intent.putExtra("path", storageManager.openFile(new ProjectAttachmentVirtualTour(projectAttachment).getCardboardPath()).getAbsolutePath());
                                        startActivity(intent);
                                    }
                                }).setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(getContext(), WebViewerActivity.class);
                                        intent.putExtra("connection_mode", "file://");
                                        intent.putExtra("connection_url", storageManager.openFile(new ProjectAttachmentVirtualTour(projectAttachment).getVirtualTourExecutionFile()).getAbsolutePath());
                                        intent.putExtra("javascript", true);
                                        intent.putExtra("overview", true);
                                        intent.putExtra("files", true);
                                        intent.putExtra("viewport", true);
                                        startActivity(intent);
                                    }
                                }).setNeutralButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    });
                    break;
                case VIRTUALNAVVIDEO:
                    image.setImageResource(R.drawable.project_info_generic_file);
                    // Navigation videos, like info documents and generic files, go to FileOpener;
                    // only the icon differs.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                FileOpener.openFile(context, storageManager.openFile(projectAttachment.getFilePath1()));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                case INFODOC:
                    image.setImageResource(R.drawable.project_info_pdf);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                FileOpener.openFile(context, storageManager.openFile(projectAttachment.getFilePath1()));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                case PROTOBUFNAVDATA:
                    image.setImageResource(R.drawable.project_info_joystick);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), UnityPlayerActivity.class);
                            // PROTOBUFNAVDATA files go to UnityPlayerActivity by absolute path,
                            // under the path extra.
                            intent.putExtra("path", storageManager.openFile(projectAttachment.getFilePath1()).getAbsolutePath());
                            startActivity(intent);
                        }
                    });
                    break;
                case VISION3D:
                    image.setImageResource(R.drawable.project_info_fingerprint);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), Vision3dActivity.class);
                            // Vision 3D rows reuse the virtual-tour wrapper to find their folder
                            // and pass its absolute path as VISION3D_PATH.
                            intent.putExtra("VISION3D_PATH", storageManager.openFile(new ProjectAttachmentVirtualTour(projectAttachment).getVirtualTourFolder()).getAbsolutePath());
                            startActivity(intent);
                        }
                    });
                    break;
                case GALLERY:
                    image.setImageResource(R.drawable.project_info_gallery);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), FullScreenViewActivity.class);
                            // The slider starts at the first image. The cast relies on GALLERY
                            // rows being the ProjectAttachmentGallery built in the constructor.
                            intent.putExtra("position", 0);
                            // Image paths are made absolute against the storage folder before they
                            // are passed on.
                            intent.putExtra("imagePaths", ((ProjectAttachmentGallery)projectAttachment).getAbsoluteImagePaths(storageManager.getAbsoluteFolderPath()));
                            startActivity(intent);
                        }
                    });
                    break;
            }
            return view;
        }
    }

    /**
     * Host activities implement this to act on the property buttons and to choose how virtual
     * tours open.
     */
    public interface OnProjectPropertiesListener {
        /**
         * Read on each virtual-tour click: true opens the web viewer directly, false asks the user
         * through a dialog.
         */
        boolean canIOpenCardBoardViewer();

        /**
         * Called when delete project button is clicked.
         * Perform the deletion of this project
         * @param project
         */
        void onDeleteClicked(LocalProject project);
        /**
         * Called when the rename project button is clicked
         * @param project
         */
        void onRenameClicked(LocalProject project);
        /**
         * Called when the contact designer button is clicked.
         * @param project
         */
        void onContactDesignerClicked( LocalProject project);
        /**
         * Called when the close button is clicked
         * @param project
         */
        void onCloseClicked(LocalProject project);
    }
}
