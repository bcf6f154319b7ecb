package jalrolix;

/**
 * Informations sur la version du launcher
 */
public class Version {
    /**
     * Shown in the launcher footer after the version label.
     */
    public static String version = "1.7.1";
}
