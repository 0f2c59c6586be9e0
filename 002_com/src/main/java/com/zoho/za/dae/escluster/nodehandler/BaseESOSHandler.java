/*
 * Declares the per-node operations that a handler must provide, each given a NodeConfiguration:
 * adding, deleting, starting and stopping a node, editing its configuration and settings, retrying
 * installation and reverting, plus credential, Java compatibility, folder permission and IP
 * checks. Most return a JSONObject result; the two compatibility checks return a boolean.
 */
package com.zoho.za.dae.escluster.nodehandler;

import org.json.JSONObject;

public interface BaseESOSHandler
{
	public JSONObject deleteNode(NodeConfiguration nh)throws Exception;

	public JSONObject addNode(NodeConfiguration nh)throws Exception;
	
	public JSONObject startServerFun(NodeConfiguration nh)throws Exception;
	
	public JSONObject stopServerFun(NodeConfiguration nh) throws Exception;
	
	public JSONObject editConfiguration(NodeConfiguration nh)throws Exception;
	
	public JSONObject verifyCredentials(NodeConfiguration nh) throws Exception;
	
	public JSONObject updateStaticSettings(NodeConfiguration nh)throws Exception;
	
	public JSONObject retryInstallation(NodeConfiguration nh)throws Exception;
	
	/**
	 * Takes a second argument with the default Java options as a JSON object.
	 */
	public JSONObject updateJVMOptions(NodeConfiguration nh,JSONObject defaultJavaOpts)throws Exception;

	public boolean javaCompatibilityCheck(NodeConfiguration nh)throws Exception;
	
	/**
	 * This method, checkFolderPermission and revert declare no checked exception.
	 */
	public boolean checkProductJRECompatibility(NodeConfiguration nh);
	
	public JSONObject checkFolderPermission(NodeConfiguration nh);
	
	public JSONObject checkIPconfig(NodeConfiguration nh)throws Exception;
	
	public JSONObject revert(NodeConfiguration nh);
}
