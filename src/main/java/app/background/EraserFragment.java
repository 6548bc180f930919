/*
 * Turns the adjustment layer into an erase, restore or pan/zoom brush. onCreateView sets the
 * activity's ZoomLayout to mode 0, gives its zoom matrix to the brush and sets the brush's drawing
 * flag. It then wires three cards that act as a single choice through selectCard. A size seek bar
 * is inflated into the activity's coordinator layout, outside this fragment's own view, so
 * onDestroyView must take it out through toggleSeekBar(false) using the view kept in seekBarView.
 */
package app.background;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.adjustment.BrushImageView;
import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.editor.ZoomLayout;
import filters.AppUtils;

public class EraserFragment extends Fragment {
    /**
     * Seek bar added to the activity layout; set in onCreateView and needed later by
     * toggleSeekBar(false) to remove it.
     */
    public View seekBarView;

    /**
     * Returns false when the card already has the colorFour background, so the caller does not set
     * a brush mode that is already on. Otherwise the chosen card gets colorFour, no elevation and
     * a colorThird icon, and each other card goes back to colorFirst, the card_elevation dimension
     * and a colorSecond icon. Each card's first child must be an AppCompatImageView, or the cast
     * fails.
     */
    public static boolean selectCard(EraserFragment eraserFragment, CardView selectedCard, CardView[] cards) {
        if (selectedCard.getCardBackgroundColor().getDefaultColor()
                != ContextCompat.getColor(eraserFragment.requireContext(), R.color.colorFour)) {
            selectedCard.setCardBackgroundColor(ContextCompat.getColor(eraserFragment.requireContext(), R.color.colorFour));
            selectedCard.setCardElevation(0);
            ((AppCompatImageView) selectedCard.getChildAt(0)).setColorFilter(ContextCompat.getColor(eraserFragment.requireContext(), R.color.colorThird));
            for (CardView card : cards) {
                card.setCardBackgroundColor(ContextCompat.getColor(eraserFragment.requireContext(), R.color.colorFirst));
                card.setCardElevation(eraserFragment.getResources().getDimension(R.dimen.card_elevation));
                ((AppCompatImageView) card.getChildAt(0)).setColorFilter(ContextCompat.getColor(eraserFragment.requireContext(), R.color.colorSecond));
            }
            return true;
        }
        return false;
    }

    /**
     * Sets the lock on the activity's ZoomLayout; the zoom card passes true, and the eraser and
     * restore cards pass false.
     */
    public static void setZoomLock(EraserFragment eraserFragment, boolean lock) {
        ((ZoomLayout) eraserFragment.requireActivity().findViewById(R.id.zLayout)).setLock(lock);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.eraser_double_exposure_fragment, container, false);
        final CardView eraserCard, restoreCard, zoomCard;
        eraserCard = v.findViewById(R.id.eraser);
        restoreCard = v.findViewById(R.id.restore);
        zoomCard = v.findViewById(R.id.zoom);
        final BrushImageView brush =
                AppUtils.getAdjustmentLayer(requireActivity());

        ((ZoomLayout) requireActivity().findViewById(R.id.zLayout)).setMode(0);
        brush.setZoomMatrix(
                ((ZoomLayout) requireActivity().findViewById(R.id.zLayout)).getZoomMatrix()
        );
        AppUtils.getAdjustmentLayer(requireActivity()).isDrawing = true;

        zoomCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectCard(EraserFragment.this, zoomCard, new CardView[]{eraserCard, restoreCard})) {
                    brush.setState(BrushImageView.BrushMode.ZOOM);
                    setZoomLock(EraserFragment.this, true);
                }
            }
        });

        eraserCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectCard(EraserFragment.this, eraserCard, new CardView[]{restoreCard, zoomCard})) {
                    brush.setState(BrushImageView.BrushMode.ERASER);
                    setZoomLock(EraserFragment.this, false);
                }
            }
        });

        restoreCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectCard(EraserFragment.this, restoreCard, new CardView[]{eraserCard, zoomCard})) {
                    brush.setState(BrushImageView.BrushMode.RESTORE);
                    setZoomLock(EraserFragment.this, false);
                }
            }
        });

        // The seek bar is added before its listener is set, and seekBarView keeps it for removal
        // when the view is destroyed.
        seekBarView = toggleSeekBar(true);
        ((SeekBar) seekBarView.findViewById(R.id.size_seek_bar))
                .setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // The size goes to the brush once, when the user lets go, not on
                                // every progress step.
                                brush.setBrush(seekBar.getProgress());
                            }
                        });
        return v;
    }

    @Override
    public void onDestroyView() {
        // Takes out the seek bar that lives in the activity layout, which would otherwise stay on
        // screen after this view is gone.
        toggleSeekBar(false);
        super.onDestroyView();
    }

    /**
     * Inflating with a null parent leaves the view without layout params, so MATCH_PARENT frame
     * params are set before it is added. With show false, the view in seekBarView is removed and
     * null is returned.
     */
    public final View toggleSeekBar(boolean show) {
        ViewGroup coordinatorLayout = requireActivity().findViewById(R.id.coordinatorLayout);
        if (show) {
            View v = LayoutInflater.from(requireContext())
                    .inflate(R.layout.vertical_seek_bar, null, false);
            v.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            coordinatorLayout.addView(v);
            return v;
        } else {
            coordinatorLayout.removeView(seekBarView);
            return null;
        }
    }
}
