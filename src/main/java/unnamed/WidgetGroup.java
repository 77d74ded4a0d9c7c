/*
 * Holds the widgets of one layout group and lets groups be merged and measured. moveTo copies this
 * group's widgets into another group, retags each widget's group id for the axis and records the
 * target in mergedId. mergeGroups uses that id to move the widgets again into matching groups of a
 * list, and drops this group if it is empty. computeSize loads the shared container and the
 * widgets into a LinearSystem, applies chains for the axis, minimizes, and returns the container's
 * solved extent.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class WidgetGroup {
   /**
    * Rebuilt on every non-empty computeSize, with one entry per widget in list order.
    */
   public ArrayList solvedWidgets;
   public static int idCounter;
   /**
    * Id of the group this one was moved into; -1 means no move has been recorded.
    */
   public int mergedId;
   public int orientation;
   public int id;
   public ArrayList widgets;

   public final void mergeGroups(ArrayList groups) {
      int size = this.widgets.size();
      // Merges only when a target was recorded and widgets remain; every group in the list with
      // that id receives them.
      if (this.mergedId != -1 && size > 0) {
         for (int i = 0; i < groups.size(); ++i) {
            WidgetGroup group = (WidgetGroup) groups.get(i);
            if (this.mergedId == group.id) {
               this.moveTo(this.orientation, group);
            }
         }
      }

      // Uses the size read before merging, so a group that was already empty is removed from the
      // list.
      if (size == 0) {
         groups.remove(this);
      }

   }

   public final int computeSize(LinearSystem system, int axis) {
      ArrayList widgets = this.widgets;
      int size = widgets.size();
      // An empty group measures 0 and leaves the solver untouched.
      if (size == 0) {
         return 0;
      } else {
         // The container is the first widget's parent; the other widgets are added under that same
         // container.
         LayoutContainer container = (LayoutContainer) (((WidgetBase) widgets.get(0)).parent);
         // Clears earlier equations so this measurement starts from an empty system.
         system.reset();
         container.addToSolver(system, false);

         for (int i = 0; i < widgets.size(); ++i) {
            WidgetBase widget = (WidgetBase) widgets.get(i);
            widget.addToSolver(system, false);
         }

         // Chains are applied only on the axis being measured and only when the container has
         // chains on it.
         if (axis == 0 && container.horizontalChainCount > 0) {
            ChainSolver.applyChains(container, system, widgets, 0);
         }

         if (axis == 1 && container.verticalChainCount > 0) {
            ChainSolver.applyChains(container, system, widgets, 1);
         }

         // A solver failure is printed, and the anchor values read below are whatever the system
         // then holds.
         try {
            system.minimize();
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.solvedWidgets = new ArrayList();

         for (int i = 0; i < widgets.size(); ++i) {
            WidgetBase widget = (WidgetBase) widgets.get(i);
            FeatureExtractor result = new FeatureExtractor(11);
            new WeakReference(widget);
            LinearSystem.getAnchorValue(widget.left);
            LinearSystem.getAnchorValue(widget.top);
            LinearSystem.getAnchorValue(widget.right);
            LinearSystem.getAnchorValue(widget.bottom);
            LinearSystem.getAnchorValue(widget.baseline);
            this.solvedWidgets.add(result);
         }

         int start;
         int end;
         // Axis 0 measures left to right, otherwise top to bottom; for example left 0 and right
         // 320 return 320. The system is reset after reading, so the next caller starts clean.
         if (axis == 0) {
            start = LinearSystem.getAnchorValue(container.left);
            end = LinearSystem.getAnchorValue(container.right);
            system.reset();
         } else {
            start = LinearSystem.getAnchorValue(container.top);
            end = LinearSystem.getAnchorValue(container.bottom);
            system.reset();
         }

         return end - start;
      }
   }

   public final void moveTo(int axis, WidgetGroup target) {
      int targetId = target.id;
      ArrayList widgets = this.widgets;
      int size = widgets.size();

      for (int i = 0; i < size; ++i) {
         WidgetBase widget = (WidgetBase) widgets.get(i);
         ArrayList targetWidgets = target.widgets;
         // Skips widgets the target already holds, so repeated moves add no duplicates.
         if (!targetWidgets.contains(widget)) {
            targetWidgets.add(widget);
         }

         // Axis 0 retags horizontalGroup and any other value retags verticalGroup, so a widget can
         // sit in different groups per axis.
         if (axis == 0) {
            widget.horizontalGroup = targetId;
         } else {
            widget.verticalGroup = targetId;
         }
      }

      // Recorded so that mergeGroups can later find the target group by id.
      this.mergedId = targetId;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      int orientation = this.orientation;
      // Orientation 0, 1 and 2 map to Horizontal, Vertical and Both, and any other value to
      // Unknown; the id follows in brackets.
      String text = StringBuilderUtils.appendAndBuild(builder.append(orientation == 0 ? "Horizontal" : orientation == 1 ? "Vertical" : orientation == 2 ? "Both" : "Unknown")
            .append(" ["), this.id, "] <");
      ArrayList widgets = this.widgets;
      int size = widgets.size();
      int i = 0;
      while (i < size) {
         Object item = widgets.get(i);
         i++;
         WidgetBase widget = (WidgetBase) item;
         // Each widget's debugName is appended after a space, and the text is then closed with "
         // >".
         text = StringUtils.builderOf(text, " ").append(widget.debugName).toString();
      }
      return text.concat(" >");
   }
}
