package yesman.epicfight.client;

import yesman.epicfight.client.events.engine.RenderEngine;

/** Stand-in for Epic Fight's (Forge) client engine, holding its render engine. */
public final class ClientEngine {

    private static final ClientEngine INSTANCE = new ClientEngine();

    public final RenderEngine renderEngine = RenderEngine.getInstance();

    public static ClientEngine getInstance() { return INSTANCE; }
}
