/*
 * Declares the two outcomes a payment can report; neither carries data.
 */
package payment;

/**
 * Result target of a payment: UnityCallback sends "1" to Unity for onPayFailed and "0" for
 * onPaySucceeded.
 */
public interface PayCallback {
    void onPayFailed();

    void onPaySucceeded();
}
