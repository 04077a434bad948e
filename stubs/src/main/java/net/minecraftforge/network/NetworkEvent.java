package net.minecraftforge.network;

/** Stand-in for Forge's network event context. */
public final class NetworkEvent {

    private NetworkEvent() {}

    /** The context a packet handler gets; work enqueued on it runs on the receiving side's thread. */
    public static final class Context {

        public void enqueueWork(Runnable work) { work.run(); }

        /** Marks the packet handled; with no later handler to ask, nothing reads the mark here. */
        public void setPacketHandled(boolean handled) {
        }
    }
}
