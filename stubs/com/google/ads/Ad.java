// Stand-in for the old AdMob SDK (com.google.ads): an ad the listener callbacks name.
package com.google.ads;

public interface Ad {
}
