package ZenveRa;

/**
 * The kinds of licence a machine key stands for.
 */
public class LicenseTypes {
    public static final String NONE = "NONE";
    public static final String LICENSED = "LICENSED";

    /**
     * NONE for an empty machine key (no licence installed), else LICENSED.
     */
    public static String LIC_TYPE_OF_LICENSE(String machineKey) {
        return StringUtils.isNullOrEmpty(machineKey) ? NONE : LICENSED;
    }
}
