package net.minecraftforge.network;

/** Stand-in for Forge's network event context. */
public final class NetworkEvent {

    private NetworkEvent() {}

    /** The context a packet handler gets; work enqueued on it runs on the receiving side's thread. */
    public static final class Context {

        private boolean handled;

        public void enqueueWork(Runnable work) { work.run(); }

        public void setPacketHandled(boolean handled) { this.handled = handled; }

        public boolean getPacketHandled() { return handled; }
    }
}
