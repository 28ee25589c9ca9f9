/*
 * A success and failure callback pair, each receiving the content string and an integer tag.
 */
package com.zaldania.matatu;

public interface HttpResponseCallback {
    public void onSuccess(String content, int tag);
    public void onFailure(String content, int tag);
}
