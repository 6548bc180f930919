/*
 * Screen for blending a second image over the editor's image. It adds a BrushImageView holding the
 * editor's bitmap to the activity's zoom layout, and its list, seek bar and buttons drive that
 * view. List rows pick a blend mode through AdapterItemClickListener, and the seek bar sets
 * overlay opacity. The image card opens a ChangerFragment over this one, cancel removes the view
 * and restores the main toolbar and layer list, and apply starts the activity's loader. The brush
 * view sits in the activity's layout, not in this fragment's root, so cancel has to remove it
 * explicitly.
 */
package app.adjustment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.background.ChangerFragment;
import app.background.MainToolbarFragment;
import app.editor.LayerListFragment;
import app.helpers.ConfirmDialog;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.editor.Editor;
import com.brisatix.backgroundchanger.editor.EditorActivity;
import com.brisatix.backgroundchanger.tools.CircleImage;

public class DoubleExposureFragment extends Fragment {
    /**
     * Source of the base bitmap, also passed on to ChangerFragment and LayerListFragment.
     */
    public Editor editor;
    public CircleImage selectedImage;
    public TextView progressText;
    public BrushImageView brushView;

    /**
     * Index of the highlighted blend-mode row and of the mode passed to brushView.setMode; 0 means
     * normal drawing.
     */
    public int selectedIndex;
    public DoubleExposureFragment.ItemAdapter adapter;
    /**
     * While true, the list uses the plain look and ignores clicks.
     */
    public boolean usePlainStyle = true;

    /**
     * Empty constructor for system recreation.
     */
    public DoubleExposureFragment() {
    }

    public DoubleExposureFragment(Editor editor) {
        this.editor = editor;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Made again by the system (after a rotation) through the empty constructor: the activity's editor
        if (editor == null) editor = ((EditorActivity) requireActivity()).processingView;

        final View root = inflater.inflate(R.layout.double_exposure_fragment, container, false);
        RecyclerView listDoubleExposure = root.findViewById(R.id.list_double_exposure);
        // The activity's pLayout stays hidden for the whole session and is shown again only on
        // cancel.
        requireActivity().findViewById(R.id.pLayout).setVisibility(View.GONE);

        // Built in code and added to zoomLayout at the end of this method.
        brushView = new BrushImageView(requireContext());
        brushView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // editor is set by the Editor constructor, or above from the activity.
        brushView.setImageBitmap(editor.getBitmap());

        RelativeLayout zoomLayout = requireActivity().findViewById(R.id.zLayout);
        SeekBar seekBar = root.findViewById(R.id.seekBar);
        selectedImage = root.findViewById(R.id.selected_image);
        progressText = root.findViewById(R.id.progress_percentage);
        // Every seek bar event, including touch start and stop, pushes the current value to the
        // label and to the overlay opacity.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateProgress(DoubleExposureFragment.this, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                updateProgress(DoubleExposureFragment.this, seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateProgress(DoubleExposureFragment.this, seekBar.getProgress());
            }
        });

        // The callback is an empty ItemCallback; a row's position becomes the setMode index.
        adapter = new ItemAdapter(requireContext(), new ItemCallback() {
        }, getResources().getStringArray(R.array.double_exposure_items));
        listDoubleExposure.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        listDoubleExposure.setAdapter(adapter);

        // The card hides itself and reveals the select area, then opens the chooser; the select
        // area opens it again on later clicks.
        root.findViewById(R.id.card_selected_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
                root.findViewById(R.id.parent_select_image).setVisibility(View.VISIBLE);
                openImageChooser(DoubleExposureFragment.this);
            }
        });

        root.findViewById(R.id.parent_select_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImageChooser(DoubleExposureFragment.this);
            }
        });

        root.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs only after confirmation: it removes the brush view, shows pLayout again and
                // swaps both containers back.
                ConfirmDialog dlg = new ConfirmDialog(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RelativeLayout zoomLayout = requireActivity().findViewById(R.id.zLayout);
                        // This removes the brush view only while it is still the last child of
                        // zoomLayout.
                        zoomLayout.removeViewAt(zoomLayout.getChildCount() - 1);
                        requireActivity().findViewById(R.id.pLayout).setVisibility(View.VISIBLE);
                        FragmentManager fragmentManager = requireFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setCustomAnimations(R.anim.toolbar_in_slide, R.anim.toolbar_out_slide);
                        // Two separate transactions, each committed even after state saving, at
                        // the cost of the change not surviving a state restore.
                        transaction.replace(R.id.tool_container, new MainToolbarFragment());
                        transaction.commitAllowingStateLoss();

                        fragmentManager = requireFragmentManager();
                        transaction = fragmentManager.beginTransaction();
                        transaction.setCustomAnimations(R.anim.in, R.anim.in);
                        transaction.replace(R.id.fragmentContainer, new LayerListFragment(editor));
                        transaction.commitAllowingStateLoss();
                    }
                });
                dlg.show(requireFragmentManager(), null);
            }
        });

        root.findViewById(R.id.apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restarting loader 100 with the activity as callbacks replaces any earlier loader
                // with that id; forceLoad starts the load at once.
                LoaderManager.getInstance(DoubleExposureFragment.this).restartLoader(100, null,
                        (EditorActivity) requireActivity()).forceLoad();
            }
        });
        // brushView fills zoomLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Added last, which the cancel handler depends on when it removes the final child.
        zoomLayout.addView(brushView,params);
        return root;
    }

    /**
     * progress is shown as is and passed to setOpacity as a percentage, where 100 gives full
     * alpha.
     */
    public static void updateProgress(DoubleExposureFragment fragment, int progress) {
        fragment.progressText.setText(String.valueOf(progress));
        fragment.brushView.setOpacity(progress);
    }

    /**
     * Hides this fragment instead of removing it, so its views and the brush view stay alive under
     * the ChangerFragment added to fragmentContainer.
     */
    public static void openImageChooser(DoubleExposureFragment fragment) {
        FragmentManager supportFragmentManager = fragment.requireFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.in, R.anim.out);
        transaction.hide(fragment);
        transaction.add(R.id.fragmentContainer, new ChangerFragment(fragment.editor, 1), "3xEZu");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Marker interface with no methods; the adapter only stores it.
     */
    public interface ItemCallback {
    }

    /**
     * Adapter for the blend-mode names; as an inner class it reads the fragment's selectedIndex
     * and usePlainStyle.
     */
    public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {
        public final ItemCallback callback;
        public final Context context;
        public final String[] items;
        // Owning fragment, read by AdapterItemClickListener.
        final DoubleExposureFragment fragment = DoubleExposureFragment.this;

        public ItemAdapter(Context context, ItemCallback callback, String[] items) {
            this.context = context;
            this.callback = callback;
            this.items = items;
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.simple_item, parent, false);
            return new ItemViewHolder(itemView);
        }

        /**
         * Each bind restyles the row from selectedIndex and attaches a new click listener that
         * carries this position.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onBindViewHolder(@NonNull final ItemViewHolder holder, final int position) {
            holder.label.setText(items[position]);
            // Unselected rows get card elevation; the selected one is flat with the highlight
            // colors.
            if (selectedIndex != position) {
                applyItemStyle(holder, R.color.colorFirst, R.color.colorSecond, getResources().getDimension
                        (R.dimen.card_elevation));
            } else {
                applyItemStyle(holder, R.color.colorFour, R.color.colorThird, 0);
            }
            holder.card.setOnClickListener(new AdapterItemClickListener(ItemAdapter.this, holder, position));
        }

        /**
         * In plain style the given colors and elevation are ignored: a label holding items[0] is
         * highlighted, the others are greyed, and no card is raised.
         */
        public final void applyItemStyle(ItemViewHolder holder, int backgroundColor, int textColor, float elevation) {
            if (usePlainStyle) {
                if (holder.label.getText() == items[0]) {
                    holder.label.setBackgroundColor(ContextCompat.getColor(context, R.color.colorFour));
                    holder.label.setTextColor(ContextCompat.getColor(context, R.color.colorThird));
                } else {
                    holder.label.setBackgroundColor(ContextCompat.getColor(context, R.color.color_line));
                    holder.label.setTextColor(Color.parseColor("#949494"));
                }
                holder.card.setCardElevation(0);
            } else {
                // From API 28 the shadow tint follows the text color and elevation is left as it
                // is; earlier versions set the elevation instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    holder.card.setOutlineSpotShadowColor(ContextCompat.getColor(context, textColor));
                } else {
                    holder.card.setCardElevation(elevation);
                }
                holder.label.setBackgroundColor(ContextCompat.getColor(context, backgroundColor));
                holder.label.setTextColor(ContextCompat.getColor(context, textColor));
            }
        }

        @Override
        public int getItemCount() {
            return items.length;
        }

        /**
         * Holds the label and card of one row.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public TextView label;
            public CardView card;

            public ItemViewHolder(View itemView) {
                super(itemView);
                label = itemView.findViewById(R.id.item_text);
                card = itemView.findViewById(R.id.item);
            }
        }
    }
}
