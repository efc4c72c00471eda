/*
 * Holds error texts for packet checks; invalidPacketSize(4, 2) gives "Invalid packet size, expects
 * '4' but it's '2'."
 */
package ZenveRa;

class SynPacketMessages
{
    public static String expectsSynPacket;
    
    public static String invalidPacketSize(final int expected, final int actual) {
        return "Invalid packet size, expects '" + expected + "' but it's '" + actual + "'.";
    }
    
    static {
        SynPacketMessages.expectsSynPacket = "Expects SYN packet.";
    }
}
