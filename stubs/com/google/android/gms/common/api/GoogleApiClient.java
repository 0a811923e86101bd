// Stand-in for Google Play services' GoogleApiClient: the app only builds one and never connects it.
package com.google.android.gms.common.api;

import android.content.Context;

public abstract class GoogleApiClient {

	public static final class Builder {

		public Builder(Context context) {
		}

		public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient() {
			};
		}
	}
}
