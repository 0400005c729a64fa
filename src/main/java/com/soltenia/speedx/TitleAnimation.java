/*
 * Animates a six-letter title whose letters fly in one after another from behind the viewer,
 * spreading sideways and unspinning until each rests in place. Construction only sets up mesh
 * data, start times, spin axes and angles; initilize must run with a GL context to build and
 * compile the meshes before render draws them. render draws each letter whose start time has
 * passed. The third and fourth letters share the same mesh data.
 */
package com.soltenia.speedx;

import android.util.FloatMath;

import com.soltenia.glu.GLVector;
import com.soltenia.speedx.simplemesh.Mesh;
import com.soltenia.speedx.simplemesh.MeshData;

import javax.microedition.khronos.opengles.GL10;

public class TitleAnimation {

  private MeshData[]  lettersData;
  private float[]     lettersOffset;

  Mesh[]        letters;
  private GLVector[]  lettersAxes;
  private float[]     lettersAngles;
  
  public TitleAnimation() {
    lettersData = new MeshData[] {
        new Font(),
        new Font_001(),
        new Font_002(),
        new Font_002(),
        new Font_003(),
        new Font_004()};
    
    // Start time of each letter, in render's time units; letter 1 starts last, at 1.25.
    lettersOffset = new float[] {
        0.f, 1.25f, 0.5f, 1.f, 0.75f, 0.25f
    };
    
    letters = new Mesh[lettersData.length];
    lettersAxes = new GLVector[lettersData.length];
    lettersAngles = new float[lettersData.length];
    
    // Each letter's spin axis and starting angle in degrees; the angle is scaled toward 0 as the
    // letter settles.
    lettersAxes[0] = new GLVector(0.29533136f, -0.905982f, -0.30327532f);
    lettersAngles[0] = -200.38623f;
    lettersAxes[1] = new GLVector(0.8190776f, -0.26457697f, 0.5090293f);
    lettersAngles[1] = -215.66861f;
    lettersAxes[2] = new GLVector(-0.6991754f, 0.3572675f, -0.61928487f);
    lettersAngles[2] = -335.22464f;
    lettersAxes[3] = new GLVector(-0.69312084f, 0.42693043f, 0.5807873f);
    lettersAngles[3] = -324.31015f;
    lettersAxes[4] = new GLVector(-0.32492965f, -0.82248527f, -0.46683905f);
    lettersAngles[4] = -278.61792f;
    lettersAxes[5] = new GLVector(0.19207956f, -0.16813897f, 0.9668685f);
    lettersAngles[5] = -280.77454f;
  }
  
  public void initilize(GL10 gl) {
    int count = lettersData.length;
    
    for(int i = 0; i < count; i++) {
      letters[i] = Mesh.create(lettersData[i]);
      letters[i].compile(gl);
    }
  }
  
  public void render(GL10 gl, float time) {
    int count = letters.length;
    for(int i = 0; i < count; i++)
    {
      final Mesh m = letters[i];

      if(time > lettersOffset[i]) {
        
        // Progress reaches 1 at 0.8 time units after the start; e.g. offset 0.5 and time 0.9 give
        // coeff 0.5.
        float coeff = (time - lettersOffset[i]) * 1.25f; 
        coeff = Math.max(0, Math.min(1, coeff));
        // Sideways motion runs twice as fast, finishing at coeff 0.5.
        float linear = Math.max(0, Math.min(1, 2 * coeff));
          
        GLVector center = m.center();
        gl.glPushMatrix();
        // Final x is 0.6 * (i - 3), from -1.8 for letter 0 to 1.2 for letter 5; depth eases from
        // -10 to 0 with sqrt, e.g. coeff 0.5 gives about -2.93.
        gl.glTranslatef(0.6f * (i - 3) * linear, -1.25f, (1 - FloatMath.sqrt(coeff)) * -10);
        // Shifting to the mesh center and back makes the spin pivot on the letter rather than the
        // origin.
        gl.glTranslatef(center.x, center.y, center.x);

        try {
          gl.glRotatef((1 - FloatMath.sqrt(coeff)) * lettersAngles[i],
              lettersAxes[i].x, lettersAxes[i].y, lettersAxes[i].z);
        } catch(Throwable e) {}

          gl.glTranslatef(-center.x, -center.y, -center.x);
        
        m.render(gl, true);
        gl.glPopMatrix();
      }
    }
  }
}
