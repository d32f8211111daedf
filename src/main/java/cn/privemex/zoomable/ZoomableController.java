/*
 * Declares what a zoom controller must offer: it turns touch events into a transform matrix over
 * given image and view bounds, and reports changes to a listener.
 */
package cn.privemex.zoomable;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

public interface ZoomableController {
  Matrix getTransform();
  float getScaleFactor();

  void setEnabled(boolean enabled);
  boolean isEnabled();

  boolean onTouchEvent(MotionEvent event);
  void setListener(Listener listener);

  void setImageBounds(RectF imageBounds);
  void setViewBounds(RectF viewBounds);

  interface Listener {
    void onTransformChanged(Matrix transform);
  }
}
