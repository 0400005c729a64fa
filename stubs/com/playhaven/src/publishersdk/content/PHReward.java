// Stand-in for the PlayHaven SDK: a reward unlocked by content (the stand-in never gives one).
package com.playhaven.src.publishersdk.content;

public class PHReward {
}
