/*
 * Exposes a VirtualViewHelper's virtual views to the accessibility framework. Node info is copied
 * from the helper's nodes, and focus lookups read its two focus ids, where Integer.MIN_VALUE means
 * none. Actions go to the real host view, to the helper's focus methods or to its custom action
 * handler. Accessibility focus changes rewrite accessibilityFocusedId, invalidate the host view
 * and send the matching event.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.WeakHashMap;

public final class AccessibilityHelper extends SignInClientFactory {
   public final VirtualViewHelper host;

   public AccessibilityHelper(VirtualViewHelper host) {
      super(1);
      this.host = host;
   }

   @Override
   public final NodeInfoWrapper createNodeInfo(int virtualViewId) {
      // Hands out a fresh AccessibilityNodeInfo copy via obtain, so the caller never holds the
      // node the helper built.
      return new NodeInfoWrapper(AccessibilityNodeInfo.obtain(this.host.obtainNodeInfo(virtualViewId).info));
   }

   @Override
   public final NodeInfoWrapper findFocusedNode(int focusType) {
      VirtualViewHelper helper;
      int virtualViewId;
      // Type 2 is FOCUS_ACCESSIBILITY; any other type, such as input focus, reads the keyboard
      // focus id.
      if (focusType != 2) {
         helper = this.host;
         virtualViewId = helper.keyboardFocusedId;
      } else {
         helper = this.host;
         virtualViewId = helper.accessibilityFocusedId;
      }

      byte found;
      if (virtualViewId == Integer.MIN_VALUE) {
         found = 0;
      } else {
         found = 1;
      }

      return found != 0 ? this.createNodeInfo(virtualViewId) : null;
   }

   @Override
   public final boolean performAction(int virtualViewId, int action, Bundle arguments) {
      VirtualViewHelper helper;
      View hostView;
      clearFocus: {
         requestFocus: {
            helper = this.host;
            hostView = helper.hostView;
            // -1 is the host view id, so those actions go straight to the real view.
            if (virtualViewId != -1) {
               if (action != 1) {
                  if (action != 2) {
                     if (action != 64) {
                        if (action != 128) {
                           return helper.performVirtualAction(virtualViewId, action);
                        } else {
                           // Clears only if this view holds accessibility focus, then invalidates
                           // and sends the focus-cleared event (65536); otherwise it reports
                           // failure.
                           if (helper.accessibilityFocusedId == virtualViewId) {
                              helper.accessibilityFocusedId = Integer.MIN_VALUE;
                              hostView.invalidate();
                              helper.sendEventForVirtualView(virtualViewId, 65536);
                              return true;
                           }

                           return false;
                        }
                     }

                     AccessibilityManager manager = helper.accessibilityManager;
                     // Accessibility focus is granted only while touch exploration is on, and a
                     // second request for the already focused view returns false.
                     if (!manager.isEnabled() || !manager.isTouchExplorationEnabled()) {
                        return false;
                     }

                     int focusedId = helper.accessibilityFocusedId;
                     if (focusedId == virtualViewId) {
                        return false;
                     }

                     // The previous holder loses focus and gets its cleared event before the new
                     // view gets 32768, so the two events always arrive in that order.
                     if (focusedId != Integer.MIN_VALUE) {
                        helper.accessibilityFocusedId = Integer.MIN_VALUE;
                        hostView.invalidate();
                        helper.sendEventForVirtualView(focusedId, 65536);
                     }

                     helper.accessibilityFocusedId = virtualViewId;
                     hostView.invalidate();
                     helper.sendEventForVirtualView(virtualViewId, 32768);
                     return true;
                  }
                  break clearFocus;
               }
               break requestFocus;
            }

            WeakHashMap registry = ViewPropertyTracker.registry;
            return hostView.performAccessibilityAction(action, arguments);
         }

         return helper.requestFocus(virtualViewId);
      }

      return helper.clearFocus(virtualViewId);
   }
}
