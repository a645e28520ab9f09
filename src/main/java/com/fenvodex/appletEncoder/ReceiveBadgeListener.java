package com.fenvodex.appletEncoder;

import com.fenvodex.trames.dataDefinition.encodeur.DataBadge;

import java.util.EventListener;

/**
 * Listener to send a badge code
 */
public interface ReceiveBadgeListener extends EventListener
{
	/**
	 * Send a badge code detected
	 * @param iBadgeInfo The badge code detected
	 */
	public void receive(DataBadge iBadgeInfo);
}
