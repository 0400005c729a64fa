package com.soltenia.glu;

import java.nio.Buffer;

/**
 * OpenGL ES array buffer element
 *
 * @param <T> Buffer type
 */
public interface GLArrayElement<T extends Buffer> {

   /**
    * @return Array element size (how many elements of given buffer will be used)
    */
   public int size();

   /**
    * Puts element into given buffer
    */
   public void put(T buffer);
   
}
