/*
 * Looks up AudioManager's remote control client register and unregister methods by reflection,
 * using the client class that RemoteMetadataEditor resolves. The lookup runs once, when the class
 * loads.
 */
package seltalin.com.mp3online;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.Method;

@SuppressLint("NewApi")
public class RemoteControlHelper {

	private static boolean methodsFound;

	private static Method registerMethod;
	private static Method unregisterMethod;

	static {
		// If any lookup below throws, this stays false and registerClient quietly does nothing.
		methodsFound = false;
		
		try {
			Class<?> remoteControlClientClass = RemoteMetadataEditor.getRemoteControlClientClass(
					RemoteControlHelper.class.getClassLoader());
			registerMethod = AudioManager.class.getMethod(
					"registerRemoteControlClient", remoteControlClientClass);
			unregisterMethod = AudioManager.class.getMethod(
					"unregisterRemoteControlClient", remoteControlClientClass);
			methodsFound = true;
		} catch (ClassNotFoundException ex) {
			// ignore
		} catch (NoSuchMethodException ex) {
			// ignore
		} catch (IllegalArgumentException ex) {
			// ignore
		} catch (SecurityException ex) {
			// ignore
		}

	}

	public static void registerClient(AudioManager audioManager,
			RemoteMetadataEditor editor) {
		if (methodsFound) {
			try {
				// The editor's wrapped client object is passed, and any reflective failure is
				// logged instead of thrown.
				registerMethod.invoke(audioManager, editor.getRemoteControlClient());
			} catch (Exception ex) {
				Log.e("RemoteControlHelper", ex.getMessage(), ex);
			}
		}
	}

}
