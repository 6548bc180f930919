package com.brisatix.backgroundchanger.processing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import b.b.k.j;
import b.m.d.b0;
import b.m.d.r;

import c.d.b.b.a.m;
import c.d.b.b.b.l.f_2;
import c.d.b.b.e.a.el2;
import c.d.b.b.e.a.m8;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.ads.AdHelper;
import com.brisatix.backgroundchanger.app.App;
import com.brisatix.backgroundchanger.app.PreviewActivity;
import com.brisatix.backgroundchanger.common.ConfirmDialog;
import com.brisatix.backgroundchanger.common.FileLoader;
import com.brisatix.backgroundchanger.common.LayerLoader;
import com.brisatix.backgroundchanger.common.LoadingDialog;
import com.brisatix.backgroundchanger.editor.AdEventListener;
import com.brisatix.backgroundchanger.editor.DrawingFragment;
import com.brisatix.backgroundchanger.editor.EditorFragment;
import com.brisatix.backgroundchanger.gallery.BrowserActivity;
import com.brisatix.backgroundchanger.imaging.ImageLoader;
import com.brisatix.backgroundchanger.tools.ToolsFragment;

/**
 * Hosts the editor: sets up the first image or layer, swaps editor and tool fragments, and runs
 * background loaders by id.
 */
public class ProcessingActivity extends j implements b.q.a.a_2.a_3<Object> {
    public Processing processingView;
    public RelativeLayout pictureLayout;
    public LoadingDialog progressDialog = new LoadingDialog();
    public c.d.b.b.a.a0.a_2 interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.processing_activity);
        processingView = findViewById(R.id.processingView);
        pictureLayout = findViewById(R.id.pLayout);
        loadInterstitial();

        // With no "SEND" extra the application's initialBitmap becomes layer 0, scaled to 80%
        // around the view centre.
        if (getIntent().getStringExtra("SEND") == null) {
            // no file passed: start from the bitmap kept by the application
            Processing view = processingView;
            Bitmap initialBitmap = ((App) getApplication()).initialBitmap;
            view.layerIds.add(Integer.valueOf(0));
            view.layerList.add(view.new Layer(this, initialBitmap));
            view.layerList.get(0).matrix.setScale(0.8F, 0.8F, view.viewWidth / 2.0F, view.viewHeight / 2.0F);
            Processing.Layer.applyTransform(view.layerList.get(0), view.controls.transform);
        } else
            startLoader(true, getIntent().getStringExtra("SEND"));

        r fm = p();
        b0 transaction0 = new b.m.d.a_2(fm);
        transaction0.j(R.id.fragmentContainer, new EditorFragment(processingView));
        transaction0.d();
        r fm1 = p();
        b0 transaction1 = new b.m.d.a_2(fm1);
        transaction1.j(R.id.tool_container, new ToolsFragment());
        transaction1.d();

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

    public static void dismissEditor(ProcessingActivity mContext) {
        mContext.f.a();
    }

    public static void showFragments(ProcessingActivity mContext, boolean endAdjust) {
        mContext.setupFragments(endAdjust);
    }

    /**
     * Replaces both fragments with slide animations; endAdjust also ends layer adjustment inside
     * pLayout.
     */
    public final void setupFragments(boolean endAdjust) {
        // toolbar fragment
        r fm = p();
        b0 transaction = new b.m.d.a_2(fm);
        transaction.k(R.anim.toolbar_in_slide, R.anim.toolbar_out_slide);
        transaction = transaction.j(R.id.tool_container, new ToolsFragment());
        transaction.e();
        // editor fragment
        r fm2 = p();
        b0 transaction2 = new b.m.d.a_2(fm2);
        transaction2.k(R.anim.in, R.anim.out);
        transaction2 = transaction2.j(R.id.fragmentContainer, new EditorFragment(processingView));
        transaction2.e();
        if (endAdjust) {
            processingView.endAdjustment((ViewGroup) findViewById(R.id.pLayout));
            processingView.requestLayout();
        }
    }

    /**
     * Loader ids: 8 merges the current layer's mask, 7 saves the layers, 5 and 10 apply the drawn
     * path (10 adds glow); others load "file" from args, with id 1 meaning a new layer.
     */
    @Override
    public b.q.b.b_2<Object> i(int id, Bundle args) {
        // The loading dialog opens here and is closed in g(), so every loader must finish there.
        progressDialog.K0(p(), null);
        if (id == 8) {
            Bitmap img = processingView.getBitmap();
            Bitmap mask = processingView.getLayers().current.getBitmap();
            ImageLoader loader = new ImageLoader(this, img);
            loader.maskBitmap = mask;
            loader.mergeMask = true;
            return loader;
        } else if (id == 7) {
            return new LayerLoader(this, processingView);
        } else if (id == 5 ) {
            Bitmap img = processingView.getBitmap();
            Path path = processingView.getDrawer().strokePath;
            Paint paint = processingView.getDrawer().linePaint;
            return new ImageLoader(this, img, path, paint);
        } else if (id == 10 ) {
            Bitmap img = processingView.getBitmap();
            Path path = processingView.getDrawer().strokePath;
            Paint linePaint = processingView.getDrawer().linePaint;
            Paint glowPaint = processingView.getDrawer().glowPaint;
            ImageLoader loader = new ImageLoader(this, img, path, linePaint);
            loader.glowPaint = glowPaint;
            return loader;
        } else {
            String path = args.getString("file");
            return new FileLoader(this, path, id == 1);
        }
    }

    /**
     * Handles each loader id's result, then destroys that loader so the same id can start again
     * with new arguments.
     */
    @Override
    public void g(b.q.b.b_2<Object> loader, Object data) {
        progressDialog.H0(false, false);
        if (loader.a_5 == 8) {
            setupFragments(true);
            processingView.invalidate();
        } else if (loader.a_5 == 7) {
            Intent intent =
                    new Intent(ProcessingActivity.this, PreviewActivity.class);
            intent.putExtra("key_goto", (String) data);
            startActivity(intent);
            AdHelper.showAd(interstitialAd, this);
        } else if (loader.a_5 == 1) {
            ProcessingActivity.this.processingView.addLayer((Bitmap) data, true);
        } else if (loader.a_5 == 5 || loader.a_5 == 10) {
            processingView.getDrawer().drawPath.reset();
            processingView.getDrawer().invalidate();
            // -1 means no layer is selected, so the base view is redrawn.
            if (processingView.getCurrentLayer() != -1)
                processingView.getLayer().invalidate();
            else
                processingView.invalidate();
        } else {
            ProcessingActivity.this.processingView.setImageBitmap((Bitmap) data);
            ProcessingActivity.this.processingView.reattachLayers();
        }
        // Without this, restarting the same id would reuse the old loader and its result.
        b.q.a.a_2.c(this).a(loader.a_5);
    }

    @Override
    public void k(b.q.b.b_2<Object> loader) {
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 5) {
                startLoader(false, data.getStringExtra("SEND"));
            } else if (requestCode == 4) {
                processingView.setImageBitmap(((App) getApplication()).editedBitmap);
                processingView.reattachLayers();
            } else if (requestCode == 10) {
                startLoader(true, data.getStringExtra("SEND"));
            }
        }
    }

    /**
     * Id 1 adds the file as a layer; id 0 replaces the base image (see g()).
     */
    public final void startLoader(boolean isFile, String file) {
        Bundle bundle = new Bundle();
        bundle.putString("file", file);
        b.q.a.a_2.c(this).e(isFile ? 1 : 0, bundle, this).c();
    }

    /**
     * Bitmaps are released before the activity ends; finish() also runs on the dialog's dismiss
     * path.
     */
    @Override
    public void finish() {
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
                Fragment fragment = p().H(R.id.fragmentContainer);
                if (fragment instanceof EditorFragment) {
                    dismissEditor(ProcessingActivity.this);
                } else if (fragment instanceof DrawingFragment) {
                    // Drawing is committed before the tools come back, so pending strokes stay.
                    processingView.commitDrawer();
                    setupFragments(false);
                } else {
                    showFragments(ProcessingActivity.this, true);
                }

            }
        });
        dialogFragment.K0(p(), null);
    }

    public final void loadInterstitial() {
        String id = getString(R.string.interstitial_id);
        c.d.b.b.a.e_2 adRequest = new c.d.b.b.a.e_2(new c.d.b.b.a.e_2.a_2());
        c.d.b.b.a.a0.a_2.a(this, id, adRequest,
                new c.d.b.b.a.a0.b_2() {
                    @Override
                    public void a(m loadAdError) {
                        // A failed load retries at once with no delay or retry limit.
                        interstitialAd = null;
                        loadInterstitial();
                    }

                    @Override
                    public void b(Object ad) {
                        c.d.b.b.a.a0.a_2 loadedAd = (c.d.b.b.a.a0.a_2) ad;
                        interstitialAd = loadedAd;
                        AdEventListener listener = new AdEventListener(this);
                        m8 adImpl = (m8) loadedAd;
                        try {
                            adImpl.b.Q6(new el2(listener));
                        } catch (RemoteException e) {
                            f_2.B2("#007 Could not call remote method.", e);
                        }
                    }
                });
    }
}
