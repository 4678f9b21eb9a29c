package payment;

/**
 * Result target of a payment: UnityCallback sends "1" to Unity for onHeadsetPlugged and "0" for
 * onHeadsetUnplugged.
 */
public interface PayCallback {
    void onHeadsetPlugged();

    void onHeadsetUnplugged();
}
