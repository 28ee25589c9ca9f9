/*
 * Receives the account picker outcome built in AndroidLauncher.onActivityResult.
 */
package com.zaldania.matatu;

public interface AccountPickerCallback {
    public void callback(AccountResult result);
}
