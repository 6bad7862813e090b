package status;

/**
 * Placeholder feature that MainActivity replaces with its service notifier.
 */
public class EmptyFeature {
    public static EmptyFeature INSTANCE = new EmptyFeature();
}
