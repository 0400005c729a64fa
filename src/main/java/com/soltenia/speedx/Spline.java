package com.soltenia.speedx;

import android.util.FloatMath;

import com.soltenia.glu.GLUtils;
import com.soltenia.glu.GLVector;

import java.util.Random;

/**
 * Spline generator class.
 * This class generates a random spline consisting of segments
 * that form bends and slopes.
 * In fact the class uses hermite splines to interpolate along its nodes.
 * That is, each pair of subsequent nodes is considered a separate segment
 * spanning a cubic function. These segments are joined while keeping
 * the resulting spline C1 continuous.
 */
public class Spline {
  
    /**
     * Time increment used when walking the curve to measure arc length.
     */
    private static final float STEP = 0.01f;
    
    private static final float SEGMENT_LEN = 10.0f;
    
    /**
     * Pi/2: the initial random rotation spans plus or minus 90 degrees per axis.
     */
    private static final float ROTATE_MAX = 1.5707964f;
    
    private Random r;
    
    
    /**
     * Upper bound on the bend between consecutive segments; 10 degrees is the fixed lower bound.
     */
    private float maxAngle;

    /**
     * Scale of the distance between nodes.
     */
    private float segment;

    /**
     * Array of nodes of the spline.
     */
    private Node[] nodes = new Node[8];
    
    /**
     * Time offset such that 0 corresponds to the time of the first node.
     */
    private float t0;
    
    /**
     * Current curve time in absolute units; minus t0 it gives the node index and the fraction
     * within that segment.
     */
    private float currentT; // TODO eliminate var
    
    /**
     * If true, each section between adjacent nodes is forced to be a straight line.
     */
    private boolean straight = false;
    
    private GLVector tmp1, tmp2;
    private Matrix mx;
    
    /**
     * 
     * @param r
     * @param segmentLen Segment length, between adjacent nodes, or specify 1.0 for normalized spline.
     * @param straight  If true, each section between adjacent nodes is forced to be a straight line.
     */
    public Spline( final Random r, final float segmentLen, final boolean straight ) {
        this.r = r;
        this.segment = segmentLen;
        this.straight = straight;
        this.maxAngle = 0.5235988f; // 30 degrees
        this.t0 = 0.0f;
        this.currentT = 1.0f; // force new segment
        
        for ( int i = 0; i < nodes.length; ++i ) {
            nodes[i] = new Node();
        }
        tmp1 = new GLVector();
        tmp2 = new GLVector();
        mx = new Matrix();
    }
    
    public void begin( GLVector outP, GLVector outM ) {
        // TODO better spread random range
        mx.setRotate(0, r.nextFloat()*2.0f*ROTATE_MAX - ROTATE_MAX, r.nextFloat()*2.0f*ROTATE_MAX - ROTATE_MAX);
        // First four nodes lie straight along +z, so the curve starts without a bend.
        nodes[0].p.x = 0.0f; nodes[0].p.y = 0.0f; nodes[0].p.z = 0.0f;
        nodes[1].p.x = 0.0f; nodes[1].p.y = 0.0f; nodes[1].p.z = 10.0f * segment;
        nodes[2].p.x = 0.0f; nodes[2].p.y = 0.0f; nodes[2].p.z = 20.0f * segment;
        nodes[3].p.x = 0.0f; nodes[3].p.y = 0.0f; nodes[3].p.z = 30.0f * segment;
        for ( int i = 4; i < nodes.length; ++i ) {
            addPointAt(i);
        }
        // Tangent at nodes[0] points towards the next node
        GLVector pn_1 = nodes[0].p;
        GLVector pn_2 = nodes[1].p;
        nodes[0].m.set(pn_2.x - pn_1.x, pn_2.y - pn_1.y, pn_2.z - pn_1.z);
        for ( int i = 1; i < nodes.length-1; ++i ) {
            tangentAt(i, nodes[i].m);
        }
        // Time 1.0 is segment 1, so node 0's forced tangent is already behind the start point.
        currentT = 1.0f;
        t0 = 0.0f;
        interpolate(1.0f, outP, outM);
    }
    
    public void next( GLVector outP, GLVector outM ) {
        // Advances by a fixed distance of `segment`, so output points are roughly evenly spaced
        // whatever the node spacing.
        float t = reparametrize(currentT, segment, STEP);
        interpolate(t, outP, outM);
        currentT = t;
        generateNextSegment(t);
    }
    
    public void setMaxAngle( float rad ) {
        this.maxAngle = rad;
    }
  
    /**
     * Shift nodes to make way for a new node and add a new node.
     * @param t Current time.
     */
    private void generateNextSegment( float t ) {
        // Keep at least two segments ahead: with 8 nodes, shift once t is more than 5 segments
        // past node 0.
        if ( t - t0 > nodes.length-3 ) {
            int len = nodes.length;
            for ( int i = 1; i < len; ++i ) {
                Node n1 = nodes[i-1];
                Node n2 = nodes[i];
                GLVector p1 = n1.p;
                GLVector p2 = n2.p;
                p1.x = p2.x; p1.y = p2.y; p1.z = p2.z;
                p1 = n1.m;
                p2 = n2.m;
                p1.x = p2.x; p1.y = p2.y; p1.z = p2.z;

            }
            // Node i now holds what was node i+1, so time shifts by one unit to keep the mapping.
            t0 += 1.0f; 
            addPointAt( nodes.length-1 );
            // The new last node has no successor, so its tangent stays as copied; the tangent is
            // recomputed for the previous node, which now has both neighbours.
            tangentAt( nodes.length-2, nodes[nodes.length-2].m );
        }
    }

    /**
     * Interpolate the position on the curve at the specified time point.
     * Tangent is outputted in addition to position.
     * Both outputted variables need to be non-null or else a NPE will be thrown.
     * @param t    Time in range [0,+inf)
     * @param out  Receives the position at time t.
     * @param outM Receives the normalized tangent at time t.
     */
    private void interpolate( float t, GLVector out, GLVector outM )
    {
        // Transposed hermite basis matrix, omitting h2
        //    h0 h1 h3 
        // 1  0  -3 2 
        // 0  1  3  -2
        // 0  1  -2 1 
        // 0  0  -1 1 
        /* Hermite basis functions (omitting p2/n2), or eg:
        float h0 = 2t3-3t2+1
        float h1 = t3-2t2+t
        float h3 = 3t2-2t3
        float h4 = t3-t2
        */
        // t shall be in range [0,1]
        float t_norm = t-t0;
        // The integer part picks the segment; index+1 must stay below nodes.length, which
        // generateNextSegment ensures.
        int index = (int)(t_norm);
        t_norm = t_norm - index;
        
        float t2 = t_norm*t_norm;
        float _1_t = 1.0f-t_norm;
        float _1_t2 = _1_t*_1_t;
        
        float h0 = (1+2.0f*t_norm)*_1_t2;
        float h1 = t_norm*_1_t2;
        float h3 = t2*(3-2.0f*t_norm);
        // Sign differs from the comment above (-t2+t3), so the basis still gives the standard h4.
        float h4 = -t2*_1_t;
        float h0_t = -6.0f*t_norm*_1_t;
        float h1_t = 3.0f*t2-4*t_norm+1;
        float h3_t = -h0_t;
        float h4_t = 3.0f*t2-2.0f*t_norm;
        
        Node n = nodes[index];
        GLVector p1 = n.p;
        GLVector n1 = n.m;
        n = nodes[index+1];
        GLVector p2 = n.p;
        GLVector n2 = n.m;

        float x = h0*p1.x + h1*n1.x + h3*p2.x + h4*n2.x;
        float y = h0*p1.y + h1*n1.y + h3*p2.y + h4*n2.y;
        float z = h0*p1.z + h1*n1.z + h3*p2.z + h4*n2.z;
        float xM = h0_t*p1.x + h1_t*n1.x + h3_t*p2.x + h4_t*n2.x;
        float yM = h0_t*p1.y + h1_t*n1.y + h3_t*p2.y + h4_t*n2.y;
        float zM = h0_t*p1.z + h1_t*n1.z + h3_t*p2.z + h4_t*n2.z;
        // Inverse length; a zero-length tangent would give an infinite scale.
        float len = GLUtils.invSqrt(xM*xM + yM*yM + zM*zM);

        out.x = x;
        out.y = y;
        out.z = z;
        outM.x = xM*len;
        outM.y = yM*len;
        outM.z = zM*len;
    }
    
    /**
     * Re-interparametrize.
     * @param t    Time
     * @param len  Distance from the position at time t to reach
     * @param step Step used for advancing the time
     * @return Time at which the curve is the given distance away from the position at time t.
     */
    private float reparametrize( float t, float len, float step )
    {
        // TODO optimize
        float len2 = len*len;
        // s and arcLength are squared distances from the start point, not arc length along the
        // curve.
        float s = 0.0f, arcLength = 0.0f;
        float t2 = t;
        GLVector pn_1 = interpolate(t, tmp1);
        GLVector pn;
        float dx, dy, dz;
        // arcLength holds the squared distance from the starting position
        while ( arcLength < len2 ) {
            t2 = t;
            s = arcLength;
            t += step;
            pn = interpolate(t, tmp2);
            dx = pn.x-pn_1.x;
            dy = pn.y-pn_1.y;
            dz = pn.z-pn_1.z;
            arcLength = dx*dx + dy*dy + dz*dz;
        }
        s = FloatMath.sqrt(s);
        arcLength = FloatMath.sqrt(arcLength);
        // Linear interpolation of the crossing inside the last step; e.g. s=9.8, arcLength=10.3,
        // len=10 gives ratio 0.4.
        float ratio = (len-s)/(arcLength-s);
        float tNew = GLUtils.lerp(t2, t, ratio);
        return tNew;
    }
    
    
    
    /**
     * Interpolate the position on the curve at the specified time point.
     * @param t    Time in range [0,+inf)
     * @param out Non-null vector receiving the position
     * @return Position at time t, stored in out.
     */
    // TODO eliminate duplicate code
    private GLVector interpolate( float t, GLVector out )
    {
        // Transposed hermite basis matrix, omitting h2
        //    h0 h1 h3 
        // 1  0  -3 2 
        // 0  1  3  -2
        // 0  1  -2 1 
        // 0  0  -1 1 
        /* Hermite basis functions (omitting p2/n2), or eg:
        float h0 = 2t3-3t2+1
        float h1 = t3-2t2+t
        float h3 = 3t2-2t3
        float h4 = t3-t2
        */
        int index = (int)(t-t0);
        
        // t shall be in range [0,1]
        float t_norm = t-index-t0;
        float _1_t = 1.0f-t_norm;
        float _1_t2 = _1_t*_1_t;
        float t2 = t_norm*t_norm;
        float h0 = (1+2.0f*t_norm)*_1_t2;
        float h1 = t_norm*_1_t2;
        float h3 = t2*(3-2.0f*t_norm);
        float h4 = -t2*_1_t;
        
        Node n = nodes[index];
        GLVector p1 = n.p;
        GLVector n1 = n.m;
        n = nodes[index+1];
        GLVector p2 = n.p;
        GLVector n2 = n.m;

        out.x = h0*p1.x + h1*n1.x + h3*p2.x + h4*n2.x;
        out.y = h0*p1.y + h1*n1.y + h3*p2.y + h4*n2.y;
        out.z = h0*p1.z + h1*n1.z + h3*p2.z + h4*n2.z;
        return out;
    }
    
    
    /**
     * Add new control point at the specified index.
     * @param index Index to place the node at. Must be at least 2 and lower than
     *              the node count.
     */
    private void addPointAt( int index )
    {
        // About half of the new nodes are straight extensions even when bending is allowed.
        boolean forceNoRotate = straight || r.nextBoolean();
        int counter = 0;
        
        GLVector pn_2 = nodes[index-2].p;
        GLVector pn_1 = nodes[index-1].p;
        
        GLVector u = tmp1;
        GLVector v = tmp2;
        float x = pn_1.x - pn_2.x;
        float y = pn_1.y - pn_2.y;
        float z = pn_1.z - pn_2.z;
        float len = GLUtils.invSqrt(x*x + y*y + z*z);
        u.x = x*len; u.y = y*len; u.z = z*len;
        
        float segment;
        while(true) {
            // calculate angle
            
            float ratio = r.nextFloat();
            // TODO angle affects curvature...
            //      more realistic means tend to more straight spline
            float rotate_max = 1.0471976f + ROTATE_MAX * ratio / 3.0f;
            // Step length between 10 and 20 units, later scaled by the constructor's segmentLen.
            segment = SEGMENT_LEN + SEGMENT_LEN * ratio;
            if ( forceNoRotate ) {
                mx.setIdentity();
            }
            else {
                mx.setRotate(0, r.nextFloat()*2.0f*rotate_max - rotate_max, r.nextFloat()*2.0f*rotate_max - rotate_max);
            }
            mx.transform(u, v);
            
            // TODO check overlap with others
            if ( forceNoRotate )
                break;
            float angle = (float) Math.acos(GLVector.dot(u, v));
            
            // valid angle found (between 10 degrees and maxAngle), break
            if ( angle < maxAngle && angle > 0.17453292519943295 ) {
                break;
            }
            
            // After about 7 failed tries the next pass is forced straight, so the loop always
            // ends.
            if ( counter++ > 5 ) {
                forceNoRotate = true;
            }
            
        }
        // v is a unit direction, because u is normalised and mx only rotates, so the node lands
        // segment*this.segment away.
        v.x = v.x*segment*this.segment + pn_1.x;
        v.y = v.y*segment*this.segment + pn_1.y;
        v.z = v.z*segment*this.segment + pn_1.z;
        // TODO final check overlap with others
        nodes[index].p.set(v);
        if ( u.x == pn_1.x && u.y == pn_1.y && u.z == pn_1.z ) {
            throw new RuntimeException(); // TODO eliminate
        }
        
    }
    
    /**
     * Estimate the tangent at the specified control point.
     * @param index Index of the control point. Must be positive and smaller than
     *              the amount of control points minus one.
     * @param out Non-null vector receiving the tangent.
     * @return Tangent at the control point.
     */
    private GLVector tangentAt( int index, GLVector out )
    {
        // Catmull-Rom style tangent: half the chord between the two neighbours, hence index must
        // have both.
        GLVector p1, p2;
        p1 = nodes[index-1].p;
        p2 = nodes[index+1].p;

        out.x = (p2.x - p1.x)*0.5f;
        out.y = (p2.y - p1.y)*0.5f;
        out.z = (p2.z - p1.z)*0.5f;
        return out;
    }
    
    /**
     * Simple spline node class.
     */
    private static class Node  {
      
        GLVector p, m;
        
        public Node() {
            this.p = new GLVector();
            this.m = new GLVector();
        }
        
        @Override
        public String toString() {
            return p + " " + m;
        }
    }
    
    
}
