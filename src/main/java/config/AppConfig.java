package config;

/**
 * Build-time debug switches. The code reads them only to load this class; their values change nothing.
 */
public class AppConfig {
    public static int value;
    public static int level;
    public static int mode;
    public static int state;
    public static int flags;
    public static int debugLevel;
    public static int LOG_LEVEL;
}
