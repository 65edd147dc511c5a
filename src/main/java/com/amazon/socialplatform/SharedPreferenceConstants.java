/*
 * Names of the shared-preferences file and of the keys read and written in it.
 */
package com.amazon.socialplatform;

public class SharedPreferenceConstants {

    public final static String IS_COR_AVAILABLE = "isCORAvailable";

    public final static String USER_COR = "userCOR";

    public final static String SHARED_PREFERENCE_FILE = "OobePreferences";

    public static final String IS_INITIAL_POKE_DONE = "isInitialPokeDone";


}
