/*
 * Caches image resources as OpenGL ES 1.x textures in one list, keyed by resource id and
 * optionally by orientation. Decoding happens first, without GL: an entry holds either a Bitmap or
 * a pixel Buffer, and a landscape request adds a second, rotated Buffer entry. Later, initialize
 * runs on the GL thread, uploads the data and records the GL texture name, which bind and
 * getTexture then look up by a linear scan. release deletes the GL names and forgets them so
 * initializeAll can upload again, while dispose drops the CPU-side data.
 */
package com.soltenia.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.soltenia.glu.GLUtils;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class TexturesStore {

  /**
   * Shared by every decodeResource call here; the static block turns off inScaled so bitmaps keep
   * the pixel size of the resource file instead of being scaled to screen density, and if
   * reflection fails the error is only printed and default scaling stays.
   */
  static final BitmapFactory.Options NODPI_OPTS = new BitmapFactory.Options();

  // Disable density scaling of decoded bitmaps (field set reflectively)
  static {
    try {
      Field fld2 = BitmapFactory.Options.class.getField("inScaled");
      fld2.set(NODPI_OPTS, Boolean.FALSE);
    } catch (SecurityException e) {
      e.printStackTrace();
    } catch (NoSuchFieldException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }

  /**
   * Read-only view returned by get; getTexture yields 0 until the entry has been uploaded.
   */
  public interface Texture {
    boolean isLandscape();
    int[] getCrop();
    int getHeight();
    int getWidth();
    int getTexture();
  }

  /**
   * One id may appear twice (unrotated then rotated, added in that order by decodeTexture), so
   * lookups that ignore orientation find the unrotated entry.
   */
  private ArrayList<BaseTexture> store = new ArrayList<BaseTexture>();
  
  public TexturesStore() {
    
  }

  /**
   * Reuses any entry with this id, or decodes a Bitmap entry; initialize uploads only when no GL
   * name is held yet, so repeat calls cost a scan; needs a current GL context.
   */
  public void loadTexture(GL10 gl, Resources res, int resourceId) {
    BaseTexture texture = null;
    for(int i = 0, len = store.size(); i < len; i++) {
      BaseTexture tmp = store.get(i);
      if (tmp.getTextureId() == resourceId) {
        texture = tmp;
        break;
      }      
    }
    if (texture == null) {
      texture = decodeTextureInternal(res, resourceId, false);
    }
    texture.initialize(gl);
  }

  /**
   * The mipmap flag only takes effect when the entry is created here; an existing entry keeps the
   * setting it was made with.
   */
  public void loadTextureWithMipMaps(GL10 gl, Resources res, int resourceId) {
    BaseTexture texture = null;
    for(int i = 0, len = store.size(); i < len; i++) {
      BaseTexture tmp = store.get(i);
      if (tmp.getTextureId() == resourceId) {
        texture = tmp;
        break;
      }      
    }
    if (texture == null) {
      texture = decodeTextureInternal(res, resourceId, true);
    }
    texture.initialize(gl);
  }

  /**
   * Needs no GL context and returns early if any entry has this id. In landscape mode one decoded
   * bitmap feeds both Buffer entries and is not kept itself.
   */
  public void decodeTexture(Resources res, int resourceId, boolean inLandscape) {
    for(int i = 0, len = store.size(); i < len; i++) {
      BaseTexture tmp = store.get(i);
      if (tmp.getTextureId() == resourceId) {
        return;
      }      
    }
    String resName = res.getResourceName(resourceId);
    if (inLandscape) {
      // Store both the normal and the rotated variant
      Bitmap bmp = BitmapFactory.decodeResource(res, resourceId, NODPI_OPTS);
      decodeTextureInternal(resName, resourceId, bmp, false);      
      decodeTextureInternal(resName, resourceId, bmp, true);
    } else {
      decodeTextureInternal(res, resourceId, false);
    }
  }

  public void loadTextures(GL10 gl, Resources res, int[] resourceIDs) {
    for(int i = 0; i < resourceIDs.length; i++) {
      loadTexture(gl, res, resourceIDs[i]);
    }
  }

  public void decodeTextures(Resources res, int[] resourceIDs) {
    for(int i = 0; i < resourceIDs.length; i++) {
      decodeTexture(res, resourceIDs[i], false);
    }
  }

  /**
   * XLandscape must be at least as long as resourceIDs, one flag per id.
   */
  public void decodeTextures(Resources res, int[] resourceIDs, boolean[] XLandscape) {
    for(int i = 0; i < resourceIDs.length; i++) {
      decodeTexture(res, resourceIDs[i], XLandscape[i]);
    }
  }

  /**
   * Returns the GL name, or 0 if the entry exists but has not been uploaded; throws when no entry
   * matches both id and orientation.
   */
  public int getTexture(int resourceId, boolean XLandscape) throws NotFoundException {
    return getTextureInternal(resourceId, XLandscape);
  }

  public int getTexture(int resourceId) throws NotFoundException {
    return getTextureInternal(resourceId, null);
  }

  /**
   * Unlike get(int), which returns null, this throws when nothing matches.
   */
  public Texture get(int resourceId, boolean XLandscape) {
    for(int i = 0, len = store.size(); i < len; i++) {
      BaseTexture tmp = store.get(i);
      if (tmp.getTextureId() == resourceId && tmp.isLandscape() == XLandscape) {
        return tmp;
      }      
    }
    throw new NotFoundException(resourceId);
  }

  public Texture get(int resourceId) {
    for(int i = 0, len = store.size(); i < len; i++) {
      BaseTexture tmp = store.get(i);
      if (tmp.getTextureId() == resourceId) {
        return tmp;
      }      
    }
    return null;
  }

  /**
   * Removes only the first entry for the id, so the rotated twin of a landscape pair stays in the
   * list.
   */
  public void removeTexture(int resourceId) {
    for(int i = 0, len = store.size(); i < len; i++) {
      BaseTexture tmp = store.get(i);
      if (tmp.getTextureId() == resourceId) {
        store.remove(i);
        tmp.dispose();
        break;
      }      
    }
  }

  /**
   * Binds name 0, the default texture, when the entry is not uploaded yet.
   */
  public void bind(GL10 gl, int resourceId, boolean XLandscape) throws NotFoundException {
    int texName = getTexture(resourceId, XLandscape);
    gl.glBindTexture(GL10.GL_TEXTURE_2D, texName);
  }

  public void bind(GL10 gl, int resourceId) throws NotFoundException {
    int texName = getTextureInternal(resourceId, null);
    gl.glBindTexture(GL10.GL_TEXTURE_2D, texName);
  }
  
  /**
   * Used after release or a lost context; each entry creates a new name because release cleared
   * the old one.
   */
  public void initializeAll(GL10 gl) {
    for(BaseTexture e : store) {
      e.initialize(gl);
    }
  }

  /**
   * Nonzero names are packed at the front of names and p counts them: three entries with the
   * second not uploaded give {a, c, 0} and p = 2, so exactly two names are deleted.
   */
  public void release(GL10 gl) {
    if (!store.isEmpty()) {
      int[] names = new int[store.size()];
      int p = 0;
      for(BaseTexture e : store) {
        int t = e.getTexture();
        if (t != 0) {
          names[p++] = t;
          e.recycle();
        }
      }
      if (p > 0) {
        gl.glDeleteTextures(p, names, 0);
      }
    }
  }

  /**
   * Entries stay in the list and keep their GL names; only CPU-side data goes.
   */
  public void dispose() {
    if (!store.isEmpty()) {
      for(BaseTexture e : store) {
        e.dispose();
      }
    }
  }

  /**
   * Forgets GL names without deleting them, leaving each entry ready for a new upload.
   */
  public void recycle() {
    if (!store.isEmpty()) {
      for(BaseTexture e : store) {
        e.recycle();
      }
    }
  }
  
  /**
   * For the rotated variant width and height swap: a 480x320 bitmap yields a 320x480 entry.
   */
  private BaseTexture decodeTextureInternal(String resName, int resourceId, Bitmap bmp, boolean XLandscape) {
    Buffer buffer = null;
    int width, height;
    BaseTexture texture;
    if (XLandscape) {
      // Rotated data: width and height are swapped
      buffer = GLUtils.decodeAndRotate(bmp);
      width = bmp.getHeight();
      height = bmp.getWidth();
      texture = new BufferTextureImpl(resName, resourceId, buffer, width, height, true);
    } else {
      buffer = GLUtils.decode(bmp);
      width = bmp.getWidth();
      height = bmp.getHeight();
      texture = new BufferTextureImpl(resName, resourceId, buffer, width, height, false);
    }
    store.add(texture);
    return texture;
  }
  
  /**
   * The Bitmap stays in the entry until dispose; uploading waits for initialize.
   */
  private BaseTexture decodeTextureInternal(Resources res, int resourceId, boolean enableMipMaps) {
    Bitmap bmp = BitmapFactory.decodeResource(res, resourceId, NODPI_OPTS);
    BaseTexture texture = new BitmapTextureImpl(resourceId, bmp, enableMipMaps);
    store.add(texture);
    return texture;
  }
  
  /**
   * A null orientation matches any entry and the first match wins; an entry not yet uploaded gives
   * 0.
   */
  private int getTextureInternal(int resourceId, Boolean XLandscape) {
    BaseTexture texture = null;
    for(int i = 0, len = store.size(); i < len; i++) {
      BaseTexture tmp = store.get(i);
      if (tmp.getTextureId() == resourceId && (XLandscape == null || tmp.isLandscape() == XLandscape)) {
        texture = tmp;
        break;
      }      
    }
    if (texture != null) {
      return texture.tex == null ? 0 : texture.tex;
    } else {
      throw new NotFoundException(resourceId);
    }
  }
  
  /**
   * Inner class, so each instance is tied to a store; unchecked, so callers need not catch it.
   */
  public class NotFoundException extends RuntimeException {
    public NotFoundException(int resourceId) {
      super("Texture with id " + resourceId + " do not exists");
    }
  }

  
  static abstract class BaseTexture implements Texture {
    /**
     * tex is null until initialize and again after recycle; Integer keeps that state apart from a
     * real name.
     */
    protected Integer tex;
    protected int texId;
    protected int width, height;
    protected int[] crop;
    
    /**
     * For 64x32 the crop is {0, 32, 64, -32}: it starts at the last row with a negative height.
     */
    BaseTexture(int resourceId, int width, int height) {
      this.texId = resourceId;
      this.width = width;
      this.height = height;
      // Crop rectangle flipped vertically
      crop = new int[] { 0, height, width, -height };
    }
    
    abstract void initialize(GL10 gl);
    abstract void dispose();
    
    final void recycle() {
      tex = null;
    }
    
    final int getTextureId() {
      return texId;
    }

    public final int getTexture() {
      return tex != null ? tex : 0;
    }

    public final int getWidth() {
      return width;
    }

    public final int getHeight() {
      return height;
    }

    public final int[] getCrop() {
      return crop;
    }
    
  }

  private static class BitmapTextureImpl extends BaseTexture {
    Bitmap bmp;
    boolean enableMipMaps;
    
    BitmapTextureImpl(int resourceId, Bitmap bmp, boolean enableMipMaps) {
      super(resourceId, bmp.getWidth(), bmp.getHeight());
      this.bmp = bmp;
      this.enableMipMaps = enableMipMaps;
    }
    
    @Override
    public boolean isLandscape() {
      return false;
    }

    @Override
    void initialize(GL10 gl) {
      if (tex == null) {
        int texName;
        if (enableMipMaps) {
          texName = GLUtils.loadAndCreateMipMaps2D(gl, bmp);
          gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
          gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
        } else {
          // The new name is bound first so texImage2D (level 0, border 0) and the filter settings
          // apply to it.
          int[] names = new int[1];
          gl.glGenTextures(1, names, 0); // Generate texture-ID array for 1 IDs

          // Generate OpenGL texture images
          texName = names[0];
          gl.glBindTexture(GL10.GL_TEXTURE_2D, texName);
          android.opengl.GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
          gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
          gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        }
        tex = texName;
      }
    }
    
    @Override
    void dispose() {
      // Frees the native pixels; the GL texture and its name are left as they are.
      bmp.recycle();
      bmp = null;
    }
  }

  private static class BufferTextureImpl extends BaseTexture {
    String name;
    Buffer data;
    boolean landscape;
    
    public BufferTextureImpl(String name, int resourceId, Buffer data, int width, int height, boolean XLandscape) {
      super(resourceId, width, height);
      this.name = name;
      this.data = data;
      this.landscape = XLandscape;
    }
    
    @Override
    public boolean isLandscape() {
      return landscape;
    }

    @Override
    void initialize(GL10 gl) {
      // Gets a new name and passes it with the stored size, already swapped for rotated entries,
      // to the upload helper along with the buffer.
      if (tex == null) {
        int[] names = new int[1];
        gl.glGenTextures(1, names, 0);
        int texName = names[0];
        GLUtils.loadTexture2D(gl, texName, 0, width, height,  0, data);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        tex = texName;
      }
    }
    
    @Override
    void dispose() {
      // Drops only the reference to the pixel buffer.
      data = null;
    }
  }

}
