/*
 * Checks the plug-in's activator lifecycle in the booted platform. While its bundle is ACTIVE, the
 * shared instance is set and image descriptors resolve paths inside the bundle, giving null for a
 * missing file; stopping the bundle clears the shared instance and starting it sets it again.
 */
package com.lanronia.sqlfocus.alerts.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/**
 * The host starts the plug-in as its bundle's activator
 */
class PluginLifecycleTest {

	@Test
	void isTheSharedInstanceWhileItsBundleRunsAndFindsItsIcon() throws Exception {
		TestPlatform.bootClean();
		Bundle bundle = Platform.getBundle(AlertsUIPlugin.PLUGIN_ID);
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertNotNull(AlertsUIPlugin.getDefault());
		// createImage allocates an operating-system resource, so the image is disposed once its
		// width has been checked.
		Image icon = AlertsUIPlugin.getImageDescriptor("icons/product/DBOptimizer16.png").createImage(Display.getDefault());
		assertEquals(16, icon.getBounds().width);
		icon.dispose();
		assertNull(AlertsUIPlugin.getImageDescriptor("icons/missing.png"));

		bundle.stop();
		assertNull(AlertsUIPlugin.getDefault());
		// Restarted so that later tests in the same booted platform find the plug-in running.
		bundle.start();
		assertNotNull(AlertsUIPlugin.getDefault());
	}
}
