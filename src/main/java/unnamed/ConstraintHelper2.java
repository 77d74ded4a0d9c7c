/*
 * Keeps one node, start, for a BarrierHelper widget in a graph of DependencyNode links. resolve()
 * links start to an anchor of widget.T and makes the widget's own start and end nodes feed it. It
 * uses the d nodes when barrierSide is 1 and the e nodes otherwise. Once start is ready, update()
 * computes its value, and apply() copies it to widget.Y or widget.Z using the same barrierSide
 * test.
 */
package unnamed;

public final class ConstraintHelper2 extends ConstraintWidgetState {
    public ConstraintHelper2(ConstraintWidget constraintWidget) {
        super(constraintWidget);
    }

    /**
     * Links in both directions at once: node joins start.dependencies and start joins
     * node.targets, so the two lists stay paired.
     */
    public final void addDependency(DependencyNode node) {
        this.start.dependencies.add(node);
        node.targets.add(this.start);
    }

    @Override
    public final void apply() {
        if (((BarrierHelper) this.widget).barrierSide == 1) {
            this.widget.Y = this.start.value;
        } else {
            this.widget.Z = this.start.value;
        }
    }

    @Override
    public final void clear() {
        this.start.clear();
    }

    @Override
    public final boolean isResolved() {
        return false;
    }

    @Override
    public final void resolve() {
        ConstraintWidget widget = this.widget;
        BarrierHelper helper = (BarrierHelper) widget;
        int leftMargin = helper.leftMargin;
        int rightMargin = helper.rightMargin;
        if (helper.barrierSide == 1) {
            // In both branches a set leftMargin (not -1) wins over rightMargin. The right margin
            // is stored negated, so rightMargin 8 gives margin -8. With neither set, start is
            // marked delegateToWidgetRun and aimed at the end anchor with no margin.
            if (leftMargin != -1) {
                this.start.targets.add(widget.T.d.start);
                this.widget.T.d.start.dependencies.add(this.start);
                this.start.margin = leftMargin;
            } else if (rightMargin != -1) {
                this.start.targets.add(widget.T.d.end);
                this.widget.T.d.end.dependencies.add(this.start);
                this.start.margin = -rightMargin;
            } else {
                this.start.delegateToWidgetRun = true;
                this.start.targets.add(widget.T.d.end);
                this.widget.T.d.end.dependencies.add(this.start);
            }

            this.addDependency(this.widget.d.start);
            this.addDependency(this.widget.d.end);
        } else {
            if (leftMargin != -1) {
                this.start.targets.add(widget.T.e.start);
                this.widget.T.e.start.dependencies.add(this.start);
                this.start.margin = leftMargin;
            } else if (rightMargin != -1) {
                this.start.targets.add(widget.T.e.end);
                this.widget.T.e.end.dependencies.add(this.start);
                this.start.margin = -rightMargin;
            } else {
                this.start.delegateToWidgetRun = true;
                this.start.targets.add(widget.T.e.end);
                this.widget.T.e.end.dependencies.add(this.start);
            }

            this.addDependency(this.widget.e.start);
            this.addDependency(this.widget.e.end);
        }
    }

    @Override
    public final void update(Dependency dependency) {
        // Acts only when start is ready and not yet resolved. Target 0 is the anchor that
        // resolve() added first. Non-negative products round half up: value 101 with bias 0.5
        // gives 50.5 + 0.5, stored as 51.
        if (this.start.readyToSolve && !this.start.resolved) {
            DependencyNode target = (DependencyNode) this.start.targets.get(0);
            this.start.resolve((int) (target.value * ((BarrierHelper) this.widget).bias + 0.5f));
        }
    }
}
