/*
 * Holds two fixed string constants, the register way and app version.
 */
package com.wellebex.khylib.common;

public class VersionControl {

	/**
	 * 开户渠道
	 */
	public static final String REGISTER_WAY="5";

	/**
	 * app版本号
	 */
	public static final String CFMMC_APP_VERSION="20260701";
}
