/*
 * Shows a bitmap fitted into the view and lets the user drag a crop rectangle over it, then cuts
 * that region out at the bitmap's own resolution. setImageBitmap must run before the first layout,
 * because onLayout reads the bitmap and the shader it installs; onMeasure supplies the sizes that
 * onLayout fits the image into. onLayout places the image rectangle and resets cropRect to cover
 * it. Touch events and setAspect then move cropRect within those bounds, and onDraw dims
 * everything outside it. cropBitmap maps cropRect back from view coordinates to bitmap coordinates
 * and hands the result to App.
 */
package com.brisatix.backgroundchanger.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.brisatix.backgroundchanger.app.App;

public class CropView extends AppCompatImageView {
	/**
	 * Static, so every instance shares the value the latest constructor computed: 35dp in pixels.
	 */
	public static float handleTouchSize;

	/**
	 * CUSTOM lets each edge move freely; ASPECT keeps width over height equal to aspectRatio while
	 * a corner is dragged.
	 */
	public enum AspectMode {
		CUSTOM, ASPECT
	}

	/**
	 * Top, Left, Bottom and Right name the corner handles top-left, bottom-left, bottom-right and
	 * top-right; Center moves the whole rectangle.
	 */
	public enum Handle {
		Top, Left, Bottom, Right, Center
	}

	/**
	 * Drawn with SRC_ATOP, so it tints only the image pixels already on the canvas.
	 */
	public static final int overlayColor = Color.parseColor("#AADDDDDD");

	public final RectF cropRect = new RectF();
	public final RectF savedRect = new RectF();
	public final Paint fillPaint = new Paint();
	public final Paint borderPaint = new Paint();
	public final Paint gridPaint = new Paint();
	/**
	 * Width over height; setAspect(i) picks aspectRatios[i - 1].
	 */
	public final float[] aspectRatios = new float[] {1f, 0.5f, 2f, 0.66f, 1.5f, 0.75f, 1.33f, 0.56f, 1.77f};
	public float cornerLength;
	public float borderWidth;
	public float gridStrokeWidth;
	public float minSize;
	public float lastTouchX;
	public float lastTouchY;
	public float aspectRatio;
	/**
	 * scaledWidth / scaledHeight, compared with aspectRatio in setAspect to choose which side to
	 * trim.
	 */
	public float imageAspect;
	public int scaledHeight;
	public int scaledWidth;
	/**
	 * imageLeft to imageBottom bound the fitted image in view coordinates, and cropRect is kept
	 * inside them.
	 */
	public float imageLeft;
	public float imageTop;
	public float imageRight;
	public float imageBottom;
	public Handle activeHandle;
	public Bitmap bitmap;
	/**
	 * Inner ends of the corner marks, cornerLength in from each edge; updateCornerPositions must
	 * run after every cropRect change or onDraw draws stale marks.
	 */
	public float bottomCornerY;
	public float topCornerY;
	public float leftCornerX;
	public float rightCornerX;
	public AspectMode aspectMode;
	/**
	 * Sizes taken from the measure specs in onMeasure, not the view's final measured dimensions.
	 */
	public int measuredWidth;
	public int measuredHeight;

	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		super.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Sizes are given in dp and converted to pixels; at density 2, minSize is 100px.
		cornerLength = 20f * displayMetrics.density;
		borderWidth = 3f * displayMetrics.density;
		gridStrokeWidth = 1f * displayMetrics.density;
		handleTouchSize = 35f * displayMetrics.density;
		minSize = 50f * displayMetrics.density;

		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		fillPaint.setStrokeCap(Paint.Cap.SQUARE);

		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
		borderPaint.setStrokeCap(Paint.Cap.ROUND);
		borderPaint.setColor(Color.WHITE);

		gridPaint.setAntiAlias(true);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setColor(Color.WHITE);
		gridPaint.setStrokeWidth(gridStrokeWidth);

		borderPaint.setStrokeWidth(borderWidth);

		aspectMode = AspectMode.CUSTOM;
	}

	public void cropBitmap(App app) {
		// When cropRect still covers the whole image nothing happens, so App keeps its current
		// bitmap and the source is not recycled.
		if (cropRect.left == imageLeft && cropRect.right == imageRight && cropRect.top == imageTop && cropRect.bottom == imageBottom) {
			return;
		}
		// View-to-bitmap scale: with a 2000px-wide bitmap shown 1000px wide, a crop 500px wide
		// becomes 1000px.
		int cropW = (int) ((cropRect.width() / scaledWidth) * bitmap.getWidth());
		int cropH = (int) ((cropRect.height() / scaledHeight) * bitmap.getHeight());

		// Shifting by the crop's offset in bitmap pixels puts the crop's top-left at the new
		// bitmap's origin, and everything outside falls off its edges.
		Matrix m = new Matrix();
		m.setTranslate(-((cropRect.left - imageLeft) / scaledWidth) * bitmap.getWidth(),
			-((cropRect.top - imageTop) / scaledHeight) * bitmap.getHeight());
		Bitmap cropped = Bitmap.createBitmap(cropW, cropH, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(cropped);
		canvas.drawBitmap(bitmap, m, fillPaint);
		// The source is recycled here, so this view must not draw it again after cropping.
		bitmap.recycle();
		app.croppedBitmap = cropped;
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The fit is recomputed only when the frame changed.
		if (!changed) return;

		float imageWidth;
		float imageHeight;
		float w = measuredWidth;
		float h = measuredHeight;
		imageHeight = bitmap.getHeight();
		imageWidth = bitmap.getWidth();
		// Fits the image the way FIT_CENTER does: a 1080x1920 view showing a 2000x1000 bitmap has
		// 0.5625 <= 2, so the width fills 1080 and the height becomes 1000*1080/2000 = 540.
		if ((w / h) <= (imageWidth / imageHeight)) {
			scaledHeight = (int) (imageHeight * w / imageWidth);
			scaledWidth = measuredWidth;
		} else {
			scaledHeight = measuredHeight;
			scaledWidth = (int) (imageWidth * h / imageHeight);
		}
		// Centres the image; in that example imageTop is (1920 - 540) / 2 = 690.
		imageLeft = (measuredWidth - scaledWidth) / 2f;
		imageTop = (measuredHeight - scaledHeight) / 2f;
		imageRight = imageLeft + scaledWidth;
		imageBottom = imageTop + scaledHeight;
		imageAspect = (float) scaledWidth / (float) scaledHeight;

		// Each new layout resets the crop to the full image.
		setCropRect(imageLeft, imageTop, imageRight, imageBottom);
		savedRect.set(cropRect);
		// Aligns the shader's bitmap with the one ImageView draws, so the undimmed area in onDraw
		// matches the image beneath it.
		fillPaint.getShader().setLocalMatrix(getImageMatrix());
		updateCornerPositions();
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		performClick();

		Handle handle = null;
		// Captured before ACTION_DOWN overwrites them, because ACTION_MOVE reads them as the grab
		// offset or the previous touch.
		final float lx = lastTouchX;
		final float ly = lastTouchY;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Being near both a vertical and a horizontal edge counts as a corner; corners are
				// tested in the order below, so when the rectangle is small enough for several to
				// match, the first one wins.
				boolean touchesTop = Math.abs(event.getY() - cropRect.top) <= handleTouchSize;
				boolean touchesBottom = Math.abs(event.getY() - cropRect.bottom) <= handleTouchSize;
				boolean touchesLeft = Math.abs(event.getX() - cropRect.left) <= handleTouchSize;
				boolean touchesRight = Math.abs(event.getX() - cropRect.right) <= handleTouchSize;

				// for corner handles the last touch holds the offset from the grabbed corner
				if (touchesLeft && touchesTop) {
					handle = Handle.Top;
					lastTouchX = event.getX() - cropRect.left;
					lastTouchY = event.getY() - cropRect.top;
				} else if (touchesRight && touchesBottom) {
					handle = Handle.Bottom;
					lastTouchX = event.getX() - cropRect.right;
					lastTouchY = event.getY() - cropRect.bottom;
				} else if (touchesLeft && touchesBottom) {
					handle = Handle.Left;
					lastTouchX = event.getX() - cropRect.left;
					lastTouchY = event.getY() - cropRect.bottom;
				} else if (touchesRight && touchesTop) {
					handle = Handle.Right;
					lastTouchX = event.getX() - cropRect.right;
					lastTouchY = event.getY() - cropRect.top;
				} else if (cropRect.contains(event.getX(), event.getY())) {
					handle = Handle.Center;
					lastTouchX = event.getX();
					lastTouchY = event.getY();
				}
				if (handle != null) {
					activeHandle = handle;
					// The border turns blue while a handle is held and goes back to white on
					// ACTION_UP.
					borderPaint.setColor(Color.parseColor("#147EFB"));
					return true;
				}
				// Because the down event is not consumed, the view gets no further events of this
				// gesture.
				return false;
			case MotionEvent.ACTION_MOVE:
				// for Center these are deltas, for corner handles the new edge positions
				float dx = event.getX() - lx;
				float dy = event.getY() - ly;

				// Each axis is limited so the moved rectangle stays inside the image; with top
				// 705, imageTop 690 and dy -30, dy becomes -15.
				if (activeHandle == Handle.Center) {
					if ((cropRect.top + dy) < imageTop) {
						dy = imageTop - cropRect.top;
					} else if (imageBottom <= (cropRect.bottom + dy)) {
						dy = imageBottom - cropRect.bottom;
					}
					if ((cropRect.left + dx) < imageLeft) {
						dx = imageLeft - cropRect.left;
					} else if (imageRight <= (cropRect.right + dx)) {
						dx = imageRight - cropRect.right;
					}
					cropRect.top += dy;
					cropRect.bottom += dy;
					cropRect.left += dx;
					cropRect.right += dx;
					lastTouchX = event.getX();
					lastTouchY = event.getY();
				} else if (aspectMode == AspectMode.CUSTOM) {
					if (activeHandle == Handle.Top) {
						clampLeft(dx);
						clampTop(dy);
					} else if (activeHandle == Handle.Left) {
						clampLeft(dx);
						clampBottom(dy);
					} else if (activeHandle == Handle.Bottom) {
						clampRight(dx);
						clampBottom(dy);
					} else if (activeHandle == Handle.Right) {
						clampRight(dx);
						clampTop(dy);
					}
				} else {
					// In ASPECT mode the dragged x sets the width and the height follows from
					// aspectRatio; if that crosses the image edge, the height is pinned there and
					// the width is recomputed from it.
					if (activeHandle == Handle.Top) {
						// A drag is ignored while the width is already below minSize.
						if (cropRect.width() >= minSize) {
							cropRect.left = Math.max(dx, imageLeft);
							cropRect.top = cropRect.bottom - (cropRect.width() / aspectRatio);
							if (cropRect.top < imageTop) {
								cropRect.top = imageTop;
								cropRect.left = cropRect.right - (cropRect.height() * aspectRatio);
							}
							// With right 600, aspectRatio 2, minSize 100 and width 80, left
							// becomes 499, giving width 101 and top = bottom - 50.5.
							if (cropRect.width() < minSize) {
								cropRect.left = cropRect.right - minSize - 1;
								cropRect.top = cropRect.bottom - (cropRect.width() / aspectRatio);
							}
						}
					} else if (activeHandle == Handle.Left) {
						if (cropRect.width() >= minSize) {
							cropRect.left = Math.max(dx, imageLeft);
							cropRect.bottom = cropRect.top + (cropRect.width() / aspectRatio);
							if (cropRect.bottom > imageBottom) {
								cropRect.bottom = imageBottom;
								cropRect.left = cropRect.right - (cropRect.height() * aspectRatio);
							}
							if (cropRect.width() < minSize) {
								cropRect.left = cropRect.right - minSize - 1;
								cropRect.bottom = cropRect.top + (cropRect.width() / aspectRatio);
							}
						}
					} else if (activeHandle == Handle.Bottom) {
						if (cropRect.width() >= minSize) {
							cropRect.right = Math.min(imageRight, dx);
							cropRect.bottom = cropRect.top + (cropRect.width() / aspectRatio);
							if (cropRect.bottom > imageBottom) {
								cropRect.bottom = imageBottom;
								cropRect.right = cropRect.left + (cropRect.height() * aspectRatio);
							}
							if (cropRect.width() < minSize) {
								cropRect.right = cropRect.left + minSize + 1;
								cropRect.bottom = cropRect.top + (cropRect.width() / aspectRatio);
							}
						}
					} else if (activeHandle == Handle.Right) {
						if (cropRect.width() >= minSize) {
							cropRect.right = Math.min(imageRight, dx);
							cropRect.top = cropRect.bottom - (cropRect.width() / aspectRatio);
							if (cropRect.top < imageTop) {
								cropRect.top = imageTop;
								cropRect.right = cropRect.left + (cropRect.height() * aspectRatio);
							}
							if (cropRect.width() < minSize) {
								cropRect.right = cropRect.left + minSize + 1;
								cropRect.top = cropRect.bottom - (cropRect.width() / aspectRatio);
							}
						}
					}
				}
				updateCornerPositions();
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				borderPaint.setColor(Color.WHITE);
				invalidate();
				break;
		}
		return true;
	}

	public final void updateCornerPositions() {
		bottomCornerY = cropRect.bottom - cornerLength;
		topCornerY = cropRect.top + cornerLength;
		leftCornerX = cropRect.left + cornerLength;
		rightCornerX = cropRect.right - cornerLength;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Tints the image that super.onDraw drew; the crop area is then repainted from the bitmap
		// shader, so only the outside stays dimmed.
		canvas.drawColor(overlayColor, PorterDuff.Mode.SRC_ATOP);
		canvas.drawRect(cropRect, fillPaint);

		// boundaries
		canvas.drawRect(cropRect, gridPaint);

		// horizontal 1
		canvas.drawLine(cropRect.left,
			cropRect.top + cropRect.height() * 0.33f,
			cropRect.right,
			cropRect.top + cropRect.height() * 0.33f,
			gridPaint);
		// horizontal 2
		canvas.drawLine(cropRect.left,
			cropRect.top + cropRect.height() * 0.66f,
			cropRect.right,
			cropRect.top + cropRect.height() * 0.66f,
			gridPaint);
		// vertical 1st third
		canvas.drawLine(cropRect.left + cropRect.width() * 0.33f,
			cropRect.top,
			cropRect.left + cropRect.width() * 0.33f,
			cropRect.bottom,
			gridPaint);
		// vertical 2nd third
		canvas.drawLine(cropRect.left + cropRect.width() * 0.66f,
			cropRect.top,
			cropRect.left + cropRect.width() * 0.66f,
			cropRect.bottom,
			gridPaint);

		// bottom right
		canvas.drawLine(cropRect.right, bottomCornerY, cropRect.right, cropRect.bottom, borderPaint);
		// Each corner gets two strokes of cornerLength along its edges.
		canvas.drawLine(rightCornerX, cropRect.bottom, cropRect.right, cropRect.bottom, borderPaint);
		// top left
		canvas.drawLine(cropRect.left, cropRect.top, cropRect.left, topCornerY, borderPaint);
		canvas.drawLine(cropRect.left, cropRect.top, leftCornerX, cropRect.top, borderPaint);
		// bottom left
		canvas.drawLine(cropRect.left, bottomCornerY, cropRect.left, cropRect.bottom, borderPaint);
		canvas.drawLine(cropRect.left, cropRect.bottom, leftCornerX, cropRect.bottom, borderPaint);
		// top right
		canvas.drawLine(cropRect.right, cropRect.top, cropRect.right, topCornerY, borderPaint);
		canvas.drawLine(rightCornerX, cropRect.top, cropRect.right, cropRect.top, borderPaint);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Stores the spec sizes, which onLayout uses in place of the view's own measured size.
		if (measuredWidth != MeasureSpec.getSize(widthMeasureSpec) || measuredHeight != MeasureSpec.getSize(heightMeasureSpec)) {
			measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
			measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		}
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	/**
	 * dy is the new bottom, not a delta: it is capped at imageBottom and pushed back to top +
	 * minSize if it comes too close; with top 200 and minSize 100, a new bottom of 250 gives 300.
	 */
	public final void clampBottom(float dy) {
		// A rectangle already shorter than minSize is left unchanged.
		if (cropRect.height() >= minSize) {
			cropRect.bottom = Math.min(imageBottom, dy);
			if (cropRect.height() < minSize) {
				cropRect.bottom = cropRect.top + minSize;
			}
		}
	}

	/**
	 * Same rule as clampBottom for the left edge, with dx as the new left, kept at or right of
	 * imageLeft.
	 */
	public final void clampLeft(float dx) {
		if (cropRect.width() >= minSize) {
			cropRect.left = Math.max(dx, imageLeft);
			if (cropRect.width() < minSize) {
				cropRect.left = cropRect.right - minSize;
			}
		}
	}

	/**
	 * Same rule for the right edge, capped at imageRight.
	 */
	public final void clampRight(float dx) {
		if (cropRect.width() >= minSize) {
			cropRect.right = Math.min(imageRight, dx);
			if (cropRect.width() < minSize) {
				cropRect.right = cropRect.left + minSize;
			}
		}
	}

	/**
	 * Same rule for the top edge, kept at or below imageTop.
	 */
	public final void clampTop(float dy) {
		if (cropRect.height() >= minSize) {
			cropRect.top = Math.max(dy, imageTop);
			if (cropRect.height() < minSize) {
				cropRect.top = cropRect.bottom - minSize;
			}
		}
	}

	public final void setCropRect(float left, float top, float right, float bottom) {
		cropRect.bottom = bottom;
		cropRect.left = left;
		cropRect.right = right;
		cropRect.top = top;
	}

	/**
	 * 0 returns to CUSTOM with the full image; 1 to 9 pick aspectRatios[i - 1] and centre the
	 * largest rectangle of that ratio in the image.
	 */
	public void setAspect(int i) {
		if (i == 0) {
			aspectMode = AspectMode.CUSTOM;
			setCropRect(imageLeft, imageTop, imageRight, imageBottom);
		} else {
			aspectMode = AspectMode.ASPECT;
			aspectRatio = aspectRatios[i - 1];
			// A ratio wider than the image keeps the full width and trims top and bottom: for a
			// 1000x800 image at 1.5 the height is 666.7, so 66.7 goes off each side.
			if (aspectRatio > imageAspect) {
				final float difference = (scaledHeight - (scaledWidth / aspectRatio)) / 2f;
				setCropRect(imageLeft, imageTop + difference, imageRight, imageBottom - difference);
			} else {
				final float difference = (scaledWidth - (scaledHeight * aspectRatio)) / 2f;
				setCropRect(imageLeft + difference, imageTop, imageRight - difference, imageBottom);
			}
		}
		updateCornerPositions();
		invalidate();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		bitmap = bm;
		// The shader paints the crop area undimmed in onDraw; CLAMP repeats edge pixels beyond the
		// bitmap.
		fillPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		super.setImageBitmap(bitmap);
	}
}
