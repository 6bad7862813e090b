package status;

/**
 * Application state shared with the teardown paths. MainActivity installs its own instance.
 */
public class AppStatus {
    public static AppStatus INSTANCE = new AppStatus();

    public int state = 0;
}
