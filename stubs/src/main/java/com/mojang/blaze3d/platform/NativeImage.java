package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** Stand-in for Minecraft's native image: a decoded PNG's size. */
public final class NativeImage implements AutoCloseable {

    private final int width;
    private final int height;

    private NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** read. */
    public static NativeImage m_85058_(InputStream in) throws IOException { return read(in); }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("not an image");
        return new NativeImage(image.getWidth(), image.getHeight());
    }

    /** getWidth. */
    public int m_84982_() { return width; }

    /** getHeight. */
    public int m_85084_() { return height; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    @Override
    public void close() {
    }
}
