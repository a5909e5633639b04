package rpg.extend.gLogo;

/**
 * What LogoPlayer asks its owner each frame: an exit code, not 0 when a soft key ends the logos.
 */
public interface LogoListener {
    public int getExitCode();
}
