/*
 * Stand-in for the host product's UI helpers: the notifier's images.
 */
package com.lanronia.talon.notifier.util;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;

public final class OwlUI {

	/** Image of an information item: a blank placeholder */
	public static final ImageDescriptor INFO = ImageDescriptor.createFromImageDataProvider(zoom -> {
		ImageData blank = new ImageData(16, 16, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		blank.alphaData = new byte[16 * 16];
		return blank;
	});

	private OwlUI() {
	}

	/**
	 * Returns the descriptor's image from the resource manager, or null for a null descriptor
	 */
	public static Image getImage(ResourceManager manager, ImageDescriptor descriptor) {
		return descriptor == null ? null : manager.create(descriptor);
	}
}
