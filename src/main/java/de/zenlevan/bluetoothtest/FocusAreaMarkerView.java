/*
 * Draws a black outlined rectangle over a view to mark a focus area. setLocation rotates the given
 * point by the device angle and scales it from the [-1000, 1000] range onto the root view. It then
 * sizes the box at 10% of the root's width and height, moves it inside the edges and redraws.
 * revoke clears the box.
 */
package de.zenlevan.bluetoothtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class FocusAreaMarkerView extends View
{
   private Paint paint = new Paint();
   Rect rect;

   public FocusAreaMarkerView(Context context)
   {
      super(context);

      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(Color.BLACK);
      paint.setStrokeWidth(3);

      rect = new Rect();
   }

   public void setLocation(int[] coordinates, View rootView, int deviceAngle) // coordinates w przedziale [-1000;1000]
   {
      coordinates = deviceOrientationRotationalTransformation(coordinates, deviceAngle);

      int rootLeft = rootView.getLeft();
      int rootRight = rootView.getRight();
      int rootTop = rootView.getTop();
      int rootBottom = rootView.getBottom();

      int rootWidth = rootView.getWidth();
      int rootHeight = rootView.getHeight();

      // map [-1000;1000] onto the root view's size
      int markerXPosition = rootLeft + (int) (((double) (coordinates[0] + 1000) / 2000.0) * rootWidth);
      int markerYPosition = rootTop  + (int) (((double) (coordinates[1] + 1000) / 2000.0) * rootHeight);

      // Half sizes are 5% of each dimension. Example: root width 1000 at left 0 and x = 0 give
      // markerXPosition 500 and a box from 450 to 550; x = -1000 gives 0, and left = -50 is
      // clamped to 0 with right = 100.
      int halfMarkerWidth = (int) ((double) rootWidth * 0.05);
      int halfMarkerHeight = (int) ((double) rootHeight * 0.05);

      int left = markerXPosition - halfMarkerWidth;
      int right  = markerXPosition + halfMarkerWidth;
      int top    = markerYPosition  - halfMarkerHeight;
      int bottom = markerYPosition + halfMarkerHeight;

      // Clamping shifts the box rather than shrinking it, so it keeps its full size; edges are
      // compared with 0 and with rootRight and rootBottom.
      if(left < 0)
      {
         left = 0;
         right = 2 * halfMarkerWidth;
      }
      if(right > rootRight)
      {
         left = rootRight - 2 * halfMarkerWidth;
         right = rootRight;
      }
      if(top < 0)
      {
         top = 0;
         bottom = 2 * halfMarkerHeight;
      }
      if(bottom > rootBottom)
      {
         bottom = rootBottom;
         top = rootBottom - 2 * halfMarkerHeight;
      }

      this.rect = new Rect(left, top, right, bottom);

      invalidate();
   }

   public void revoke()
   {
      // An empty Rect has every edge at 0, which collapses the box to zero size at the origin.
      rect = new Rect();
      invalidate();
   }

   @Override
   public void onDraw(Canvas canvas)
   {
      canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
   }

   private int[] deviceOrientationRotationalTransformation(int[] coordinates, int deviceOrientation)
   {
      int x = coordinates[0];
      int y = coordinates[1];
      int[] transformedCoordinates = coordinates;

      // Angles are matched exactly; any other value, such as 0 or 45, returns the input array
      // unchanged. Example at 90: (200, 500) becomes (-500, 200).
      if(deviceOrientation == 90 || deviceOrientation == -270)
      {
         transformedCoordinates = new int[]{-y,x};
      }

      if(deviceOrientation == 180 || deviceOrientation == -180)
      {
         transformedCoordinates = new int[]{-x,-y};
      }

      if(deviceOrientation == 270 || deviceOrientation == -90)
      {
         transformedCoordinates = new int[]{y,-x};
      }

      return transformedCoordinates;
   }
}
