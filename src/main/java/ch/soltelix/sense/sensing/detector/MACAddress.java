package ch.soltelix.sense.sensing.detector;

/**
 * A 48-bit MAC address such as a WIFI BSSID ("00:1a:2b:3c:4d:5e").
 */
public class MACAddress {
    private static final String PATTERN = "([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}";

    private final long mAddress;

    private MACAddress(long address) {
        mAddress = address;
    }

    /**
     * Parses six hexadecimal bytes separated by ':' or '-'.
     *
     * @throws IllegalArgumentException if the address is malformed
     */
    public static MACAddress valueOf(String address) {
        if (address == null || !address.matches(PATTERN)) {
            throw new IllegalArgumentException("malformed MAC address: " + address);
        }
        return new MACAddress(Long.parseLong(address.replaceAll("[:-]", ""), 16));
    }

    public long toLong() {
        return mAddress;
    }
}
