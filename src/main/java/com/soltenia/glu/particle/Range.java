/*
 * Holds a float interval and draws uniform random values from from (inclusive) toward to.
 */
package com.soltenia.glu.particle;

import java.util.Random;

public class Range {
    
    float from;
    float to;
    
    public Range(float from,float to) {
        this.from = from;
        this.to = to;
    }
    
    public float generate(Random r) {
        return r.nextFloat() * (to - from) + from;
    }
}
