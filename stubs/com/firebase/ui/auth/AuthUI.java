/*
 * Plain stand-in for FirebaseUI's AuthUI (stubs/): sign-in is a service that is not rebuilt here.
 * It builds the sign-in Intent only; no sign-in screen exists, and the host answers the activity
 * result.
 */
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {

    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";
    public static final String EXTRA_THEME = "theme";
    public static final String EXTRA_PROVIDERS = "providers";

    private static final AuthUI sInstance = new AuthUI();

    public static AuthUI getInstance() {
        return sInstance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public class SignInIntentBuilder {
        private int mTheme;
        private final ArrayList<String> mProviderIds = new ArrayList<>();

        public SignInIntentBuilder setTheme(int theme) {
            mTheme = theme;
            return this;
        }

        public SignInIntentBuilder setProviders(List<IdpConfig> providers) {
            mProviderIds.clear();
            for (IdpConfig provider : providers) {
                mProviderIds.add(provider.mProviderId);
            }
            return this;
        }

        /**
         * The Intent carries only an action and extras and names no activity, whereas FirebaseUI's
         * builder targets its own sign-in activity.
         */
        public Intent build() {
            return new Intent(ACTION_SIGN_IN)
                    .putExtra(EXTRA_THEME, mTheme)
                    .putStringArrayListExtra(EXTRA_PROVIDERS, mProviderIds);
        }
    }

    public static class IdpConfig {
        private final String mProviderId;

        private IdpConfig(String providerId) {
            mProviderId = providerId;
        }

        public static class Builder {
            private final String mProviderId;

            public Builder(String providerId) {
                mProviderId = providerId;
            }

            public IdpConfig build() {
                return new IdpConfig(mProviderId);
            }
        }
    }
}
