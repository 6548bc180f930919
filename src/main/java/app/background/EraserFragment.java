package app.background;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import app.adjustment.BrushImageView;
import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.editor.ZoomLayout;
import filters.AppUtils;

/**
 * Eraser, restore and zoom controls for the double-exposure layer, plus a brush-size slider added
 * to the activity layout.
 */
public class EraserFragment extends Fragment {
    public View seekBarView;

    /**
     * Returns false when the card already has the selected colour, so a repeated tap changes
     * nothing; otherwise it highlights the chosen card and resets the others.
     */
    public static boolean selectCard(EraserFragment eraserFragment, CardView selectedCard, CardView[] cards) {
        if (selectedCard.getCardBackgroundColor().getDefaultColor()
                != b.i.f.a_2.c(eraserFragment.r0(), R.color.colorFour)) {
            selectedCard.setCardBackgroundColor(b.i.f.a_2.c(eraserFragment.r0(), R.color.colorFour));
            selectedCard.setCardElevation(0);
            ((AppCompatImageView) selectedCard.getChildAt(0)).setColorFilter(b.i.f.a_2.c(eraserFragment.r0(), R.color.colorThird));
            for (CardView card : cards) {
                card.setCardBackgroundColor(b.i.f.a_2.c(eraserFragment.r0(), R.color.colorFirst));
                card.setCardElevation(eraserFragment.y().getDimension(R.dimen.card_elevation));
                ((AppCompatImageView) card.getChildAt(0)).setColorFilter(b.i.f.a_2.c(eraserFragment.r0(), R.color.colorSecond));
            }
            return true;
        }
        return false;
    }

    /**
     * Locking the zoom layout lets zoom mode pan and scale, while eraser and restore unlock it.
     */
    public static void setZoomLock(EraserFragment eraserFragment, boolean lock) {
        ((ZoomLayout) eraserFragment.q0().findViewById(R.id.zLayout)).setLock(lock);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.eraser_double_exposure_fragment, container, false);
        final CardView eraserCard, restoreCard, zoomCard;
        eraserCard = v.findViewById(R.id.eraser);
        restoreCard = v.findViewById(R.id.restore);
        zoomCard = v.findViewById(R.id.zoom);
        final BrushImageView brush =
                AppUtils.getAdjustmentLayer(q0());

        ((ZoomLayout) q0().findViewById(R.id.zLayout)).setMode(0);
        brush.setZoomMatrix(
                ((ZoomLayout) q0().findViewById(R.id.zLayout)).getZoomMatrix()
        );
        // The layer is put into drawing mode as soon as this panel opens.
        AppUtils.getAdjustmentLayer(q0()).isDrawing = true;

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

        // The slider is attached to the activity's coordinator layout, not to this fragment's
        // view, so it must be removed by hand.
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
                                // The brush size is applied only when the drag ends, not on each
                                // progress step.
                                brush.setBrush(seekBar.getProgress());
                            }
                        });
        return v;
    }

    @Override
    public void U() {
        toggleSeekBar(false);
        E = true;
    }

    /**
     * With show true this inflates and adds a new slider and returns it; with show false it
     * removes seekBarView and returns null.
     */
    public final View toggleSeekBar(boolean show) {
        ViewGroup list = (CoordinatorLayout) q0().findViewById(R.id.coordinatorLayout);
        if (show) {
            View v = LayoutInflater.from(r0())
                    .inflate(R.layout.vertical_seek_bar, null, false);
            v.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            list.addView(v);
            return v;
        } else {
            list.removeView(seekBarView);
            return null;
        }
    }
}
