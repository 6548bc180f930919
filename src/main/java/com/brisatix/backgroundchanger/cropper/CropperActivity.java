/*
 * Shows the bitmap held in App inside a CropView and saves it through a loader. onCreate
 * reattaches to a save loader with id 1 if one is already running. onCreateLoader shows a progress
 * dialog and starts SaveImageTask on a copy of the bitmap. onLoadFinished dismisses the dialog,
 * finishes this screen and opens PreviewActivity with the loader's result as the "key_goto" extra.
 * Back asks for confirmation first.
 */
package com.brisatix.backgroundchanger.cropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.background.NavigationFragment;
import app.background.MainToolbarFragment;

import app.helpers.ConfirmDialog;
import app.helpers.ProgressDialogFragment;
import app.helpers.SaveImageTask;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.app.App;
import com.brisatix.backgroundchanger.app.PreviewActivity;

public class CropperActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Object> {

	/**
	 * Shown when the loader is created; onLoadFinished dismisses whatever progress dialog the
	 * fragment manager is showing.
	 */
	public final ProgressDialogFragment progressHelper = new ProgressDialogFragment();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropper_activity);
		CropView cropView = findViewById(R.id.cropperView);
		cropView.setImageBitmap(((App) getApplication()).croppedBitmap);
		getSupportFragmentManager().beginTransaction().replace(R.id.container, new NavigationFragment()).commit();
		getSupportFragmentManager().beginTransaction().replace(R.id.toolbar, new MainToolbarFragment()).commit();
		// A save still running when the screen is recreated reports to this instance.
		if (LoaderManager.getInstance(this).getLoader(1) != null) {
			LoaderManager.getInstance(this).initLoader(1, null, this);
		}
	}

	@Override
	public void onBackPressed() {
		// Back only opens ConfirmDialog; its callback passes the press to the back dispatcher
		// through cancelLoading.
		new ConfirmDialog(view -> cancelLoading(CropperActivity.this)).show(getSupportFragmentManager(), null);
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		progressHelper.show(getSupportFragmentManager(), null);
		// The task recycles the bitmap it saves, so it gets a copy: a cropper recreated during the
		// save shows the crop held in App, which must stay usable.
		return new SaveImageTask(this, ((App) getApplication()).croppedBitmap.copy(Bitmap.Config.ARGB_8888, false));
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object goTo) {
		ProgressDialogFragment.dismissShown(getSupportFragmentManager());
		finish();
		Intent intent = new Intent(this, PreviewActivity.class);
		// The loader result is cast to String, so SaveImageTask has to deliver a String.
		intent.putExtra("key_goto", (String) goTo);
		startActivity(intent);
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
	}

	public static void cancelLoading(CropperActivity activity) {
		activity.getOnBackPressedDispatcher().onBackPressed();
	}
}
