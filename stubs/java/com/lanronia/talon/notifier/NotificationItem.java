/*
 * Stand-in for the host product's desktop notifier: one entry of a notification popup.
 */
package com.lanronia.talon.notifier;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.events.MouseEvent;

public abstract class NotificationItem implements Comparable<NotificationItem> {

	private final String text;
	private final ImageDescriptor image;
	private final Runnable openAction;

	/**
	 * @param openAction run when the item is clicked; may be null
	 */
	public NotificationItem(String text, ImageDescriptor image, Runnable openAction) {
		this.text = text;
		this.image = image;
		this.openAction = openAction;
	}

	public String getText() {
		return text;
	}

	public ImageDescriptor getImage() {
		return image;
	}

	/**
	 * Returns the text shown under the item's title
	 */
	public abstract String getDescription();

	/**
	 * Called when the user clicks the item
	 */
	public void open(MouseEvent e) {
		if (openAction != null) {
			openAction.run();
		}
	}
}
