/*
 * Callback receiving a grant string with packet bytes, installed with Bridge.setPacketSink.
 */
package cyravik;

public interface PacketSink {
    void onPacket(String grant, byte[] payload);
}
