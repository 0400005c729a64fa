/*
 * Draws a torpedo: a spinning translucent warhead mesh, three rotating line coronas that pulse in
 * size, and a triangle-strip tail that fades out. The constructor builds corona lines running
 * outward from the warhead's center through each vertex, opaque at the inner end and at 0.1 alpha
 * at the outer end, and precomputes the tail colors. initialize compiles the warhead and corona
 * with GL before rendering. Each frame the caller fills the tail with beginTail, appendTail calls
 * and endTail, then calls render.
 */
package com.soltenia.speedx;

import android.util.FloatMath;

import com.soltenia.glu.GLColor;
import com.soltenia.glu.GLUtils;
import com.soltenia.glu.GLVector;
import com.soltenia.glu.arrays.GLColorVertexArray;
import com.soltenia.speedx.simplemesh.Mesh;

import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class TorpedoEffect {
  
  /**
   * Base color for the warhead tint, corona and tail.
   */
  public static final GLColor COLOR = new GLColor(0.9f, 0.3f, 0.6f);
  
  private GLColorVertexArray corona = new GLColorVertexArray();
  private Mesh warhead;
  
  private IntBuffer tail;
  private int tailCount;
  private IntBuffer colorsForTail;

  public TorpedoEffect() {
    Random r = new Random();
    TorpedoMesh data = new TorpedoMesh();
    warhead = Mesh.create(data);
    GLVector center = warhead.center();
    GLColor innerC = new GLColor(COLOR.getRed(), COLOR.getGreen(), COLOR.getBlue(), 1.f);
    GLColor outerC = new GLColor(COLOR.getRed(), COLOR.getGreen(), COLOR.getBlue(), 0.1f);
    int inner = innerC.getColor();
    int outer = outerC.getColor();
    HashSet<GLVector> uniqueVertices = new HashSet<GLVector>();
    
    for(int i = 0; i < data.vertices.length; i += 3) {
      uniqueVertices.add(new GLVector(data.vertices[i], data.vertices[i + 1], data.vertices[i + 2]));
    }
    
    GLVector dir = new GLVector();
    GLVector v1 = new GLVector();
    GLVector v2 = new GLVector();
    
    // Room for 10 tail segments of two 3-coordinate points; at most 10 appendTail calls fit
    // between beginTail and endTail.
    tail = GLUtils.allocateIntBufferCount(3 * 10 * 2);
    colorsForTail = GLUtils.allocateIntBufferCount(10 * 2);
    
    for(GLVector v : uniqueVertices) {
      // dir is the vertex minus the center; the line runs from half that distance to 1.5 to 2.5
      // times it, e.g. a vertex 1 unit out gives a line from 0.5 to between 1.5 and 2.5.
      GLVector.add(v, GLVector.negate(center, dir), dir);
      GLVector.add(center, GLVector.mul(0.5f, dir, v1), v1);
      GLVector.add(center, GLVector.mul(1.5f + r.nextFloat(), dir, v2), v2);
      GLColorVertexArray.add(corona, v1.x, v1.y, v1.z, inner);
      GLColorVertexArray.add(corona, v2.x, v2.y, v2.z, outer);
    }
    
    GLColor out = new GLColor();
    
    for(int i = 0; i < 10; i++) {
      // t runs from 0 to 1 over the 10 segments, each color written twice for the two points of a
      // segment, so segment 0 is opaque and segment 9 has alpha 0.1.
      int c = GLColor.interpolate(innerC, outerC, i / 9.f, out).getColor();
      colorsForTail.put(c);
      colorsForTail.put(c);
    }
    
    // Rewound so GL reads the colors from the start.
    colorsForTail.position(0);
  }
  
  public void beginTail() {
    tailCount = 0;
    tail.position(0);
  }
  
  public void appendTail(GLVector p1, GLVector p2) {
    // Each call adds one cross-section pair, so the strip draws tailCount * 2 vertices.
    tailCount += 1;
    p1.put(tail);
    p2.put(tail);
  }
  
  public void endTail() {
    // Rewound so glVertexPointer reads the points from the start.
    tail.position(0);
  }
  
  public void initialize(GL10 gl) {
    warhead.compile(gl);
    corona.compile(gl);
  }
  
  public void render(GL10 gl, long now, float posX, float posY, float posZ) {
    // The warhead takes its single color from glColor4f, so the per-vertex color array is off
    // until the corona draws.
    gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
    GLVector center = warhead.center();
    gl.glPushMatrix();
    {
      gl.glTranslatef(posX, posY, posZ);
      gl.glTranslatef(center.x, center.y, center.z);
      gl.glScalef(0.08f, 0.08f, 0.08f);
      gl.glRotatef(now / 5.f, 0, 1, 0);
      gl.glRotatef(-now / 3.f, 0, 0, 1);
      gl.glTranslatef(-center.x, -center.y, -center.z);

      gl.glEnable(GL10.GL_BLEND);
      gl.glDisable(GL10.GL_TEXTURE_2D);
      gl.glAlphaFunc(GL10.GL_SRC_ALPHA, 1.f);
      // Depth writes are off so the translucent warhead does not hide the corona and tail drawn
      // behind it.
      gl.glDepthMask(false);
      gl.glColor4f(COLOR.getRed(), COLOR.getGreen(), COLOR.getBlue(), 0.5f);
      warhead.render(gl, false);
      gl.glEnableClientState(GL11.GL_COLOR_ARRAY);
    }
    gl.glPopMatrix();
    corona.bind(gl);
    // Three coronas at different spin rates, scales pulsing by 0.02 around 0.08, 0.09 and 0.08.
    renderCorona(gl, posX, posY, posZ, -now / 6.f, now / 2.f, 0.08f + 0.02f * FloatMath.sin(now / 1000.f));
    renderCorona(gl, posX, posY, posZ, now / 4.5f, now / 5.5f, 0.09f + 0.02f * FloatMath.cos(now / 700.f));
    renderCorona(gl, posX, posY, posZ, -now / 3.f, now / 5.5f, 0.08f + 0.02f * FloatMath.sin(now / 600.f));
    // the tail is drawn from client memory, so unbind any VBO left by the corona
    if(gl instanceof GL11) {
      ((GL11)gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
    }
    if(tailCount > 0) {
      gl.glVertexPointer(3, GL10.GL_FIXED, 0, tail);
      gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colorsForTail);
      gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, tailCount * 2);
    }
    
    // Leaves the color array disabled on return, as it was at entry.
    gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
  }

  private void renderCorona(GL10 gl, float posX, float posY, float posZ, float angle1, float angle2, float scale) {
    GLVector center = warhead.center();
    gl.glPushMatrix();
    gl.glTranslatef(posX, posY, posZ);
    gl.glTranslatef(center.x, center.y, center.z);
    // Stretches the corona three times along x.
    gl.glScalef(3f * scale, scale, scale);
    gl.glRotatef(angle1, 0, 1, 0);
    gl.glRotatef(angle2, 0, 0, 1);
    gl.glTranslatef(-center.x, -center.y, -center.z);
    gl.glDrawArrays(GL10.GL_LINES, 0, corona.size());
    gl.glPopMatrix();
  }
}
