/*
 * Builds the bottom tool panel of the eraser screen in one of two layouts, chosen at construction.
 * With showSliders it shows three cards and a seek bar that edits brush size or hardness. Without
 * it, it shows five cards, and a vertical size slider is added to the activity's content layout.
 * Cards, labels and icon ids are kept in parallel lists sharing one index; selectTab moves the
 * highlight between them while each card's click also switches the EraserView's state.
 * onDestroyView removes what onCreateView placed outside the fragment and fades the activity's
 * help and layers buttons.
 */
package app.background;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.app.HelpActivity;
import com.brisatix.backgroundchanger.editor.ColorSelector;
import com.brisatix.backgroundchanger.eraser.EraserView;

import filters.AppUtils;

import java.util.ArrayList;

public class EraserToolsFragment extends Fragment {
    /**
     * The activity's content layout that holds sliderContainer; it is set only when showSliders is
     * false.
     */
    public CoordinatorLayout contentLayout;
    public View sliderContainer;
    /**
     * False while the size label is highlighted and true while hardness is, as the two label
     * handlers set it; the seek bar passes its inverse to setBrushValue as the size flag.
     */
    public boolean sizeSelected;
    /**
     * Picks the layout in onCreateView: true gives the three-card panel with a size/hardness seek
     * bar, false the cut panel with mask cards and a floating size slider; the empty constructor
     * leaves it false.
     */
    public boolean showSliders;
    /**
     * Index into cardViews, labelViews and iconIds of the highlighted tab; it starts at 1, the
     * erase card, so a first tap on erase changes nothing.
     */
    public byte selectedIndex = 1;
    public TextView progressText;
    /**
     * Drawable ids in the same order as the cards: zoom first, then brush and ac with sliders, or
     * ic_magic_plus, ic_magic_minus, brush and ac in cut mode.
     */
    public final ArrayList<Integer> iconIds = new ArrayList<>();
    public final ArrayList<CardView> cardViews = new ArrayList<>();
    public final ArrayList<TextView> labelViews = new ArrayList<>();
    public EraserView eraserView;

    public EraserToolsFragment() {
    }

    public EraserToolsFragment(boolean showSliders) {
        this.showSliders = showSliders;
    }

    /**
     * Highlights activeLabel and dims inactiveLabel, used for the size/hardness toggle. It
     * resolves colors through requireContext(), so the fragment must be attached.
     */
    public static void applyTabColors(EraserToolsFragment fragment, TextView activeLabel, TextView inactiveLabel) {
        activeLabel.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.colorThird));
        activeLabel.setBackgroundColor(ContextCompat.getColor(fragment.requireContext(), R.color.colorFour));
        inactiveLabel.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.colorSecond));
        inactiveLabel.setBackgroundColor(ContextCompat.getColor(fragment.requireContext(), R.color.colorFirst));
    }

    /**
     * Moves the highlight from selectedIndex to newIndex. The new card loses its elevation and
     * gets the active colors and tinted icon; the old one gets the inactive colors, a white label
     * background and the card elevation back. A tap on the tab already selected does nothing, so
     * it neither reapplies colors nor changes the stroke mode.
     */
    public final void    selectTab(byte newIndex, boolean stretchWidth) {
        if (newIndex != selectedIndex) {
            cardViews.get(newIndex).setCardElevation(0);
            labelViews.get(newIndex).setBackgroundColor(getResources().getColor(R.color.colorFour));
            labelViews.get(newIndex).setTextColor(getResources().getColor(R.color.colorThird));
            Drawable selectedIcon = AppUtils.tintDrawable(ResourcesCompat.getDrawable(getResources(), iconIds.get(newIndex), null), getResources().getColor(R.color.colorThird));
            // Both icons are tinted before selectedIndex is overwritten, because the old index is
            // still needed to restore the previous tab.
            Drawable previousIcon = AppUtils.tintDrawable(ResourcesCompat.getDrawable(getResources(), iconIds.get(selectedIndex), null), getResources().getColor(R.color.colorSecond));
            labelViews.get(newIndex).setCompoundDrawablesRelativeWithIntrinsicBounds(selectedIcon, null, null, null);
            labelViews.get(selectedIndex).setTextColor(getResources().getColor(R.color.colorSecond));
            labelViews.get(selectedIndex).setCompoundDrawablesRelativeWithIntrinsicBounds(previousIcon, null, null, null);
            cardViews.get(selectedIndex).setCardElevation(getResources().getDimension(R.dimen.card_elevation));
            labelViews.get(selectedIndex).setBackgroundColor(Color.WHITE);
            selectedIndex = newIndex;
            // Only the cut layout has sliderContainer; in the slider layout it is never assigned.
            if (!showSliders) {
                // Mask cards 3 and 4 show the size slider, erase and restore (1 and 2) hide it,
                // and zoom (0) leaves it as it is. Example: tapping draw_mask from erase makes it
                // visible, and tapping restore after that hides it again.
                if ((newIndex == 3 || newIndex == 4) && sliderContainer.getVisibility() == View.GONE) {
                    sliderContainer.setVisibility(View.VISIBLE);
                } else if ((newIndex == 1 || newIndex == 2) && sliderContainer.getVisibility() == View.VISIBLE) {
                    sliderContainer.setVisibility(View.GONE);
                }
            }

            // setFixedStroke runs only when the requested mode differs from the current one; the
            // zoom card passes the current value, so zoom never changes the mode.
            if (eraserView.getStates().stretchWidth != stretchWidth) eraserView.getStates().setFixedStroke(stretchWidth);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The EraserView is taken from the host activity's layout, so it must exist before this
        // view is created; every handler below uses it.
        eraserView = requireActivity().findViewById(R.id.eraserView);
        // Zoom is always icon 0, which matches the zoom card inserted at index 0 further down.
        iconIds.add(R.drawable.ic_zoom);
        View v;
        if (showSliders) {
            v = inflater.inflate(R.layout.preferences_fragment, container, false);
            final TextView sizeLabel = v.findViewById(R.id.size);
            final TextView hardnessLabel = v.findViewById(R.id.hardness);
            final SeekBar seekBar = v.findViewById(R.id.seekBar);
            // Tapping size while hardness is active swaps the colors, loads the current size into
            // the seek bar scaled by 100 and marks size active; tapping it while size is already
            // active does nothing. Example: a size value of 0.35 sets progress 35.
            sizeLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (sizeSelected) {
                        applyTabColors(EraserToolsFragment.this, sizeLabel, hardnessLabel);
                        seekBar.setProgress((int) (eraserView.getSizeValue() * 100));
                        sizeSelected = false;
                    }
                }
            });
            // Mirror of the size handler: it loads getHardnessValue() scaled by 100 and marks
            // hardness active.
            hardnessLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!sizeSelected) {
                        applyTabColors(EraserToolsFragment.this, hardnessLabel, sizeLabel);
                        seekBar.setProgress((int) (eraserView.getHardnessValue() * 100));
                        sizeSelected = true;
                    }
                }
            });
            progressText = v.findViewById(R.id.progress_percentage);
            iconIds.add(R.drawable.ic_brush);
            iconIds.add(R.drawable.ic_ac);
            // The percentage label follows the thumb while dragging, but the brush only changes
            // when the touch ends, with the raw progress and true for size or false for hardness.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    progressText.setText(String.valueOf(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    eraserView.setBrushValue(seekBar.getProgress(), !sizeSelected);
                }
            });
        } else {
            // Icons for indices 1 to 4 of the cut panel; they line up with the cards only after
            // zoom, erase and restore are inserted in front of the mask cards below.
            iconIds.add(R.drawable.ic_magic_plus);
            iconIds.add(R.drawable.ic_magic_minus);
            iconIds.add(R.drawable.ic_brush);
            iconIds.add(R.drawable.ic_ac);
            v = inflater.inflate(R.layout.preferences_cut, container, false);
            // The two mask cards start at 0 and 1 and end up at 3 and 4 once the shared cards are
            // inserted at 0, 1 and 2, which is why their handlers select tabs 3 and 4.
            cardViews.add(v.findViewById(R.id.draw_mask));
            cardViews.add(v.findViewById(R.id.eraser_mask));
            labelViews.add(v.findViewById(R.id.draw_mask_text));
            labelViews.add(v.findViewById(R.id.eraser_mask_text));
            // draw_mask selects tab 3 with fixed stroke and enters inpaint; the next handler does
            // the same for eraser_mask with tab 4 and repair.
            cardViews.get(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectTab((byte) 3, true);
                    eraserView.getStates().enterInpaint();
                }
            });
            cardViews.get(1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectTab((byte) 4, true);
                    eraserView.getStates().enterRepair();
                }
            });
            // Inflated without a parent and added to the activity's content layout, so it sits
            // outside this fragment's view. onDestroyView() has to remove it again.
            sliderContainer = LayoutInflater.from(requireContext()).inflate(R.layout.vertical_seek_bar, null,
                    false);
            // Starts hidden; selectTab shows it for the mask cards and hides it for erase and
            // restore.
            sliderContainer.setVisibility(View.GONE);
            ColorSelector sizeSlider = sliderContainer.findViewById(R.id.size_seek_bar);
            sizeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // This slider always sets the size, never the hardness.
                    eraserView.setBrushValue(seekBar.getProgress(), true);
                }
            });
            sliderContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT
                    , FrameLayout.LayoutParams.MATCH_PARENT));
            contentLayout = requireActivity().findViewById(R.id.content);
            contentLayout.addView(sliderContainer);
        }
        // add(index, …) shifts the existing entries right, giving the order zoom, erase, restore
        // and then any mask cards, which is the order that selectTab and iconIds assume.
        cardViews.add(0, v.findViewById(R.id.zoom));
        cardViews.add(1, v.findViewById(R.id.erase));
        cardViews.add(2, v.findViewById(R.id.restore));
        labelViews.add(0, v.findViewById(R.id.zoom_text));
        labelViews.add(1, v.findViewById(R.id.erase_text));
        labelViews.add(2, v.findViewById(R.id.restore_text));

        // In eraser-cut state the option row replaces the radius text, and the panel starts on
        // restore in repair mode; selectTab(2) moves the highlight there from the initial 1.
        if (eraserView.getStates().isEraserCut()) {
            v.findViewById(R.id.select_option).setVisibility(View.VISIBLE);
            v.findViewById(R.id.radius_text).setVisibility(View.GONE);
            selectTab((byte) 2, false);
            eraserView.getStates().enterRepair();
        }

        // Zoom keeps the current stroke mode and switches to pan; erase and restore clear fixed
        // stroke and enter inpaint and repair.
        cardViews.get(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab((byte) 0, eraserView.getStates().stretchWidth);
                eraserView.getStates().enterPanMode();
            }
        });

        cardViews.get(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab((byte) 1, false);
                eraserView.getStates().enterInpaint();
            }
        });

        cardViews.get(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab((byte) 2, false);
                eraserView.getStates().enterRepair();
            }
        });
        // The help screen opens only when the show preference is on (default true) and the
        // EraserView reports a failure; the extra is added only in the auto-cut, repair-cut,
        // inpaint and eraser-cut states.
        SharedPreferences preferences = requireContext().getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        if (preferences.getBoolean(getString(R.string.show_key), true) && eraserView.getFailure()) {
            Intent intent = new Intent(requireContext(), HelpActivity.class);
            if (eraserView.getStates().isAutoCut() || eraserView.getStates().isRepairCut() || eraserView.getStates().isInpaint() || eraserView.getStates().isEraserCut()) {
                intent.putExtra("video_raw", "6NYNe4DL8kA");
            }
            // Scene transitions need API 21, so older versions start the activity without options.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ActivityOptions options =
                        ActivityOptions.makeSceneTransitionAnimation(requireActivity());
                startActivity(intent, options.toBundle());
            } else {
                startActivity(intent, null);
            }
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        // The floating slider and the fixed stroke mode exist only in the cut layout, so only that
        // layout has to take them back here.
        if (!showSliders) {
            contentLayout.removeView(sliderContainer);
            eraserView.getStates().setFixedStroke(false);
            // Only the mask used last stays, the one the next cutter session goes on from.
            eraserView.getMatCache().trimToSize(1);
        }
        // After the view is gone the activity's buttons are animated. Without a failure the layers
        // button fades in from transparent over 300 ms. With a failure, help and layers fade out
        // and are set GONE when the fade ends, and the layers button takes the inactive colors.
        super.onDestroyView();
        final View helpButton = requireActivity().findViewById(R.id.helpButton);
        final View layersButton = requireActivity().findViewById(R.id.layersButton);
        if (!eraserView.getFailure()) {
            layersButton.setAlpha(0.0f);
            layersButton.setVisibility(View.VISIBLE);
            layersButton.animate().alpha(1.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    layersButton.setVisibility(View.VISIBLE);
                }
            });
        } else {
            helpButton.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    helpButton.setVisibility(View.GONE);
                }
            });
            layersButton.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    layersButton.setVisibility(View.GONE);
                }
            });
            ((FloatingActionButton) layersButton).setColorFilter(getResources().getColor(R.color.colorSecond));
            ((FloatingActionButton) layersButton).setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorFirst)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The selected tab's icon gets the active tint while the fragment is resumed.
        labelViews.get(selectedIndex).setCompoundDrawablesRelativeWithIntrinsicBounds(AppUtils.tintDrawable(ResourcesCompat.getDrawable(getResources(), iconIds.get(selectedIndex), null), getResources().getColor(R.color.colorThird)), null, null, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // On pause the same icon is tinted back to the inactive color.
        labelViews.get(selectedIndex).setCompoundDrawablesRelativeWithIntrinsicBounds(AppUtils.tintDrawable(ResourcesCompat.getDrawable(getResources(), iconIds.get(selectedIndex), null), getResources().getColor(R.color.colorSecond)), null, null, null);
    }
}
