/*
 * Drag callback for two sheet types. Kind 0 casts behavior to BottomSheetBehavior, and in every
 * method but one, any other kind casts it to SideSheetBehavior. Each override locks the axis its
 * sheet does not use, clamps the other, limits which view may be captured and passes drag progress
 * back to the behavior. On release it derives a target state number from velocity and position and
 * hands it, with true, to L or z. Side-sheet arithmetic branches on the type of the behavior's
 * ChoiceDialogHelper a.
 */
package unnamed;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.sidesheet.SideSheetBehavior;

import java.lang.ref.Reference;
import java.util.Iterator;
import java.util.Set;

public final class SheetDragCallback extends ArrayUtils {

	public final int kind;
	public final Behavior behavior;

	/**
	 * kind must match the behavior's real class, or the casts below throw ClassCastException.
	 */
	public SheetDragCallback(Behavior sideSheetBehavior, int i) {
		super();
		this.kind = i;
		this.behavior = sideSheetBehavior;
	}

	@Override
	public final int clampViewPositionHorizontal(View view, int left) {
		switch (kind) {
			case 0:
				// Returning the current left means the bottom sheet never moves sideways.
				return view.getLeft();
			default:
				SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) this.behavior;
				ChoiceDialogHelper sheetCallback = sideSheetBehavior.a;
				int min;
				switch (sheetCallback.type) {
					case 0:
						min = -sheetCallback.behavior.l;
						break;
					default:
						min = sheetCallback.getExpandedOffset();
						break;
				}
				ChoiceDialogHelper sheetCallback2 = sideSheetBehavior.a;
				int max;
				switch (sheetCallback2.type) {
					case 0:
						max = sheetCallback2.behavior.o;
						break;
					default:
						max = sheetCallback2.behavior.m;
						break;
				}
				// For type 0 the range runs from negated behavior.l up to behavior.o. Otherwise it
				// runs from getExpandedOffset up to behavior.m.
				return ContextServices.clamp(left, min, max);
		}
	}

	@Override
	public final int clampViewPositionVertical(View view, int top) {
		switch (kind) {
			case 0:
				// Top is held between D() and getMaxOffset(). The side branch keeps the current
				// top.
				return ContextServices.clamp(top, ((BottomSheetBehavior) behavior).D(), getMaxOffset());
			default:
				return view.getTop();
		}
	}

	@Override
	public int getViewHorizontalDragRange(View view) {
		switch (kind) {
			// Only kind 1 reaches this sum of l and o. Every other kind, 0 included, uses the
			// inherited range.
			case 1:
				SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) this.behavior;
				return sideSheetBehavior.l + sideSheetBehavior.o;
			default:
				return super.getViewHorizontalDragRange(view);
		}
	}

	@Override
	public int getMaxOffset() {
		switch (kind) {
			case 0:
				BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) this.behavior;
				return bottomSheetBehavior.I ? bottomSheetBehavior.V : bottomSheetBehavior.G;
			default:
				return super.getMaxOffset();
		}
	}

	@Override
	public final void onViewDragStateChanged(int state) {
		int kind = this.kind;
		Behavior behavior = this.behavior;
		switch (kind) {
			case 0:
				// Only state 1 is acted on, and only when K is set (g for the side sheet), leading
				// to J(1) or x(1).
				if (state == 1) {
					BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) behavior;
					if (bottomSheetBehavior.K) {
						bottomSheetBehavior.J(1);
						return;
					}
					return;
				}
				return;
			default:
				if (state == 1) {
					SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) behavior;
					if (sideSheetBehavior.g) {
						sideSheetBehavior.x(1);
						return;
					}
					return;
				}
				return;
		}
	}

	@Override
	public final void onViewPositionChanged(View view, int left, int top) {
		Set set;
		int kind = this.kind;
		Behavior behavior = this.behavior;
		switch (kind) {
			case 0:
				((BottomSheetBehavior) behavior).z(top);
				return;
			default:
				SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) behavior;
				Reference reference = sideSheetBehavior.q;
				// q is weak, so a cleared or unset reference skips the margin update.
				View view2 = reference != null ? (View) reference.get() : null;
				if (view2 != null) {
					ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view2.getLayoutParams();
					if (marginLayoutParams != null) {
						ChoiceDialogHelper sheetCallback = sideSheetBehavior.a;
						int viewLeft = view.getLeft();
						int viewRight = view.getRight();
						// Applies only while left is at most m. Type 0 sets the left margin to the
						// sheet's right edge. Otherwise the right margin becomes m minus left,
						// e.g. m 1080 and left 780 give 300.
						switch (sheetCallback.type) {
							case 0:
								if (viewLeft <= sheetCallback.behavior.m) {
									marginLayoutParams.leftMargin = viewRight;
									break;
								}
								break;
							default:
								int parentWidth = sheetCallback.behavior.m;
								if (viewLeft <= parentWidth) {
									marginLayoutParams.rightMargin = parentWidth - viewLeft;
									break;
								}
								break;
						}
						view2.setLayoutParams(marginLayoutParams);
					}
				}
				set = sideSheetBehavior.v;
				if (set.isEmpty()) {
					return;
				}
				ChoiceDialogHelper sheetCallback2 = sideSheetBehavior.a;
				switch (sheetCallback2.type) {
					case 0:
						sheetCallback2.getHiddenOffset();
						sheetCallback2.getExpandedOffset();
						break;
					default:
						int width = sheetCallback2.behavior.m;
						sheetCallback2.getExpandedOffset();
						break;
				}
				Iterator it = set.iterator();
				if (it.hasNext()) {
					throw StringFormatter.unexpectedElement(it);
				}
				return;
		}
	}

	@Override
	public final void onViewReleased(View view, float xVelocity, float yVelocity) {
		int kind = this.kind;
		// 3 is the default result. Each branch below keeps it or replaces it with 4, 5 or 6.
		int targetState = 3;
		Behavior behavior = this.behavior;
		switch (kind) {
			case 0:
				BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) behavior;
				if (!(yVelocity < 0.0f)) {
					if (bottomSheetBehavior.I && bottomSheetBehavior.K(view, yVelocity)) {
						if (!(Math.abs(xVelocity) < Math.abs(yVelocity)) || !(yVelocity > bottomSheetBehavior.d)) {
							if (view.getTop() <= (bottomSheetBehavior.D() + bottomSheetBehavior.V) / 2) {
								if (!bottomSheetBehavior.b && Math.abs(view.getTop() - bottomSheetBehavior.D()) >= Math.abs(view.getTop() - bottomSheetBehavior.E)) {
									targetState = 6;
								}
							} else {
								targetState = 5;
							}
						} else {
							targetState = 5;
						}
					} else if (yVelocity != 0.0f && !(Math.abs(xVelocity) > Math.abs(yVelocity))) {
						int top = view.getTop();
						if (!bottomSheetBehavior.b && Math.abs(top - bottomSheetBehavior.E) < Math.abs(top - bottomSheetBehavior.G)) {
							targetState = 6;
						} else {
							targetState = 4;
						}
					} else {
						// With no usable velocity, position decides. With b clear, E 400 and G
						// 800, a top of 450 is 50 from E and 350 from G, giving 6. A top of 300
						// lies above E and 300 < |300 - 800|, so 3 stays.
						int top2 = view.getTop();
						if (bottomSheetBehavior.b) {
							if (Math.abs(top2 - bottomSheetBehavior.D) >= Math.abs(top2 - bottomSheetBehavior.G)) {
								targetState = 4;
							}
						} else {
							int halfExpanded = bottomSheetBehavior.E;
							if (top2 < halfExpanded) {
								if (top2 >= Math.abs(top2 - bottomSheetBehavior.G)) {
									targetState = 6;
								}
							} else if (Math.abs(top2 - halfExpanded) < Math.abs(top2 - bottomSheetBehavior.G)) {
								targetState = 6;
							} else {
								targetState = 4;
							}
						}
					}
				} else if (!bottomSheetBehavior.b) {
					int top = view.getTop();
					SystemClock.uptimeMillis();
					if (top > bottomSheetBehavior.E) {
						targetState = 6;
					}
				}
				bottomSheetBehavior.L(view, targetState, true);
				return;
			default:
				SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) behavior;
				boolean towardsExpanded;
				// A release counted as towardsExpanded keeps 3. That means positive xVelocity for
				// type 0 and negative otherwise.
				switch (sideSheetBehavior.a.type) {
					case 0:
						towardsExpanded = xVelocity > 0.0f;
						break;
					default:
						towardsExpanded = xVelocity < 0.0f;
						break;
				}
				if (!towardsExpanded) {
					ChoiceDialogHelper sheetCallback = sideSheetBehavior.a;
					boolean significantMove;
					switch (sheetCallback.type) {
						case 0:
							// Tests whether k times xVelocity plus the left edge (type 0) or the
							// right edge (otherwise) exceeds 0.5 in magnitude.
							significantMove = Math.abs(sheetCallback.behavior.k * xVelocity + view.getLeft()) > 0.5f;
							break;
						default:
							significantMove = Math.abs(sheetCallback.behavior.k * xVelocity + view.getRight()) > 0.5f;
							break;
					}
					if (significantMove) {
						boolean fastSwipe;
						switch (sideSheetBehavior.a.type) {
							case 0:
								// Horizontal speed above 500 that also beats vertical speed gives
								// 5 at once, for either type.
								fastSwipe = Math.abs(xVelocity) > Math.abs(yVelocity) && Math.abs(xVelocity) > 500.0f;
								break;
							default:
								fastSwipe = Math.abs(xVelocity) > Math.abs(yVelocity) && Math.abs(xVelocity) > 500.0f;
								break;
						}
						if (!fastSwipe) {
							boolean pastMidpoint = false;
							ChoiceDialogHelper sheetCallback2 = sideSheetBehavior.a;
							switch (sheetCallback2.type) {
								case 0:
									// 5 is chosen only past the midpoint. For the other type,
									// expanded offset 600 and m 1080 put the midpoint at 840, so a
									// left above 840 gives 5.
									if (view.getRight() < (sheetCallback2.getExpandedOffset() - sheetCallback2.getHiddenOffset()) / 2) {
										pastMidpoint = true;
									}
									break;
								default:
									int viewLeft = view.getLeft();
									int parentWidth = sheetCallback2.behavior.m;
									if (viewLeft > (sheetCallback2.getExpandedOffset() + parentWidth) / 2) {
										pastMidpoint = true;
									}
									break;
							}
							if (pastMidpoint) {
								targetState = 5;
							}
						} else {
							targetState = 5;
						}
					} else if (xVelocity == 0.0f || !(Math.abs(xVelocity) > Math.abs(yVelocity))) {
						int viewLeft = view.getLeft();
						if (Math.abs(viewLeft - sideSheetBehavior.a.getExpandedOffset()) >= Math.abs(viewLeft - sideSheetBehavior.a.getHiddenOffset())) {
							targetState = 5;
						}
					} else {
						targetState = 5;
					}
				}
				sideSheetBehavior.z(view, targetState, true);
				return;
		}
	}

	@Override
	public final boolean tryCaptureView(View view, int pointerId) {
		switch (kind) {
			case 0:
				BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) behavior;
				int state = bottomSheetBehavior.N;
				// No capture while N is 1 or d0 is set. With N 3 and pointer b0, a view in X that
				// can still scroll toward its top keeps the gesture.
				if (state != 1 && !bottomSheetBehavior.d0) {
					if (state == 3 && bottomSheetBehavior.b0 == pointerId) {
						Reference reference2 = bottomSheetBehavior.X;
						View view2 = reference2 != null ? (View) reference2.get() : null;
						if (view2 != null && view2.canScrollVertically(-1)) {
							return false;
						}
					}
					SystemClock.uptimeMillis();
					Reference reference = bottomSheetBehavior.W;
					// Only the view held by W is captured, and a cleared reference captures
					// nothing.
					if (reference != null && reference.get() == view) {
						return true;
					}
				}
				return false;
			default:
				SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) behavior;
				// The side sheet captures only the view in p, and nothing while h is 1.
				if (sideSheetBehavior.h != 1) {
					Reference reference = sideSheetBehavior.p;
					if (reference != null && reference.get() == view) {
						return true;
					}
				}
				return false;
		}
	}
}
