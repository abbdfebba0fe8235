// Stand-in for Play services' Api: only a token for GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {
}
