package app.sport;

/**
 * Holds an X/Y float offset. Both values start at 0.
 */
public final class WindowOffset {
    public float offsetX = 0.0f;

    public float offsetY = 0.0f;

}
