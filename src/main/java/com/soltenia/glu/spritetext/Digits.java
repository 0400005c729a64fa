/*
 * Draws non-negative integers as rows of digit labels. The constructors register the ten glyphs
 * 0–9 with LabelMaker once and record the widest one. The variable-width draw overloads lay digits
 * out by each glyph's own width. The fixed-count overloads use equal cells of the widest width and
 * zero-pad or truncate to count digits. getWidth and getHeight measure a value the same way the
 * variable-width draw lays it out.
 */
package com.soltenia.glu.spritetext;

import android.graphics.Paint;

import javax.microedition.khronos.opengles.GL10;

public class Digits {

    private static final int MAX_DIGITS = 20;
    
    /**
     * Scratch storage for the digits of one value, least significant first; an int has at most 10
     * decimal digits.
     */
    private int digits[] = new int[MAX_DIGITS];
    private int labelsIds[] = new int[10];
    private LabelMaker labels;
    private float widthMax = 0;

    
    public Digits(GL10 gl,LabelMaker labels,Paint textPaint) {
        this.labels = labels;
        for (int i = 0; i < 10; i++) {
            labelsIds[i] = labels.add(gl,String.valueOf(i),textPaint);
            // Widest glyph width, used as the cell size by the fixed-count draws.
            widthMax = Math.max(labels.getWidth(labelsIds[i]),widthMax);
        }
    }

    public Digits(GL10 gl,LabelMaker labels,Paint textPaint,int outline) {
        this.labels = labels;
        for (int i = 0; i < 10; i++) {
            // Same as the other constructor, with the outline passed through to each label.
            labelsIds[i] = labels.add(gl,String.valueOf(i),textPaint,outline);
            widthMax = Math.max(labels.getWidth(labelsIds[i]),widthMax);
        }
    }
    
    public float getMaxDigitWidth() {
        return widthMax;
    }
    
    /**
     * Sums each digit's label width without the one-unit gap draw adds; 105 measures widths of 5,
     * 0 and 1.
     */
    public float getWidth(int value) {
        float total;
        if (value == 0) {
            total = labels.getWidth(labelsIds[0]);
        } else {
            total = 0;
            while (value != 0) {
                total += labels.getWidth(labelsIds[value%10]);
                value /= 10;
            }
        }
        return total;
    }
    
    /**
     * Height of the tallest digit in the value; 0 measures the 0 glyph.
     */
    public float getHeight(int value) {
        float max;
        if (value == 0) {
            max = labels.getHeight(labelsIds[0]);
        } else {
            max = 0;
            while (value != 0) {
                max = Math.max(max,labels.getHeight(labelsIds[value%10]));
                value /= 10;
            }
        }
        return max;
    }
    
    /**
     * digit must be 0 to 9.
     */
    public int getLabelId(int digit) {
        return labelsIds[digit];
    }
    
    /**
     * Left anchors walk from the most significant digit rightwards, each step advancing by the
     * scaled glyph width plus 1. Right anchors start at the last digit and walk leftwards, so x
     * marks the right end. Any other anchor throws a RuntimeException.
     */
    public void draw(GL10 gl,float x,float y,float scale,LabelMaker.Anchor anchor,int value) {
        int digits_[] = digits;
        int count;
        if (value != 0) {
            count = 0;
            while (value != 0) {
                digits_[count++] = value%10;
                value /= 10;
            }
        } else {
            count = 1;
            digits_[0] = 0;
        }
        switch (anchor) {
        case BASELINE_LEFT:
        case CENTER_LEFT:
        case BOTTOM_LEFT:
        case TOP_LEFT:
            for (int i = count - 1; i >= 0; i--) {
                int label = labelsIds[digits_[i]];
                labels.draw(gl,x,y,scale,anchor,label);
                x += labels.getWidth(label) * scale + 1;
            }
            break;
        case CENTER_RIGHT:
        case BASELINE_RIGHT:
            for (int i = 0; i < count; i++) {
                int label = labelsIds[digits_[i]];
                labels.draw(gl,x,y,scale,anchor,label);
                x -= labels.getWidth(label) * scale + 1;
            }
            break;
        default:
            throw new RuntimeException("Not implemented yet");
        }
    }
    /**
     * Same layout as the single-scale draw, with widths advanced by scaleX only.
     */
    public void draw(GL10 gl,float x,float y,float scaleX,float scaleY,LabelMaker.Anchor anchor,int value) {
        int digits_[] = digits;
        int count;
        if (value != 0) {
            count = 0;
            while (value != 0) {
                digits_[count++] = value%10;
                value /= 10;
            }
        } else {
            count = 1;
            digits_[0] = 0;
        }
        switch (anchor) {
        case BASELINE_LEFT:
        case CENTER_LEFT:
        case BOTTOM_LEFT:
        case TOP_LEFT:
            for (int i = count - 1; i >= 0; i--) {
                int label = labelsIds[digits_[i]];
                labels.draw(gl,x,y,scaleX,scaleY,anchor,label);
                x += labels.getWidth(label) * scaleX + 1;
            }
            break;
        case CENTER_RIGHT:
        case BASELINE_RIGHT:
            for (int i = 0; i < count; i++) {
                int label = labelsIds[digits_[i]];
                labels.draw(gl,x,y,scaleX,scaleY,anchor,label);
                x -= labels.getWidth(label) * scaleX + 1;
            }
            break;
        default:
            throw new RuntimeException("Not implemented yet");
        }
    }

    /**
     * Draws exactly count digits in equal cells of the widest glyph, zero-padded or truncated: 42
     * with count 4 shows 0042, and 1234 with count 2 shows 34.
     */
    public void draw(GL10 gl,float x,float y,float scale,LabelMaker.Anchor anchor,int value,int count) {
        // Left anchors are turned into their right counterparts by moving x to the far end of
        // count cells, so one right-to-left loop serves both.
        if (LabelMaker.Anchor.BASELINE_LEFT == anchor) {
            x += (widthMax * scale + 1) * count;
            anchor = LabelMaker.Anchor.BASELINE_RIGHT;
        }
        if (LabelMaker.Anchor.CENTER_LEFT == anchor) {
            x += (widthMax * scale + 1) * count;
            anchor = LabelMaker.Anchor.CENTER_RIGHT;
        }
        if (LabelMaker.Anchor.TOP_LEFT == anchor) {
            x += (widthMax * scale + 1) * count;
            anchor = LabelMaker.Anchor.TOP_RIGHT;
        }
        switch (anchor) {
        case CENTER_RIGHT:
        case BASELINE_RIGHT:
        case TOP_RIGHT:
            // Draws the least significant digit first and steps one full cell left, which
            // right-aligns every digit in its cell.
            for (int i = 0; i < count; i++) {
                int label = labelsIds[value % 10];
                labels.draw(gl,x,y,scale,anchor,label);
                x -= widthMax * scale + 1;
                value /= 10;
            }
            break;
        case BOTTOM_LEFT:
            // Moves x past count cells; each step below moves back one cell before drawing.
            x += (widthMax * scale + 1) * count;
            // BOTTOM_LEFT is passed on unchanged, so each digit is drawn from the left edge of its
            // cell.
            for (int i = 0; i < count; i++) {
                int label = labelsIds[value % 10];
                x -= widthMax * scale + 1;
                labels.draw(gl,x,y,scale,anchor,label);
                value /= 10;
            }
            break;
        // Any other anchor, including BOTTOM_RIGHT, throws a RuntimeException.
        default:
            throw new RuntimeException("Not implemented yet");
        }
    }

    /**
     * Same cell layout as the single-scale fixed-count draw, with cells sized by scaleX only.
     */
    public void draw(GL10 gl,float x,float y,float scaleX,float scaleY,LabelMaker.Anchor anchor,int value,int count) {
        if (LabelMaker.Anchor.BASELINE_LEFT == anchor) {
            x += (widthMax * scaleX + 1) * count;
            anchor = LabelMaker.Anchor.BASELINE_RIGHT;
        }
        if (LabelMaker.Anchor.CENTER_LEFT == anchor) {
            x += (widthMax * scaleX + 1) * count;
            anchor = LabelMaker.Anchor.CENTER_RIGHT;
        }
        if (LabelMaker.Anchor.TOP_LEFT == anchor) {
            x += (widthMax * scaleX + 1) * count;
            anchor = LabelMaker.Anchor.TOP_RIGHT;
        }
        switch (anchor) {
        case CENTER_RIGHT:
        case BASELINE_RIGHT:
        case TOP_RIGHT:
            for (int i = 0; i < count; i++) {
                int label = labelsIds[value % 10];
                labels.draw(gl,x,y,scaleX,scaleY,anchor,label);
                x -= widthMax * scaleX + 1;
                value /= 10;
            }
            break;
        case BOTTOM_LEFT:
            x += (widthMax * scaleX + 1) * count;
            for (int i = 0; i < count; i++) {
                int label = labelsIds[value % 10];
                x -= widthMax * scaleX + 1;
                labels.draw(gl,x,y,scaleX,scaleY,anchor,label);
                value /= 10;
            }
            break;
        default:
            throw new RuntimeException("Not implemented yet");
        }
    }
}
