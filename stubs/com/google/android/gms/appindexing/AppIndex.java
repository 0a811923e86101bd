// Stand-in for Google Play services' AppIndex: the App Indexing API the app's GoogleApiClient names.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public final class AppIndex {

	public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>();
}
