/*
 * Wraps an OpenGL ES 1.x framebuffer object that renders into a texture instead of the screen,
 * optionally with a 16-bit depth renderbuffer. The constructor first requires a GL11ExtensionPack
 * context that passes GLUtils.checkIfContextSupportsFrameBufferObject. It then allocates an empty
 * RGBA texture and builds the framebuffer around it, throwing NotSupportedException at any failed
 * step. After that, drawing done between bind and unbind lands in the texture, whose name
 * getTextureName returns for sampling. bind and unbind cast the context they are given, so they
 * need the same kind of extension-capable context used at construction.
 */
package com.soltenia.glu;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * Helper class that implements framebuffer object (FBO)
 */
public class RenderTarget {
    /**
     * GL error indicates that necessary extensions that are not supported by device
     */
    public static class NotSupportedException extends Exception {
        /**
         * Thrown when the context lacks the framebuffer extension, when no texture name is
         * obtained, or when the assembled framebuffer does not report complete.
         */
        public NotSupportedException(String msg) {
            super(msg);
        }
    }

    private int targetTexture;
    private int framebuffer;
    private int framebufferWidth;
    private int framebufferHeight;

    /**
     * Creates framebuffer object
     *
     * @throws NotSupportedException if GL10 is not derived from GL11ExtensionPack or does not support
     *             FBO
     */
    public RenderTarget(GL10 gl, int width, int height, boolean useDepth) throws NotSupportedException {
        // Extension pack is needed to generate frame/render buffer objects
        if (!(gl instanceof GL11ExtensionPack) || !GLUtils.checkIfContextSupportsFrameBufferObject(gl)) {
            throw new NotSupportedException("Framebuffer OES not supported");
        }
        targetTexture = createTargetTexture(gl, width, height);
        // GL reserves name 0 and never generates it, so 0 here means no texture was obtained and
        // the framebuffer is not built.
        if (targetTexture == 0)
            throw new NotSupportedException("Cannot allocated rander target texture");
        framebuffer = createFrameBuffer(gl, width, height, useDepth, targetTexture);

        // The size is stored only after both GL objects exist; getWidth and getHeight report the
        // size of the allocated texture.
        this.framebufferWidth = width;
        this.framebufferHeight = height;
    }

    public int getWidth() {
        return framebufferWidth;
    }

    public int getHeight() {
        return framebufferHeight;
    }

    public int getTextureName() {
        return targetTexture;
    }

    public void bind(GL10 gl) {
        GL11ExtensionPack gl11ep = (GL11ExtensionPack) gl;
        // Switch to FBO: subsequent draw/clear operations are performed for the
        // object attached
        gl11ep.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, framebuffer);
    }

    public void unbind(GL10 gl) {
        GL11ExtensionPack gl11ep = (GL11ExtensionPack) gl;
        // Switch back to main framebuffer
        gl11ep.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
    }

    /**
     * Allocates storage only: the null pixel argument leaves the contents undefined until the
     * framebuffer draws into them. Nearest filtering and clamp-to-edge wrapping are set, and the
     * texture is still bound to GL_TEXTURE_2D when this returns.
     */
    private static int createTargetTexture(GL10 gl, int width, int height) {
        // create texture
        int[] textureHandles = new int[1];
        gl.glGenTextures(1, textureHandles, 0);
        int textureId = textureHandles[0];

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0,
                GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
                GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
                GL10.GL_NEAREST);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
                GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
                GL10.GL_CLAMP_TO_EDGE);
        return textureId;
    }

    /**
     * Binds the new framebuffer so the attachment calls below apply to it, attaches the optional
     * depth renderbuffer and then the texture as color attachment 0, and checks completeness. On
     * both the success and the failure path it rebinds framebuffer 0, so the default framebuffer
     * is current afterwards.
     */
    private static int createFrameBuffer(GL10 gl, int width, int height,
            boolean useDepth, int targetTextureId) throws NotSupportedException {
        GL11ExtensionPack gl11ep = (GL11ExtensionPack) gl;

        // create framebuffer
        int[] framebuffers = new int[1];
        gl11ep
                .glGenFramebuffersOES(1, framebuffers, 0);
        int framebuffer = framebuffers[0];

        gl11ep.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,
                framebuffer);

        if (useDepth) {
            // create render buffer and bind 16-bit depth buffer
            int[] renderbuffers = new int[1];
            gl11ep.glGenRenderbuffersOES(1,
                    renderbuffers, 0);
            int depthbuffer = renderbuffers[0];

            gl11ep.glBindRenderbufferOES(GL11ExtensionPack.GL_RENDERBUFFER_OES,
                    depthbuffer);
            // The depth storage uses the same width and height as the texture, because attachments
            // of different sizes make the framebuffer incomplete.
            gl11ep.glRenderbufferStorageOES(GL11ExtensionPack.GL_RENDERBUFFER_OES,
                    GL11ExtensionPack.GL_DEPTH_COMPONENT16, width, height);
            gl11ep.glFramebufferRenderbufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,
                    GL11ExtensionPack.GL_DEPTH_ATTACHMENT_OES,
                    GL11ExtensionPack.GL_RENDERBUFFER_OES, depthbuffer);
        }
        // specify texture as color attachment
        gl11ep.glFramebufferTexture2DOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,
                GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES,
                GL10.GL_TEXTURE_2D, targetTextureId, 0);

        // check status
        int status = gl11ep
                .glCheckFramebufferStatusOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES);
        if (status != GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES) {
            gl11ep.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
            // Rebinding 0 before throwing keeps later drawing on the default framebuffer; the raw
            // status code goes into the message in hex.
            throw new NotSupportedException("Framebuffer is not complete: "
                    + Integer.toHexString(status));
        }

        // switch back to main framebuffer
        gl11ep.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);

        return framebuffer;
    }
}
