/*
 * Applies a two-finger rotation to the selected layer. Each onRotate turns that layer's transform
 * about the gesture midpoint by the change since the previous call, which is tracked in
 * editor.lastAngle. onRotateEnd resets that angle and clears the editor's touch state.
 */
package app.editor;

import app.adjustment.RotateGestureTracker;

import com.brisatix.backgroundchanger.editor.Editor;

public class RotationHandler implements RotateGestureTracker.RotateListener {
    public final Editor editor;

    public RotationHandler(Editor editor) {
        this.editor = editor;
    }

    @Override
    public void onRotate(RotateGestureTracker tracker) {
        if (editor.currentLayer != -1) {
           if (editor.isTextMode()) {
                editor.textLayers.get(editor.currentLayer).transform.postRotate(
                        editor.lastAngle - tracker.angle,
                        tracker.midX,
                        tracker.midY
                );
                editor.textLayers.get(editor.currentLayer).invalidate();
            } else {
                // While Editor.isUpright holds, changes under 4 degrees are ignored and larger
                // ones turn the layer only 0.3 degrees in the sign of the change (lastAngle 10 and
                // angle 15 give -0.3). The early return skips the lastAngle update, so the gap
                // keeps growing until it reaches 4.
                if (Editor.isUpright(editor) && !(Math.abs(tracker.angle - editor.lastAngle) >= 4f)) { return; }
                editor.imageLayers.get(editor.currentLayer).transform.postRotate(
                        Editor.isUpright(editor)
                        ? editor.lastAngle - tracker.angle > 0f ? 0.3f : -0.3f
                        : editor.lastAngle - tracker.angle,
                        tracker.midX,
                        tracker.midY
                );
                editor.imageLayers.get(editor.currentLayer).transform.getValues(editor.matrixValues);
                // snappedRotation flips on each upright step and is false otherwise; onRotateEnd
                // redraws the layer if it was left true.
                editor.snappedRotation = Editor.isUpright(editor) && !editor.snappedRotation;
                editor.imageLayers.get(editor.currentLayer).invalidate();
            }
           editor.lastAngle = tracker.angle;
        }
    }

    @Override
    public void onRotateEnd(RotateGestureTracker tracker) {
        editor.lastAngle = 0f;
        if (editor.snappedRotation) {
            editor.snappedRotation = false;
            editor.imageLayers.get(editor.currentLayer).invalidate();
        }
        editor.clearTouchActive();
    }
}
