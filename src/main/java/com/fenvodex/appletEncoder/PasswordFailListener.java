package com.fenvodex.appletEncoder;

import java.util.EventListener;

/**
 * Interface to signal that password is not valid.
 */
public interface PasswordFailListener extends EventListener
{
	/**
	 * Password fail.
	 * 
	 * @param iCyphPwd The password fail
	 */
	public void passwordFail(String iCyphPwd);
}
