// Stand-in for the host IDE's relative point: a point in a component's coordinates, and where it is on the screen.
package com.intellij.ui.awt;

import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Point;

public class RelativePoint {
  private final Component myComponent;
  private final Point myPoint;
  private final Point myOriginalPoint;

  public RelativePoint(Component component, Point point) {
    myComponent = component;
    myPoint = new Point(point);
    myOriginalPoint = point;
  }

  public Component getComponent() {
    return myComponent;
  }

  public Component getOriginalComponent() {
    return myComponent;
  }

  /** The point in the component's coordinates; callers may move it. */
  public Point getPoint() {
    return myPoint;
  }

  public Point getOriginalPoint() {
    return myOriginalPoint;
  }

  public Point getScreenPoint() {
    Point screenPoint = new Point(myPoint);
    SwingUtilities.convertPointToScreen(screenPoint, myComponent);
    return screenPoint;
  }

  @Override
  public String toString() {
    return myPoint.x + "," + myPoint.y + " on " + myComponent.getClass().getSimpleName();
  }
}
