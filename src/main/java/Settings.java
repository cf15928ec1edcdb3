/**
 * Plain holder: start 0, step 1, both flags false initially.
 */
public final class Settings {
    public int start = 0;
    public int step = 1;
    public boolean visible = false;
    public boolean dirty = false;
}
