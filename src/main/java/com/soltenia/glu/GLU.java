package com.soltenia.glu;

/**
 * The GLU calls the game makes (gluLookAt, gluOrtho2D, gluPerspective): Android's own.
 */
public class GLU extends android.opengl.GLU {
}
