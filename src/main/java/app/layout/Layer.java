package app.layout;

/**
 * A view that takes part in the ViewPool's ordered stacking.
 */
public interface Layer {
}
