/*
 * Builds the toolbar shared by the eraser, cropper and editor screens. It inflates one layout,
 * then sets the title by the host activity's type, plus a save label for the editor. It also wires
 * the cancel and next buttons. Each click handler looks the host up again with requireActivity()
 * at click time, so the fragment must still be attached when a button is tapped. Cancel always
 * goes through a ConfirmDialog. Next moves the eraser on to the cropper and the cropper on to the
 * editor, and in the editor it restarts loader 7.
 */
package app.background;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import app.helpers.ChoiceDialog;
import app.helpers.ConfirmDialog;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.app.App;
import com.brisatix.backgroundchanger.cropper.CropView;
import com.brisatix.backgroundchanger.cropper.CropperActivity;
import com.brisatix.backgroundchanger.editor.Editor;
import com.brisatix.backgroundchanger.editor.EditorActivity;
import com.brisatix.backgroundchanger.eraser.EraserActivity;

/**
 * Toolbar for the eraser, cropper and editor activities.
 */
public class MainToolbarFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The editor is the only host that also fills right_text; for any other host type the
        // layout's own title text stays as inflated.
        View view = inflater.inflate(R.layout.toolbar_eraser, container, false);
        if (requireActivity() instanceof EraserActivity) {
            TextView title = view.findViewById(R.id.title);
            title.setText(getString(R.string.cutter_activity_toolbar));
        } else if (requireActivity() instanceof CropperActivity) {
            TextView title = view.findViewById(R.id.title);
            title.setText(getString(R.string.cropper_activity_toolbar));
        } else if (requireActivity() instanceof EditorActivity) {
                TextView title = view.findViewById(R.id.title);
                title.setText(getString(R.string.editor));

                TextView save = view.findViewById(R.id.right_text);
                save.setText(getString(R.string.save));
        }

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDialog dialog;

                // Confirming in the editor frees the Editor view's bitmaps before closing; the
                // other hosts report RESULT_CANCELED to whatever started them instead.
                if (requireActivity() instanceof EditorActivity) {
                    dialog = new ConfirmDialog(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((Editor) requireActivity().findViewById(R.id.processingView)).recycleBitmaps();
                            requireActivity().finish();
                        }
                    });
                } else {
                    dialog = new ConfirmDialog(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requireActivity().setResult(Activity.RESULT_CANCELED);
                            requireActivity().finish();
                        }
                    });
                }
                dialog.show(requireActivity().getSupportFragmentManager(), null);
            }
        });

        view.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i;
                // When gotoRequested is set, the eraser returns RESULT_OK and is finished at the
                // end of this method. Otherwise it opens the cropper, forwarding key_goto (0 when
                // the extra is absent), and is also finished.
                if (requireActivity() instanceof EraserActivity) {
                    EraserActivity eraser = (EraserActivity) requireActivity();
                    if (eraser.gotoRequested) {
                        requireActivity().setResult(Activity.RESULT_OK);
                    } else {
                        i = new Intent(requireContext(), CropperActivity.class);
                        i.putExtra("key_goto", requireActivity().getIntent().getIntExtra("key_goto", 0));
                        startActivity(i, null);
                    }
                } else if (requireActivity() instanceof CropperActivity) {
                    // A key_goto of 0 asks the user what to do next and returns early, so the
                    // cropper stays open until a choice is made. Any other value crops straight
                    // away and opens the editor.
                    int keyGoto = requireActivity().getIntent().getIntExtra("key_goto", 0);
                    if (keyGoto == 0) {
                        ChoiceDialog dialog = new ChoiceDialog(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((CropView) requireActivity().findViewById(R.id.cropperView)).cropBitmap((App) requireActivity().getApplication());
                                Intent i = new Intent(requireContext(), EditorActivity.class);
                                i.putExtra("key_goto", requireActivity().getIntent().getIntExtra("key_goto", 0));
                                startActivity(i, null);
                                requireActivity().finish();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((CropView) requireActivity().findViewById(R.id.cropperView)).cropBitmap((App) requireActivity().getApplication());
                                // The second choice crops in place and restarts the cropper's
                                // loader 1 with the activity as its callbacks, without leaving
                                // this screen.
                                LoaderManager.getInstance(requireActivity()).restartLoader(1, null, (CropperActivity) requireActivity()).forceLoad();
                            }
                        });
                        dialog.show(requireActivity().getSupportFragmentManager(), null);
                        return;
                    } else {
                        ((CropView) requireActivity().findViewById(R.id.cropperView)).cropBitmap((App) requireActivity().getApplication());
                        i = new Intent(requireContext(), EditorActivity.class);
                        i.putExtra("key_goto", requireActivity().getIntent().getIntExtra("key_goto", 0));
                        startActivity(i, null);
                    }
                } else {
                    // In the editor, next restarts loader 7 and returns, so the activity is not
                    // finished here; forceLoad starts the load even if an earlier result exists.
                    if (requireActivity() instanceof EditorActivity) {
                        LoaderManager.getInstance(requireActivity()).restartLoader(7, null, (EditorActivity) requireActivity()).forceLoad();
                    }
                    return;
                }
                // Reached only by the two eraser paths and by the cropper's non-zero key_goto
                // path.
                requireActivity().finish();
            }
        });
        return view;
    }
}
