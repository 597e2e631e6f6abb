package com.skplanet.dodo;

/**
 * Stand-in for SK planet's in-app purchase plugin (store "sk"), of which the app only closes.
 */
public class IapPlugin {
	public void exit() {
	}
}
