/*
 * Widget that keeps its children in the first childCount slots of children, which starts with room
 * for four.
 */
package unnamed;

import java.util.ArrayList;

public abstract class GroupNode extends WidgetBase {

  public WidgetBase[] children = new WidgetBase[4];
  public int childCount = 0;

  /**
   * Adds each child to vGroup.widgets once, skipping any already present, before any child's
   * dependents are collected.
   */
  public final void addDependents(int orientation, WidgetGroup vGroup, ArrayList sections) {
    for (int i = 0; i < childCount; i++) {
      WidgetBase widget = children[i];
      ArrayList widgets = vGroup.widgets;
      if (!widgets.contains(widget)) {
        widgets.add(widget);
      }
    }
    for (int i = 0; i < childCount; i++) {
      WidgetBase widget = children[i];
      Strings.collectDependents(widget, orientation, sections, vGroup);
    }
  }

  public void onReset() {
  }
}
