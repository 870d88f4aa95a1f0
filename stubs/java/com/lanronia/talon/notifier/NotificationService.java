/*
 * Stand-in for the host product's desktop notifier: a small always-on-top popup near the bottom
 * right of the screen listing each item's text and description; a click or a few seconds close it.
 */
package com.lanronia.talon.notifier;

import com.lanronia.talon.notifier.util.OwlUI;

import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public enum NotificationService {
	INSTANCE;

	/** Milliseconds a popup stays open when nobody clicks it */
	private static final int CLOSE_DELAY = 8000;

	private String notificationTitle = "";
	private Image titleImage;

	public void setNotificationTitle(String title) {
		notificationTitle = title;
	}

	public void setTitleImage(Image image) {
		titleImage = image;
	}

	/**
	 * Opens a popup with the items; must run on the UI thread
	 */
	public void showItems(List<NotificationItem> items) {
		Display display = Display.getCurrent();
		Shell shell = new Shell(display, SWT.ON_TOP | SWT.TOOL | SWT.BORDER | SWT.NO_FOCUS);
		shell.setText(notificationTitle);
		shell.setLayout(new GridLayout(2, false));
		LocalResourceManager resources = new LocalResourceManager(JFaceResources.getResources(), shell);

		addLabel(shell, titleImage, null);
		addLabel(shell, null, notificationTitle).setFont(JFaceResources.getBannerFont());
		for (NotificationItem item : items) {
			addLabel(shell, OwlUI.getImage(resources, item.getImage()), null);
			Label text = addLabel(shell, null, item.getText());
			text.setFont(JFaceResources.getHeaderFont());
			addLabel(shell, null, null);
			Label description = addLabel(shell, null, item.getDescription());
			MouseAdapter open = new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					item.open(e);
					shell.close();
				}
			};
			text.addMouseListener(open);
			description.addMouseListener(open);
		}
		shell.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				shell.close();
			}
		});

		Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Rectangle area = display.getPrimaryMonitor().getClientArea();
		shell.setBounds(area.x + area.width - size.x - 10, area.y + area.height - size.y - 10, size.x, size.y);
		shell.setVisible(true);
		display.timerExec(CLOSE_DELAY, () -> {
			if (!shell.isDisposed()) {
				shell.close();
			}
		});
	}

	private static Label addLabel(Shell shell, Image image, String text) {
		Label label = new Label(shell, SWT.WRAP);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, text != null, false));
		if (image != null) {
			label.setImage(image);
		}
		if (text != null) {
			label.setText(text);
		}
		return label;
	}
}
