package app.sport;

/**
 * Holds what the floating window adds to the time (seconds) and mileage it shows. Both start at 0.
 */
public final class WindowOffset {
    public float timeOffset = 0.0f;

    public float mileageOffset = 0.0f;

}
