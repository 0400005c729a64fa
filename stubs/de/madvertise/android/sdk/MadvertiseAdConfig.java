// Stand-in for the madvertise SDK: what kind of ad to ask for.
package de.madvertise.android.sdk;

public class MadvertiseAdConfig {
    public MadvertiseAdConfig(String siteToken, String type) {
    }
}
