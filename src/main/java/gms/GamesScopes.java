/*
 * Holds one constant, the OAuth scope string for first-party games access, kept available for SDK
 * callers.
 */
package gms;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import sdk.KeepForSdk;

@Keep
@KeepForSdk
public class GamesScopes {

    @NonNull
    @KeepForSdk
    public static final String FIRST_PARTY_SCOPE = "https://www.googleapis.com/auth/games.firstparty";
}
