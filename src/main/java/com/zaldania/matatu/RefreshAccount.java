/*
 * Single-method callback interface; implementers define what refreshAccount does.
 */
package com.zaldania.matatu;

public interface RefreshAccount {

	public void refreshAccount();
}
