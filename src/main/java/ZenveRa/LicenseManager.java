package ZenveRa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The node id of this machine and the licence installed on it. An installed licence is the text
 * the licence server returned on activation, in properties form; it counts only on the node it
 * names.
 */
public class LicenseManager {

    static File licenseFile() {
        return new File(System.getProperty("user.home"), ".ZenveRa" + File.separator + "quickbooks2015.lic");
    }

    /**
     * A hash of the host name and the hardware addresses of this machine, as four groups of four
     * hex digits; the same on every run.
     */
    public static String LIC_GETNODEID() throws Exception {
        List<String> parts = new ArrayList<>();
        try {
            parts.add(InetAddress.getLocalHost().getHostName());
        } catch (IOException e) {
            parts.add("localhost");
        }
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = ni.getHardwareAddress();
            if (mac != null && mac.length > 0) {
                StringBuilder hex = new StringBuilder();
                for (byte b : mac) {
                    hex.append(String.format("%02X", b));
                }
                parts.add(hex.toString());
            }
        }
        Collections.sort(parts);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.join("|", parts).getBytes(StandardCharsets.UTF_8));
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i > 0 && i % 2 == 0) {
                id.append('-');
            }
            id.append(String.format("%02X", digest[i]));
        }
        return id.toString();
    }

    /**
     * The key of the licence installed for this node, or an empty string when none is.
     */
    public static String GetMachineKey() {
        File file = licenseFile();
        if (!file.isFile()) {
            return "";
        }
        Properties license = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            license.load(in);
            if (!LIC_GETNODEID().equals(license.getProperty("NodeId"))) {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
        return license.getProperty("Key", "");
    }

    /**
     * Returns the machine key; rtc[0] is 1 when a licence is installed, else 0.
     */
    public static String checkMachineKey(int product, Class<?> caller, int[] rtc) {
        String key = GetMachineKey();
        rtc[0] = key.isEmpty() ? 0 : 1;
        return key;
    }

    /**
     * rtc[0] is 1 only for a runtime key that matches the installed licence's key, else 0.
     */
    public static void checkRuntimeKey(int product, Class<?> caller, String runtimeKey, int[] rtc) {
        String key = GetMachineKey();
        rtc[0] = !key.isEmpty() && key.equals(runtimeKey) ? 1 : 0;
    }

    /**
     * Stores the licence text that the licence server returned.
     */
    public static void installLicense(String license) throws IOException {
        File file = licenseFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(license.getBytes(StandardCharsets.UTF_8));
        }
    }
}
