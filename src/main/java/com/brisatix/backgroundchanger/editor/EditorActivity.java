package com.brisatix.backgroundchanger.editor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.ads.AdHelper;
import com.brisatix.backgroundchanger.app.App;
import com.brisatix.backgroundchanger.app.PreviewActivity;
import com.brisatix.backgroundchanger.gallery.BrowserActivity;

import app.adjustment.BrushImageView;
import app.adjustment.DoubleExposureFragment;
import app.background.MainToolbarFragment;
import app.editor.EditorFragment;
import app.editor.LayerListFragment;
import app.editor.TemplateLoader;
import app.eraser.MaskRenderer;
import app.helpers.BitmapLoader;
import app.helpers.ConfirmDialog;
import app.helpers.ProgressDialogFragment;
import app.helpers.SaveImageTask;
import app.template.TemplateCategory;

import java.util.List;

/**
 * Hosts the editor: sets up the first image or layer, swaps editor and tool fragments, and runs
 * background loaders by id.
 */
public class EditorActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Object> {
    public Editor processingView;
    public RelativeLayout pLayout;
    public View layersView;
    /**
     * A single instance, shown again for each loader that is created.
     */
    public ProgressDialogFragment progressDialog = new ProgressDialogFragment();
    public InterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_activity);
        processingView = findViewById(R.id.processingView);
        pLayout = findViewById(R.id.pLayout);
        layersView = findViewById(R.id.editor_items);
        // The ad load starts with the editor so one may be ready when a save finishes; until then
        // showAd skips it.
        loadInterstitial();

        // key_goto 12 loads the selected template. With no "SEND" extra the cropper's
        // croppedBitmap becomes the base image; photos are added on it as layers.
        if (getIntent().getIntExtra("key_goto", 0) == 12) {
            // a template: its parts are loaded, with the cropped image standing in for the person
            LoaderManager.getInstance(this).restartLoader(12, null, this).forceLoad();
        } else if (getIntent().getStringExtra("SEND") == null) {
            // no file passed: start from the bitmap kept by the application
            // (a copy: setImageBitmap recycles what it is given, and a recreated activity starts from it again)
            processingView.setImageBitmap(((App) getApplication()).croppedBitmap.copy(Bitmap.Config.ARGB_8888, true));
        } else
            startLoader(true, getIntent().getStringExtra("SEND"));

        // made again by the system (after a rotation), the panels it had open come back by themselves
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction layersTransaction = fragmentManager.beginTransaction();
            layersTransaction.replace(R.id.fragmentContainer, new LayerListFragment(processingView));
            layersTransaction.commit();
            FragmentTransaction toolbarTransaction = fragmentManager.beginTransaction();
            toolbarTransaction.replace(R.id.tool_container, new MainToolbarFragment());
            toolbarTransaction.commit();
        }
        // A loader still running when the screen is recreated reports to this instance.
        for (int id : new int[]{5, 7, 8, 10, 100}) {
            // initLoader on an existing id reattaches the running loader. Ids that are not running
            // are skipped, because initLoader would create them and onCreateLoader would open the
            // loading dialog.
            if (LoaderManager.getInstance(this).getLoader(id) != null) LoaderManager.getInstance(this).initLoader(id, null, this);
        }

        findViewById(R.id.add_layer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), BrowserActivity.class);
                intent.putExtra("key_goto", 7);
                // Browser code 7 returns a path; request 10 then loads it as a new layer.
                startActivityForResult(intent, 10);
            }
        });
    }

    public static void dismissEditor(EditorActivity activity) {
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    public static void showFragments(EditorActivity activity, boolean endAdjust) {
        activity.setupFragments(endAdjust);
    }

    /**
     * Replaces both fragments with slide animations; endAdjust also ends layer adjustment inside
     * pLayout.
     */
    public final void setupFragments(boolean endAdjust) {
        // toolbar fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction toolbarTransaction = fragmentManager.beginTransaction();
        toolbarTransaction.setCustomAnimations(R.anim.toolbar_in_slide, R.anim.toolbar_out_slide);
        toolbarTransaction = toolbarTransaction.replace(R.id.tool_container, new MainToolbarFragment());
        // Allowing state loss avoids an exception when this runs after the state is saved; the
        // change may then be lost on recreation.
        toolbarTransaction.commitAllowingStateLoss();
        // editor fragment
        FragmentTransaction layersTransaction = fragmentManager.beginTransaction();
        layersTransaction.setCustomAnimations(R.anim.in, R.anim.out);
        layersTransaction = layersTransaction.replace(R.id.fragmentContainer, new LayerListFragment(processingView));
        layersTransaction.commitAllowingStateLoss();
        if (endAdjust) {
            processingView.removeAdjustment(findViewById(R.id.pLayout));
            processingView.requestLayout();
        }
    }

    /**
     * Loader ids: 8 merges the current layer's mask, 7 saves the layers, 5 and 10 apply the drawn
     * path (10 adds glow), 12 loads the selected template's parts, 100 merges the double
     * exposure; others load "file" from args, with id 1 meaning a new layer.
     */
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // The loading dialog opens here and is closed in onLoadFinished(), so every loader must
        // finish there.
        progressDialog.show(getSupportFragmentManager(), null);
        if (id == 8) {
            Bitmap img = processingView.getBitmap();
            // Loader 8 uses the renderer's filtered output as the mask for the current bitmap.
            Bitmap mask = processingView.getLayers().renderer.getBitmapWithFilterApplied();
            MaskRenderer loader = new MaskRenderer(this, img);
            loader.source = mask;
            loader.useMask = true;
            return loader;
        } else if (id == 7) {
            return new SaveImageTask(this, processingView);
        } else if (id == 5 ) {
            Bitmap img = processingView.getBitmap();
            // The drawer's path and paint are passed as they stand; the stroke is cleared only in
            // onLoadFinished.
            Path path = processingView.getDrawer().mappedPath;
            Paint paint = processingView.getDrawer().maskPaint;
            return new MaskRenderer(this, img, path, paint);
        } else if (id == 10 ) {
            Bitmap img = processingView.getBitmap();
            Path path = processingView.getDrawer().mappedPath;
            Paint linePaint = processingView.getDrawer().maskPaint;
            Paint glowPaint = processingView.getDrawer().blurPaint;
            MaskRenderer loader = new MaskRenderer(this, img, path, linePaint);
            loader.outlinePaint = glowPaint;
            return loader;
        } else if (id == 12) {
            App app = (App) getApplication();
            return new TemplateLoader(this, app.selectedTemplate, app.croppedBitmap);
        } else if (id == 100) {
            // The double-exposure overlay is drawn into the current bitmap through its own
            // matrix and paint.
            DoubleExposureFragment fragment = (DoubleExposureFragment) getSupportFragmentManager().findFragmentByTag("dZxTR");
            // Id 100 may only start while the double-exposure fragment is attached under this tag;
            // otherwise the lookup returns null.
            BrushImageView overlay = fragment.brushView;
            // drawMatrix places the overlay on screen; the inverse image matrix takes it back to
            // bitmap pixels.
            Matrix matrix = new Matrix();
            overlay.getImageMatrix().invert(matrix);
            // preConcat applies drawMatrix first, so a point goes from overlay to screen and then
            // from screen to bitmap.
            matrix.preConcat(overlay.drawMatrix);
            return new MaskRenderer(this, processingView.getBitmap(), overlay.overLapBitmap, overlay.bitmapPaint, matrix);
        } else {
            // Any other id, 0 or 1 from startLoader, needs a "file" argument; id == 1 is passed to
            // the loader as its third argument.
            String path = args.getString("file");
            return new BitmapLoader(this, path, id == 1);
        }
    }

    /**
     * Handles each loader id's result, then destroys that loader so the same id can start again
     * with new arguments.
     */
    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // Closed before the result is handled, so a result that opens another screen does not
        // leave the dialog behind.
        ProgressDialogFragment.dismissShown(getSupportFragmentManager());
        if (loader.getId() == 8) {
            setupFragments(true);
            processingView.invalidate();
        } else if (loader.getId() == 7) {
            Intent intent =
                    new Intent(EditorActivity.this, PreviewActivity.class);
            // Loader 7 delivers the saved file's path as a String, passed on under "key_goto".
            intent.putExtra("key_goto", (String) data);
            startActivity(intent);
            // With no ad loaded, the preview simply opens without one.
            AdHelper.showAd(interstitialAd, this);
        } else if (loader.getId() == 1) {
            EditorActivity.this.processingView.addImageLayer((Bitmap) data, true);
        } else if (loader.getId() == 12) {
            // One bitmap per template part, in part order: the background part replaces the base
            // image and every other part becomes a layer.
            final List<Bitmap> bitmaps = (List<Bitmap>) data;
            final List<TemplateCategory.TemplateItem.TemplatePreset> parts = ((App) getApplication()).selectedTemplate.items;
            // A null result changes nothing. bitmaps must not hold more entries than parts,
            // because both share the same index.
            for (int i = 0; bitmaps != null && i < bitmaps.size(); i++) {
                if (parts.get(i).type == TemplateCategory.TemplateItem.ItemKind.BACKGROUND) {
                    // If several parts are backgrounds, the last one ends up as the base image.
                    processingView.setImageBitmap(bitmaps.get(i));
                }
            }
            // The layers are placed once the canvas is measured to the new background: the person
            // (the user's cut-out) is fitted like an added photo, the other parts keep the
            // background's pixel scale. Nothing is selected afterwards.
            processingView.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; bitmaps != null && i < bitmaps.size(); i++) {
                        if (parts.get(i).type != TemplateCategory.TemplateItem.ItemKind.BACKGROUND) {
                            processingView.imageLayers.add(parts.get(i).type == TemplateCategory.TemplateItem.ItemKind.PERSON
                                    ? processingView.new ImageLayer(EditorActivity.this, bitmaps.get(i))
                                    : processingView.new ImageLayer(EditorActivity.this, bitmaps.get(i), new Matrix(processingView.getImageMatrix()), parts.get(i).type));
                            // imageLayers, layerRefs and layerModes grow together, one entry each
                            // per layer.
                            processingView.layerRefs.add(processingView.new LayerRef(processingView.imageLayers.size() - 1));
                            processingView.layerModes.add(Editor.LayerMode.TOOLS);
                        }
                    }
                    // -1 in both means no layer is selected.
                    processingView.currentLayer = processingView.selectedIndex = -1;
                    processingView.rebuildViews();
                    processingView.scrollRecyclerToSelection();
                }
            });
        } else if (loader.getId() == 100) {
            // The merged overlay leaves zLayout and the editor shows again, as on cancel.
            ZoomLayout zoomLayout = findViewById(R.id.zLayout);
            // The overlay must be the last child of zLayout, since the last child is what gets
            // removed.
            zoomLayout.removeViewAt(zoomLayout.getChildCount() - 1);
            pLayout.setVisibility(View.VISIBLE);
            setupFragments(false);
            processingView.invalidate();
        } else if (loader.getId() == 5 || loader.getId() == 10) {
            // The stroke is cleared only now, after loaders 5 and 10 have drawn the drawer's path.
            processingView.getDrawer().rawPath.reset();
            processingView.getDrawer().invalidate();
            // -1 means no layer is selected, so the base view is redrawn.
            if (processingView.getCurrentLayer() != -1)
                processingView.getLayer().invalidate();
            else
                processingView.invalidate();
        } else {
            // Id 0: the loaded file replaces the base image, and the layer views are rebuilt.
            EditorActivity.this.processingView.setImageBitmap((Bitmap) data);
            EditorActivity.this.processingView.rebuildViews();
        }
        // Without this, restarting the same id would reuse the old loader and its result.
        LoaderManager.getInstance(this).destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored. Request 5 replaces the base image through loader 0,
        // request 10 adds a layer through loader 1, and request 4 takes the bitmap left in
        // App.editedBitmap.
        if (resultCode == RESULT_OK) {
            if (requestCode == 5) {
                startLoader(false, data.getStringExtra("SEND"));
            } else if (requestCode == 4) {
                processingView.setImageBitmap(((App) getApplication()).editedBitmap);
                processingView.rebuildViews();
            } else if (requestCode == 10) {
                startLoader(true, data.getStringExtra("SEND"));
            }
        }
    }

    /**
     * Id 1 adds the file as a layer; id 0 replaces the base image (see onLoadFinished()).
     */
    public final void startLoader(boolean isFile, String file) {
        Bundle bundle = new Bundle();
        bundle.putString("file", file);
        // initLoader, not restartLoader. onLoadFinished destroys the loader, so each call normally
        // makes a new one, but a second call before the first finishes reuses the running loader
        // with its first file.
        LoaderManager.getInstance(this).initLoader(isFile ? 1 : 0, bundle, this).forceLoad();
    }

    /**
     * Bitmaps are released before the activity ends; finish() also runs on the dialog's dismiss
     * path.
     */
    @Override
    public void finish() {
        // Runs before super.finish(); the editor's bitmaps must not be used after this.
        processingView.recycleBitmaps();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation first; what confirm does depends on the fragment in
        // fragmentContainer.
        ConfirmDialog dialogFragment = new ConfirmDialog(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment is looked up when "yes" is pressed, not when back was pressed.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
                if (fragment instanceof LayerListFragment) {
                    dismissEditor(EditorActivity.this);
                } else if (fragment instanceof EditorFragment) {
                    // Drawing is committed before the tools come back, so pending strokes stay.
                    processingView.applyBrushResult();
                    setupFragments(false);
                } else {
                    showFragments(EditorActivity.this, true);
                }

            }
        });
        dialogFragment.show(getSupportFragmentManager(), null);
    }

    public final void loadInterstitial() {
        String id = getString(R.string.interstitial_id);
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, id, adRequest,
                new EditorActivityAdCallback(this));
    }
}
