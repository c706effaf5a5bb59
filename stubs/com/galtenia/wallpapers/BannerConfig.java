package com.galtenia.wallpapers;

/**
 * Stand-in for the ad network's banner settings; no ad network is reached here.
 */
public class BannerConfig {

	public enum BannerPosition {
		NONE
	}
}
