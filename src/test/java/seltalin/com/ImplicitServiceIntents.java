/*
 * Replaces the check that Robolectric's ShadowContextImpl runs on service intents with an empty
 * one, so intents without a component are accepted when starting services. The shadow takes effect
 * only where a test's configuration lists it.
 */
package seltalin.com;

import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The device's part for an app with targetSdkVersion 20: a service may be started by its action
 * alone (the manifest names the service), where Robolectric refuses every implicit service intent.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ImplicitServiceIntents extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
	}
}
