/*
 * Holds a picked account email and its status, OK or FAILED.
 */
package com.zaldania.matatu;

public class AccountResult {
    public String email;
    public String status = "OK";
}
