/*
 * Packs text labels into one texture and draws each one as a two-triangle quad in pixel
 * coordinates. addLabel draws the text into a bitmap through a Canvas, placing labels left to
 * right in rows. It records each label's size, baseline and texture corners in the labels list,
 * whose index is the id that draw takes. endAdding uploads the bitmap into the texture made by
 * initialize, so initialize, beginAdding, the add calls and endAdding must run in that order. draw
 * needs beginDrawing first for the projection, blending and vertex array, and endDrawing
 * afterwards to pop the matrices beginDrawing pushed.
 */
package com.soltenia.glu.spritetext;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.soltenia.glu.GLUtils;

import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Text labels drawn with a Paint into one texture (the strike) and drawn as textured quads in
 * pixel coordinates, y up. A quad follows the current modelview matrix and is tinted with the
 * current colour. Labels are added between beginAdding and endAdding, after initialize (again for
 * each new GL context); they are drawn between beginDrawing and endDrawing.
 */
public class LabelMaker {

    /**
     * Where the point passed to draw lies on the label.
     */
    public enum Anchor {
        /**
         * Only the baseline anchors have a negative y; draw tests anchor.y < 0 to tell them apart,
         * so any new anchor that uses a share must keep y within 0..1.
         */
        TOP_LEFT(0, 1), TOP_RIGHT(1, 1),
        CENTER_LEFT(0, 0.5f), CENTER(0.5f, 0.5f), CENTER_RIGHT(1, 0.5f),
        BASELINE_LEFT(0, -1), BASELINE_RIGHT(1, -1),
        BOTTOM_LEFT(0, 0);

        /**
         * Share of the label's width left of the point and of its height below it; -1 stands for
         * the text's baseline.
         */
        final float x, y;

        Anchor(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Room in pixels an outline takes on each side of the text, and the gap between labels.
     */
    private static final int OUTLINE = 2;
    /**
     * GAP is left after each label in a row and under each row, so the texels of neighbouring
     * labels never touch; OUTLINE only applies to labels given a non-zero outline colour.
     */
    private static final int GAP = 2;

    /**
     * One packed label: its size in pixels, the distance from its bottom edge up to the text
     * baseline, and eight GL_FIXED texture coordinates in the same corner order as draw's quad.
     */
    private static class Label {
        final float width, height, baseline;
        final int[] texCoords;

        Label(float width, float height, float baseline, int[] texCoords) {
            this.width = width;
            this.height = height;
            this.baseline = baseline;
            this.texCoords = texCoords;
        }
    }

    private final boolean fullColor;
    private final int strikeWidth;
    private final int strikeHeight;
    private final boolean smooth;
    private final ArrayList<Label> labels = new ArrayList<Label>();
    /**
     * Scratch space for draw: eight vertex values, then eight texture values. It is reused on
     * every call, so drawing allocates nothing, and its contents are copied into quadBuffer.
     */
    private final int[] quad = new int[16];
    /**
     * The native buffer GL reads the quad from; the vertex pointer starts at position 0 and the
     * texture pointer at position 8.
     */
    private final IntBuffer quadBuffer = GLUtils.allocateIntBufferCount(16);
    private int textureId;
    private Bitmap bitmap;
    private Canvas canvas;
    /**
     * Packing cursor: u and v are the top-left pixel of the next label in the strike, and
     * lineHeight is the tallest label in the current row, which sets how far the next row moves
     * down.
     */
    private int u, v, lineHeight;

    /**
     * @param fullColor whether the strike keeps colours (ARGB_8888) or alpha only (ALPHA_8)
     * @param strikeWidth width of the strike texture, in texels
     * @param strikeHeight height of the strike texture, in texels
     * @param smooth linear filtering of scaled labels (nearest texel otherwise)
     */
    public LabelMaker(boolean fullColor, int strikeWidth, int strikeHeight, boolean smooth) {
        this.fullColor = fullColor;
        this.strikeWidth = strikeWidth;
        this.strikeHeight = strikeHeight;
        this.smooth = smooth;
    }

    /**
     * Creates the strike texture in the current GL context and forgets earlier labels.
     */
    public void initialize(GL10 gl) {
        // Label ids restart at 0, since they are indexes into this list.
        labels.clear();
        textureId = GLUtils.createGLTexture(gl);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        // The same filter is used for minifying and magnifying, and no mipmaps are made; clamping
        // keeps a quad's edge from sampling texels at the opposite side of the strike.
        final float filter = smooth ? GL10.GL_LINEAR : GL10.GL_NEAREST;
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
    }

    public void beginAdding(GL10 gl) {
        // A fresh bitmap for each batch; ALPHA_8 keeps only each pixel's coverage, so the colour
        // then comes from the current GL colour at draw time.
        bitmap = Bitmap.createBitmap(strikeWidth, strikeHeight,
                fullColor ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ALPHA_8);
        canvas = new Canvas(bitmap);
        // Starts fully transparent, so the gaps between labels draw nothing.
        bitmap.eraseColor(0);
        // Packing restarts at the top-left corner of the strike.
        u = v = lineHeight = 0;
    }

    public int add(GL10 gl, String text, Paint textPaint) {
        // The text doubles as the key that an out-of-space error names.
        return addWithLabel(gl, text, text, textPaint);
    }

    /**
     * Adds text outlined in the colour outline.
     */
    public int add(GL10 gl, String text, Paint textPaint, int outline) {
        // An outline colour of 0 counts as no outline in addLabel, so fully transparent black
        // cannot be used as an outline.
        return addLabel(text, null, text, textPaint, 0, outline);
    }

    public int add(GL10 gl, Resources res, int stringId, Paint textPaint) {
        return add(gl, res.getString(stringId), textPaint);
    }

    public int add(GL10 gl, Resources res, int stringId, Paint textPaint, int outline) {
        return add(gl, res.getString(stringId), textPaint, outline);
    }

    /**
     * Adds text in textColor over background, stretched to the label, at least minWidth pixels
     * wide, outlined in the colour outline when outlined is set.
     */
    public int add(GL10 gl, Drawable background, String text, Paint textPaint, int textColor,
            int minWidth, boolean outlined, int outline) {
        // A copy, so the caller's Paint keeps its own colour.
        Paint p = new Paint(textPaint);
        p.setColor(textColor);
        // When outlined is false, the outline colour is passed as 0, which addLabel reads as no
        // outline.
        return addLabel(text, background, text, p, minWidth, outlined ? outline : 0);
    }

    /**
     * Adds text under the name key, which an out-of-space error names.
     */
    public int addWithLabel(GL10 gl, String key, String text, Paint textPaint) {
        return addLabel(key, null, text, textPaint, 0, 0);
    }

    /**
     * Measures the label, moves to a new row when it would pass the right edge, draws the
     * background, outline and text into the strike, records the label and returns its id. It needs
     * beginAdding first, since canvas is null otherwise.
     */
    private int addLabel(String key, Drawable background, String text, Paint paint, int minWidth, int outline) {
        final Rect pad = new Rect();
        if (background != null) {
            background.getPadding(pad);
        }
        final int border = outline != 0 ? OUTLINE : 0;
        // paint.ascent() is negative above the baseline, so it is negated to give a positive
        // height above the baseline.
        final float ascent = -paint.ascent(), descent = paint.descent();
        // Example: text measuring 57.3 px, with an outline and no background, gives ceil 58 plus 2
        // * 2 for the border, so w is 62 unless minWidth is larger.
        final int w = Math.max(minWidth,
                (int) Math.ceil(paint.measureText(text)) + 2 * border + pad.left + pad.right);
        final int h = (int) Math.ceil(ascent + descent) + 2 * border + pad.top + pad.bottom;
        // Row wrap example: with a strike 256 wide, u at 200 and w at 62, 262 > 256, so the label
        // starts at u 0 on a row lineHeight + GAP lower.
        if (u + w > strikeWidth) {
            u = 0;
            v += lineHeight + GAP;
            lineHeight = 0;
        }
        // No more rows fit; the labels already added stay in the bitmap and in the list.
        if (v + h > strikeHeight) {
            throw new IllegalArgumentException("Out of texture space for label " + key);
        }
        if (background != null) {
            // The drawable is stretched over the label's whole cell, padding included.
            background.setBounds(u, v, u + w, v + h);
            background.draw(canvas);
        }
        // drawText takes the baseline as its y, so the baseline sits ascent below the top of the
        // text area; x and y both skip the padding and the border.
        final float x = u + pad.left + border, y = v + pad.top + border + ascent;
        if (outline != 0) {
            Paint stroke = new Paint(paint);
            stroke.setStyle(Paint.Style.STROKE);
            // A stroke of width 3, centred on the glyph edge, reaches 1.5 px outside it, inside
            // the 2 px border; the stroke is drawn first so the fill covers its inner half.
            stroke.setStrokeWidth(2 * OUTLINE - 1);
            stroke.setColor(outline);
            canvas.drawText(text, x, y, stroke);
        }
        canvas.drawText(text, x, y, paint);
        // texture coordinates of the corners bottom-left, bottom-right, top-left, top-right
        final int u0 = GLUtils.toFixed((float) u / strikeWidth), u1 = GLUtils.toFixed((float) (u + w) / strikeWidth);
        final int v0 = GLUtils.toFixed((float) v / strikeHeight), v1 = GLUtils.toFixed((float) (v + h) / strikeHeight);
        // The baseline is measured up from the quad's bottom: the descent below the baseline, plus
        // the border and bottom padding under it.
        labels.add(new Label(w, h, descent + border + pad.bottom, new int[] { u0, v1, u1, v1, u0, v0, u1, v0 }));
        // Moves the cursor past this label and a gap, and lets the row grow to the tallest label
        // so far.
        u += w + GAP;
        lineHeight = Math.max(lineHeight, h);
        return labels.size() - 1;
    }

    /**
     * Loads the strike into the texture.
     */
    public void endAdding(GL10 gl) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        // Uploads the whole strike to level 0 of the texture bound just above; the fully qualified
        // name keeps this call apart from com.soltenia.glu.GLUtils, which is imported here.
        android.opengl.GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        // The pixels now live in the texture; adding more labels needs beginAdding again, since
        // canvas is dropped here.
        bitmap.recycle();
        bitmap = null;
        canvas = null;
    }

    /**
     * Width of a label in pixels, unscaled.
     */
    public float getWidth(int labelId) {
        return labels.get(labelId).width;
    }

    /**
     * Height of a label in pixels, unscaled.
     */
    public float getHeight(int labelId) {
        return labels.get(labelId).height;
    }

    /**
     * Sets up pixel coordinates (0, 0 bottom left) on a width by height surface, texturing and
     * blending; the colour is left as it is.
     */
    public void beginDrawing(GL10 gl, float width, float height) {
        if (gl instanceof GL11) {
            // the quads come from client memory, so no buffer object may stay bound
            ((GL11) gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        }
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        // With no colour array, every vertex takes the current colour, which tints the label.
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        // Maps x from 0 to width and y from 0 to height onto the screen, y up, with z from -1 to 1
        // so quads at z 0 are kept.
        gl.glOrthox(0, GLUtils.toFixed(width), 0, GLUtils.toFixed(height), -GLUtils.FIXED_ONE, GLUtils.FIXED_ONE);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        // The modelview matrix is pushed and cleared; callers can still translate or scale it
        // between beginDrawing and draw.
        gl.glPushMatrix();
        gl.glLoadIdentity();
    }

    public void draw(GL10 gl, float x, float y, float scale, Anchor anchor, int labelId) {
        draw(gl, x, y, scale, scale, anchor, labelId);
    }

    public void draw(GL10 gl, float x, float y, float scaleX, float scaleY, Anchor anchor, int labelId) {
        final Label l = labels.get(labelId);
        // Example: CENTER on a 100 by 20 label drawn at (50, 50) with scale 1 gives left 50 - 0.5
        // * 100 = 0 and bottom 50 - 0.5 * 20 = 40.
        final float w = l.width * scaleX, h = l.height * scaleY;
        final float left = x - anchor.x * w;
        // Baseline anchors move the bottom down by the scaled baseline distance, so the point
        // lands on the text baseline.
        final float bottom = y - (anchor.y < 0 ? l.baseline * scaleY : anchor.y * h);
        final int[] q = quad;
        // The vertex order bottom-left, bottom-right, top-left, top-right matches the texture
        // coordinate order, and as a triangle strip it makes two triangles that cover the
        // rectangle.
        q[0] = q[4] = GLUtils.toFixed(left);
        q[2] = q[6] = GLUtils.toFixed(left + w);
        q[1] = q[3] = GLUtils.toFixed(bottom);
        q[5] = q[7] = GLUtils.toFixed(bottom + h);
        // The texture corners go into slots 8 to 15, right after the vertices.
        System.arraycopy(l.texCoords, 0, q, 8, 8);
        // put advances the position, so it is set to 0 before writing, and set again before each
        // pointer call, which reads from the buffer's current position.
        quadBuffer.position(0);
        quadBuffer.put(q);
        // The texture is bound on every draw, since other code may have bound another texture
        // after beginDrawing.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        quadBuffer.position(0);
        gl.glVertexPointer(2, GL10.GL_FIXED, 0, quadBuffer);
        quadBuffer.position(8);
        gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, quadBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Restores the matrices beginDrawing replaced and turns the texture coordinate array off.
     */
    public void endDrawing(GL10 gl) {
        // Each endDrawing must pair with exactly one beginDrawing, since it pops both matrix
        // stacks once.
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPopMatrix();
    }
}
