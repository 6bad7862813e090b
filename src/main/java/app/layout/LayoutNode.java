/*
 * Keeps a tree of layout nodes in step with an ElementNode tree and with the Android views that
 * show it. update diffs the new element list against the old one through diffIndices. Nodes whose
 * elements still match at an unchanged position are kept, and the rest are released and recreated.
 * attachView creates a node's LayerView, or its PlaybackView for type 1, and adds leaf views to
 * the parent's container. layout, resume, stop and propagateEnabled recurse through the children
 * of each container's item node. release tears a node down and clears its references, and
 * saveState hands a Bundle up to the root's listener.
 */
package app.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.json.JSONArray;

import app.render.VideoSurfaceView;
import overlay.model.ElementNode;
import playback.PlaybackView;

/**
 * Mirrors one ElementNode in the layout tree. Type 1 nodes own a PlaybackView container; other
 * types own at most one LayerView.
 */
public final class LayoutNode {
    /**
     * Child nodes built by update for a type 1 element; null before the first such update and
     * after release.
     */
    public ArrayList<LayoutNode> children = null;
    public Context context;
    public PlaybackView container;
    public ElementNode state = null;
    /**
     * Read only by saveState on a node without a parent.
     */
    public VideoSurfaceView.DoneListener listener;
    /**
     * Pixel size and left/top margins used to build the FrameLayout parameters of this node's
     * view.
     */
    public int width;
    public int height;
    public int marginLeft;
    public int marginTop;
    public float scaleX = 1.0f, scaleY = 1.0f;

    /**
     * Node whose container receives this node's view in attachView.
     */
    public LayoutNode parent;
    public LayerView view = null;

    public LayoutNode() {
    }

    /**
     * Sets the node's own view active or inactive, then repeats for each node in the container
     * item's child list; nodes without a container end the recursion.
     */
    public final void propagateEnabled(boolean enabled) {
        final LayerView backupView = view;
        if (backupView != null) {
            backupView.setActive(enabled);
        }
        if (container != null) {
            final ArrayList<LayoutNode> children = container.item.children;
            for (final LayoutNode node : children) {
                node.propagateEnabled(enabled);
            }
        }
    }

    public final void attachView() {
        final LayerView backupView = view;

        final int type = state.type;

        // type 1 is a container element
        final boolean isContainer = (1 == type);
        if (isContainer) {
            PlaybackView playbackView = this.container;
            if (playbackView == null) {
                String layout = null;
                try {
                    // A missing "layout" key or a JSON error leaves layout null, and
                    // createContainerView then receives null.
                    layout = state.json.getString("layout");
                } catch (final Exception ignored) {
                }
                playbackView = ViewTypeRegistry.createContainerView(context, layout);
                container = playbackView;
            }
            // Scale and view recycling are applied on every attach, including when an existing
            // container is reused.
            playbackView.applyScale(this);
            playbackView.recycleViews();
        } else {
            // Only the first attach creates a view; later calls just reapply size and margins
            // through layout().
            if (backupView == null) {
                final LayerView created = ViewTypeRegistry.createView(context, type);
                view = created;

                // A null from the registry leaves view null, so the next attachView tries to
                // create it again.
                if (created == null) {
                    return;
                }

                created.setElement(this);
                created.onPrepare();

                final ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(width, height);
                params.setMargins(marginLeft, marginTop, 0, 0);

                created.setLayoutParams(params);

                final LayoutNode parentNode = parent;
                if (parentNode != null) {
                    final PlaybackView parentContainer = parentNode.container;
                    if (parentContainer != null) {

                        // If the parent has no container at this point the view is created but not
                        // added, and later attachView calls only relayout it.
                        parentContainer.addTrackedView(created);
                    }
                }

            } else {
                layout();
            }
        }
    }

    public final void release() {
        // Views are paused before being detached or released.
        stop();

        final boolean isContainer = (1 == state.type);

        if (isContainer) {
            final PlaybackView playbackView = container;
            if (playbackView != null) {
                playbackView.releaseViews();
                container = null;
            }
        } else {
            final LayerView backupView = view;
            if (backupView != null) {
                view = null;

                // Detaches the view from whatever ViewGroup currently holds it.
                final ViewGroup viewParent = (ViewGroup) backupView.getParent();

                if (viewParent != null) {
                    viewParent.removeView(backupView);
                }
            }
            // Only leaf nodes drop their parent link.
            parent = null;
        }

        children = null;
        context = null;
        // attachView and release both read state.type, so a node cannot be attached or released
        // again after this.
        state = null;
    }

    public final void resume() {
        final LayerView backupView = view;

        if (backupView != null) {
            backupView.onResume();
        }

        final PlaybackView playbackView = container;
        if (playbackView != null) {
            final ArrayList<LayoutNode> children = playbackView.item.children;
            for (LayoutNode node : children) {
                node.resume();
            }
        }
    }

    /**
     * Synchronized on this node; each recursive child update takes the child's own lock in turn.
     */
    public final synchronized void update(final ElementNode state) {
        if (1 == state.type) {
            // update node children
            final int[] indexes = (diffIndices(state.elements, this.state != null ? this.state.elements : null));

            final ArrayList<LayoutNode> children = new ArrayList<LayoutNode>();
            // backupChilds is the same list object as this.children, so removals below affect
            // both, which is why indexes are shifted as children are removed.
            final ArrayList<LayoutNode> backupChilds = this.children;

            final boolean[] reused = new boolean[backupChilds != null ? backupChilds.size() : 0];

            // remove all children which are not listed as matches
            for (int i = 0; i < indexes.length; i++) {
                if (indexes[i] >= 0) {
                    this.children.get(indexes[i]).commitState();

                    reused[indexes[i]] = true;
                }
            }

            // Walking backwards lets removals happen without shifting positions still to be
            // visited. Example: old [A,B,C] with indexes [0,2] removes B at 1, and indexes become
            // [0,1] so they still point at A and C.
            for (int i = reused.length - 1; i >= 0; i--) {
                if (!reused[i]) {
                    this.children.get(i).commitState();

                    this.children.get(i).release();
                    this.children.remove(i);
                    for (int x = 0; x < indexes.length; x++) {
                        if (indexes[x] > i) {
                            indexes[x]--;
                        }
                    }
                }
            }

            // release matched children from the first position that changed on
            boolean reorder = false;
            // Once a position's index differs from its own position, every later matched child is
            // released and marked -1, so only an unchanged prefix survives. Example: indexes
            // [0,2,1] keep child 0 and release children 2 and 1, which are then rebuilt.
            for (int i = 0; i < indexes.length; i++) {
                if (!reorder && indexes[i] == i) {
                } else {
                    reorder = true;
                }
                if (reorder && indexes[i] >= 0) {
                    final int index = indexes[i];
                    this.children.get(index).commitState();
                    indexes[i] = -1;
                    this.children.get(index).release();
                }
            }

            // build the new child list, reusing matched nodes and creating the rest
            for (int i = 0; i < indexes.length; i++) {
                // A null element produces no child, so children can end up shorter than
                // state.elements.
                final ElementNode newNode = i < state.elements.size() ? state.elements.get(i) : null;
                if (newNode != null) {
                    LayoutNode child;
                    // A reused node keeps its existing view or container; a new node inherits this
                    // node's context and becomes its child.
                    if (indexes[i] >= 0 && backupChilds != null) {
                        child = backupChilds.get(indexes[i]);
                    } else {
                        child = new LayoutNode();
                        child.context = this.context;
                        child.parent = this;
                    }
                    // Each child updates its own subtree before it is added to the new list.
                    child.update(newNode);

                    children.add(child);
                }
            }
            this.children = children;
        }
        // Stored for every type; for containers it becomes the old list that the next update diffs
        // against.
        this.state = state;
    }

    /**
     * Reapplies size and margins to the own view and calls onReady; a container instead rescales
     * its item and lays out that item's children.
     */
    public final void layout() {
        final LayerView view = this.view;
        if (view != null) {
            final ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.setMargins(marginLeft, marginTop, 0, 0);

            view.setLayoutParams(params);
            view.onReady();
        }

        final PlaybackView playbackView = container;
        if (playbackView != null) {
            playbackView.applyScale(playbackView.item);
            for (LayoutNode node : playbackView.item.children) {
                node.layout();
            }
        }
    }

    public final void stop() {
        final LayerView backupView = view;

        if (backupView != null) {
            backupView.onPause();
        }

        final PlaybackView playbackView = container;
        if (playbackView != null) {
            for (final LayoutNode node : playbackView.item.children) {
                node.stop();
            }
        }
    }

    /**
     * this is only VALID when the array is not NULL!
     */
    public static int[] diffIndices(final ArrayList<ElementNode> newNodes, final ArrayList<ElementNode> oldNodes) {

        int newIndex = 0;

        int oldIndex = 0;

        // One entry per new node, each an old index or -1; newNodes must not be null.
        final int[] result = new int[newNodes.size()];

        // With no previous list every entry is -1, so every child is created fresh.
        if (oldNodes == null) {
            for (int i = 0; i < newNodes.size(); i++) {
                result[i] = -1;
            }
            return result;
        }

        // similarity scores of new nodes against old nodes
        final int[][] cdiffs = new int[newNodes.size()][oldNodes.size()];

        // old nodes already assigned and must be excluded from the search
        final boolean[] excluded = new boolean[oldNodes.size()];

        // indicates whether all children give a perfect match
        boolean trust = (newNodes.size() == oldNodes.size());

        // Positional pass: new node i is compared only with old node i, and a score of 4 from
        // countMatchingBounds, or both being null, counts as a match. Other scores are recorded
        // and clear trust; positions beyond the old list stay -1.
        while (newIndex < newNodes.size()) {
            result[newIndex] = -1;
            if (oldIndex < oldNodes.size()) {
                final ElementNode newNode = newNodes.get(newIndex);
                if (newNode != null) {
                    final ElementNode oldNode = oldNodes.get(oldIndex);

                    final int similarity = newNode.countMatchingBounds(oldNode);
                    if (similarity == 4) {
                        result[newIndex] = oldIndex;
                        excluded[oldIndex] = true;
                    } else {
                        // check similarity
                        cdiffs[newIndex][oldIndex] = similarity;
                        trust = false;
                    }
                } else if (oldNodes.get(oldIndex) == null) {
                    result[newIndex] = oldIndex;
                    excluded[oldIndex] = true;
                } else {
                    trust = false;
                }
            }

            newIndex++;
            oldIndex++;
        }

        // we can trust all matches so return the result now
        if (trust) {
            return result;
        }

        // fill matrix with all values from new nodes against ALL old nodes
        for (int x = 0; x < newNodes.size(); x++) {
            // Only unmatched new nodes are scored, against old nodes not yet taken; the pair at
            // the same position was already scored in the positional pass.
            if (result[x] < 0) {
                final ElementNode newNode = newNodes.get(x);
                if (newNode != null) {
                    for (int y = 0; y < oldNodes.size(); y++) {
                        if (y != x && !excluded[y]) {
                            cdiffs[x][y] = newNode.countMatchingBounds(oldNodes.get(y));
                        }
                    }
                }
            }
        }

        // Greedy per old node: the unmatched new node with the highest positive score takes it, a
        // tie goes to the lowest x, and a zero score never matches. Example: scores [0,3,3] in one
        // old column give bestX=1. Once assigned, result[bestX] is no longer negative, so that new
        // node is not considered again.
        for (int y = 0; y < oldNodes.size(); y++) {
            if (!excluded[y]) {
                int maxScore = 0;
                int bestX = -1;

                // for all not excluded swap columns and find highest diff for x
                for (int x = 0; x < newNodes.size(); x++) {
                    if (result[x] < 0 && cdiffs[x][y] > maxScore) {
                        maxScore = cdiffs[x][y];
                        bestX = x;
                    }
                }

                if (bestX >= 0) {
                    result[bestX] = y;
                }
            }
        }
        return result;
    }

    /**
     * Climbs to the root node; only the root's listener receives the Bundle, and it is ignored
     * when the root has none.
     */
    public final void saveState(final Bundle outState) {
        if (parent != null) {
            parent.saveState(outState);
        } else if (listener != null) {
            listener.onDone(outState);
        }
    }

    /**
     * A node with a view draws only through that view; a node without one draws its children in
     * list order.
     */
    public final void draw(TaskRunner runner, final Canvas canvas, final JSONArray items, final int sample) {
        final LayerView view = this.view;
        if (view != null) {
            view.drawContent(runner, canvas, items, sample);
        } else if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                children.get(i).draw(runner, canvas, items, sample);

            }
        }

    }

    public final void commitState() {
        final ElementNode backupState = state;
        if (backupState != null) {
            backupState.getTypeName();
        }
    }
}
