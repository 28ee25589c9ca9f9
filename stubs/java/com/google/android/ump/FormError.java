// Stand-in for the user-messaging-platform (UMP) (not served here): a consent form error.
package com.google.android.ump;

public class FormError {
}
