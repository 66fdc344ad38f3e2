package com.fenridor.uniplugin.biometric;

/**
 * constants object used in this app.
 */
class Constants {

    /**
     * Prefix of the Android Keystore key name used to save secret keys.
     */
    public static final String KEYSTORE_NAME = "D8DFD7D500A44498";

    /**
     * Name of the SharedPreferences file that we’ll use to persist ciphertext
     */
    public static final String SHARED_PREFS_FILENAME = "9996D7868611E619";

    /**
     * Arbitrary unique identifier of the ciphertext wrapper in shared prefs.
     */
    public static final String CIPHERTEXT_WRAPPER = "5E1B12D4426CC929";

    /**
     * Changing any constant above stops lookups from finding data stored under the old names, so
     * users must bind again.
     */
    public Constants() {
    }
}
