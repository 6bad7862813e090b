/*
 * Selects one child drawable by matching the current view state against a per-child state set,
 * falling back to the child whose set matches StateSet.WILD_CARD. The state sets live in
 * StateDrawableState, the shared constant state, as an array parallel to the children. Copies made
 * through newDrawable share that array until mutate clones it. Construction, theme application and
 * each state change run onStateChange, which finds the index and hands it to selectDrawable.
 */
package drawable;

import android.content.res.Resources;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

public class StateDrawable extends DrawableContainer {
    public StateDrawableState mStateDrawableState;
    public boolean mMutated;

    public static class StateDrawableState extends DrawableContainerState {
        public int[][] mStateSets;

        public StateDrawableState(StateDrawableState stateDrawableState, StateDrawable stateDrawable, Resources resources) {
            super(stateDrawableState, stateDrawable, resources);
            if (stateDrawableState != null) {
                this.mStateSets = stateDrawableState.mStateSets;
            } else {
                // With no source state, one null entry is made for each slot of the children
                // array, so state set indexes line up with child indexes.
                this.mStateSets = new int[getChildren().length][];
            }
        }

        public final int indexOfStateSet(int[] stateSet) {
            int[][] stateSets = this.mStateSets;
            // Only the first getChildCount entries are scanned, and the first match wins, so
            // earlier entries take priority; -1 means none matched.
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                if (StateSet.stateSetMatches(stateSets[i], stateSet)) {
                    return i;
                }
            }
            return -1;
        }

        public void cloneStateSets() {
            final int length = this.mStateSets.length;
            int[][] copies = new int[length][];
            for (int i = length - 1; i >= 0; i--) {
                // Each inner array is cloned and null entries stay null, so later edits here
                // cannot reach drawables still holding the old arrays.
                copies[i] = this.mStateSets[i] != null ? this.mStateSets[i].clone() : null;
            }
            this.mStateSets = copies;
        }

        @Override // android.graphics.drawable.Drawable.ConstantState
        public Drawable newDrawable() {
            return new StateDrawable(this, null);
        }

        @Override // android.graphics.drawable.Drawable.ConstantState
        public Drawable newDrawable(Resources resources) {
            return new StateDrawable(this, resources);
        }
    }

    @Override // android.graphics.drawable.DrawableContainer
    public void setConstantState(DrawableContainerState drawableContainerState) {
        super.setConstantState(drawableContainerState);
        // Any other container state still reaches the superclass but leaves mStateDrawableState as
        // it was.
        if (drawableContainerState instanceof StateDrawableState) {
            this.mStateDrawableState = (StateDrawableState) drawableContainerState;
        }
    }

    /**
     * Leaves mStateDrawableState null; setConstantState must be called before onStateChange or
     * mutate, which both dereference it.
     */
    public StateDrawable() {
    }

    public StateDrawable(StateDrawableState stateDrawableState, Resources resources) {
        setConstantState(new StateDrawableState(stateDrawableState, this, resources));
        // Picks the child for the current state at once, so a drawable built by newDrawable shows
        // the right child from the start.
        onStateChange(getState());
    }

    @Override // android.graphics.drawable.DrawableContainer, android.graphics.drawable.Drawable
    public final void applyTheme(Resources.Theme theme) {
        super.applyTheme(theme);
        onStateChange(getState());
    }

    public DrawableContainerState createConstantState() {
        return cloneConstantState();
    }

    public StateDrawableState cloneConstantState() {
        return new StateDrawableState(this.mStateDrawableState, this, null);
    }

    @Override // android.graphics.drawable.Drawable
    public boolean isStateful() {
        return true;
    }

    @Override // android.graphics.drawable.Drawable
    public Drawable mutate() {
        if (!this.mMutated) {
            super.mutate();
            // mMutated makes this block run once, so the state sets are cloned only on the first
            // mutate call.
            this.mStateDrawableState.cloneStateSets();
            this.mMutated = true;
        }
        return this;
    }

    @Override // android.graphics.drawable.DrawableContainer, android.graphics.drawable.Drawable
    public boolean onStateChange(int[] stateSet) {
        boolean onStateChange = super.onStateChange(stateSet);
        int indexOfStateSet = this.mStateDrawableState.indexOfStateSet(stateSet);
        if (indexOfStateSet < 0) {
            // If no set matches the given state, the wildcard entry is used; if that is absent
            // too, -1 is passed to selectDrawable as is.
            indexOfStateSet = this.mStateDrawableState.indexOfStateSet(StateSet.WILD_CARD);
        }
        // selectDrawable is evaluated first, so it runs even when the superclass already reported
        // a change.
        return selectDrawable(indexOfStateSet) || onStateChange;
    }
}
