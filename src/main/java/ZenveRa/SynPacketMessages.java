package ZenveRa;

class SynPacketMessages
{
    public static String expectsSynPacket;
    
    /**
     * First argument is the expected size, second the actual, e.g. (8, 4).
     */
    public static String invalidPacketSize(final int n, final int n2) {
        return "Invalid packet size, expects '" + n + "' but it's '" + n2 + "'.";
    }
    
    static {
        SynPacketMessages.expectsSynPacket = "Expects SYN packet.";
    }
}
