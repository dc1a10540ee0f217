/*
 * Lazily creates a single shared DeformerDoc on the first call and returns that same instance
 * afterwards.
 */
package com.calroren.deformerplus;

public class DeformerDocFactory {

    private static DeformerDoc globalDoc = null;

    public static DeformerDoc getDoc() {
        if (globalDoc == null) {
            globalDoc = new DeformerDoc();
        }
        return globalDoc;
    }
}
