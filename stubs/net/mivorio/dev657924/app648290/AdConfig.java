// Stand-in for the ad service's configuration: only the placement that the photo screen names.
package net.mivorio.dev657924.app648290;

public final class AdConfig {

    public enum Placement { CONTENT }
}
