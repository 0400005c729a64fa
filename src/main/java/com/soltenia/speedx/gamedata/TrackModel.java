package com.soltenia.speedx.gamedata;

import com.soltenia.speedx.TunnelMesh;

/**
 * This class describes a model of game run, used to choose the tunnel parts.
 *
 */
public interface TrackModel {

    /**
     * Decides what type and length of part should be generated after the current one.
     *
     * @param tunnel current tunnel mesh
     * @param info where next part type should be saved
     */
    void generateNextPart( TunnelMesh tunnel, Part info );

    int getInitialPartType();

    void generateFirstPart( Part info );

    /**
     * Output holder filled in by the TrackModel methods and reused between calls.
     */
    class Part {

        public int partType;
        public int partLength;
    }
}
