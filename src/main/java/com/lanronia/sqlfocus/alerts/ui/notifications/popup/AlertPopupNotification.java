/*
 * Shows a fired alert as a desktop popup: send queues showNotification on the SWT display thread
 * and returns at once. showNotification later wraps the alert, fire time and measured value from
 * the base class into a single AlertNotificationItem. It then sets the shared notifier's title to
 * the running product's name, sets its title icon, and shows that one-item list.
 */
package com.lanronia.sqlfocus.alerts.ui.notifications.popup;

import com.lanronia.sqlfocus.alerts.core.model.AbstractNotification;
import com.lanronia.sqlfocus.alerts.core.model.IAlert;
import com.lanronia.sqlfocus.alerts.ui.AlertsUIPlugin;
import com.lanronia.talon.notifier.NotificationItem;
import com.lanronia.talon.notifier.NotificationService;
import com.lanronia.talon.notifier.util.OwlUI;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.widgets.Display;

public class AlertPopupNotification extends AbstractNotification {

	public AlertPopupNotification(IAlert alert, Long snapshotTime, Float actualValue) {
		super(alert, snapshotTime, actualValue);
	}

	public void send() {
		// asyncExec lets send be called from a non-UI thread, since the notifier's widgets may
		// only be touched on the display thread.
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				showNotification();
			}

		});

	}

	private void showNotification() {
		List<NotificationItem> notificationItems = new ArrayList<NotificationItem>();
		notificationItems.add(new AlertNotificationItem(alert, snapshotTime, actualValue));
		String productName = Platform.getProduct().getName();
		NotificationService.INSTANCE.setNotificationTitle(productName);
		NotificationService.INSTANCE.setTitleImage(OwlUI.getImage(
				new LocalResourceManager(JFaceResources.getResources()), AlertsUIPlugin.getImageDescriptor("icons/product/DBOptimizer16.png"))); //$NON-NLS-1$
		NotificationService.INSTANCE.showItems(notificationItems);
	}

}
