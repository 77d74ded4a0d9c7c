package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * LayoutParams that work with {@link Behavior} instances.
 * <p>
 * The Behavior can be set during XML inflation or via a {@link #setBehavior(Behavior)} call.
 */
public final class BehaviorLayoutParams extends ViewGroup.MarginLayoutParams
{
    public int insetOffsetX;

    public int insetOffsetY;

    /** A {@link Behavior} that the child view should obey. */
    public Behavior behavior;

    public int gravity = 0;

    /**
     * A {@link View#getId() view id} of a descendant view of the CoordinatorLayout that
     * this child should position relative to.
     */
    public int anchorId = View.NO_ID;

    /** The gravity value that this child should position relative to its anchor. */
    public int anchorGravity = 0;

    /**
     * -1 is kept when the layout has no keyline attribute.
     */
    public int keyline = -1;

    public int insetEdge = 0;

    public int dodgeInsetEdges = 0;

    public boolean didAcceptNestedScroll;

    public boolean didBlockInteraction;

    public boolean didChangeAfterNestedScroll;

    public View dodgeView;

    public View anchorView;

    /** Flag indicating that {@link #behavior} has been set explicitly */
    public boolean behaviorResolved = false;

    public final Rect insetsRect = new Rect();

    /**
     * Reads the coordinator attributes and may create the Behavior named in XML by reflection.
     */
    public BehaviorLayoutParams(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        // The indices 0 to 6 below must match the order of Styleables.coordinatorLayoutParams.
        final TypedArray a = context
                .obtainStyledAttributes(attrs, Styleables.coordinatorLayoutParams);
        this.gravity = a.getInteger(0, 0);
        anchorId = a.getResourceId(1, View.NO_ID);
        anchorGravity = a.getInteger(2, 0);
        keyline = a.getInteger(6, -1);
        insetEdge = a.getInt(5, 0);
        dodgeInsetEdges = a.getInt(4, 0);
        // True whenever the attribute is present, even when its string is empty and behavior stays
        // null.
        behaviorResolved = a.hasValue(3);
        if (behaviorResolved)
        {
            String name = a.getString(3);
            Behavior parsed = null;
            if (!TextUtils.isEmpty(name))
            {
                // Relative names are resolved against the app package, bare names against
                // the widget package.
                if (name.startsWith("."))
                {
                    // ".MyBehavior" in app package "com.example.app" becomes
                    // "com.example.app.MyBehavior".
                    name = context.getPackageName() + name;
                }
                else if (name.indexOf('.') < 0)
                {
                    String widgetPackage = CoordinatorLayout.E;
                    // If CoordinatorLayout.E is empty, the bare name is used unchanged.
                    if (!TextUtils.isEmpty(widgetPackage))
                    {
                        name = widgetPackage + "." + name;
                    }
                }

                try
                {
                    // Constructors are cached per thread by class name.
                    ThreadLocal cache = CoordinatorLayout.G;
                    // Each thread has its own map, so the cache is read and written without
                    // locking.
                    Map constructors = (Map) cache.get();
                    if (constructors == null)
                    {
                        constructors = new HashMap<>();
                        cache.set(constructors);
                    }
                    Constructor constructor = (Constructor) constructors.get(name);
                    if (constructor == null)
                    {
                        // Loading with initialize false defers static initialization until the
                        // constructor is first invoked.
                        constructor = Class.forName(name, false, context.getClassLoader())
                                .getConstructor(CoordinatorLayout.F);
                        constructor.setAccessible(true);
                        // Stored only after a successful lookup, so a failed name is looked up
                        // again next time.
                        constructors.put(name, constructor);
                    }
                    // The Behavior class must take (Context, AttributeSet) arguments in that
                    // order.
                    parsed = (Behavior) constructor.newInstance(context, attrs);
                }
                catch (Exception e)
                {
                    // Missing classes, absent constructors and throwing constructors all end here;
                    // if rethrow returns, throw null raises NullPointerException.
                    Exceptions.rethrow("Could not inflate Behavior subclass ".concat(name), e);
                    throw null;
                }
            }
            behavior = parsed;
        }
        a.recycle();

        // Only a Behavior created from XML is attached here; the copy constructors leave behavior
        // null.
        if (behavior != null)
        {
            // If we have a Behavior, dispatch that it has been attached
            behavior.onAttached(this);
        }
    }

    public BehaviorLayoutParams()
    {
        // -2 is WRAP_CONTENT for both width and height.
        super(-2, -2);
    }

    public BehaviorLayoutParams(BehaviorLayoutParams p)
    {
        // Only margin and size fields are copied; behavior, anchor and gravity fields keep their
        // defaults.
        super(p);
    }

    public BehaviorLayoutParams(ViewGroup.MarginLayoutParams p)
    {
        super(p);
    }

    public BehaviorLayoutParams(ViewGroup.LayoutParams p)
    {
        super(p);
    }

    /**
     * Set the behavior associated with this LayoutParams instance.
     *
     * @param behavior the behavior to set
     */
    public final void setBehavior(Behavior behavior)
    {
        // Setting the same instance again neither detaches nor reattaches it.
        if (this.behavior != behavior)
        {
            if (this.behavior != null)
            {
                // First detach any old behavior
                this.behavior.onDetached();
            }

            // Set the new behavior but mark that it has been resolved
            // (i.e. we shouldn't attempt to resolve one).
            this.behavior = behavior;
            // Set even for null, so a cleared behavior still counts as resolved.
            behaviorResolved = true;

            if (behavior != null)
            {
                // Dispatch that the Behavior has been attached
                behavior.onAttached(this);
            }
        }
    }

    /**
     * Returns the flag stored for the given type: 0 or 1; any other value gives false.
     */
    public final boolean isBlocking(int forParent)
    {
        switch (forParent)
        {
            case 0:
                return didBlockInteraction;
            case 1:
                return didAcceptNestedScroll;
        }

        return false;
    }
}
