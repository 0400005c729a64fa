// Stand-in for the PlayHaven SDK: content of a placement (the stand-in never has any).
package com.playhaven.src.publishersdk.content;

public class PHContent {
}
