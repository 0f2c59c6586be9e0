/*
 * Common store contract: status queries plus open, remove, commit, persist, close and unload
 * hooks.
 */
package com.zoho.za.dae.threat.data;

interface Store
{
	boolean exists(String treeName);
	String getStats();
	boolean isOpen();
	boolean isLocked();

	void onOpen(boolean create);
	void onRemoveTree();
	void onCommit();
	void onPersist();
	void onClose();
	void unload();
}
