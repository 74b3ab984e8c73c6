// Stand-in for jaychang SimpleAuth (com.jaychang:simpleauth, not served): a sign-in service, not rebuilt.
// No account here: the sign-in is cancelled unless a test sets the user who signs in.
package com.jaychang.sa.twitter;

import com.jaychang.sa.AuthCallback;
import com.jaychang.sa.SocialUser;

public class SimpleAuth {
    /** Set only by a test. */
    public static SocialUser user;

    public static void connectTwitter(AuthCallback callback) {
        if (user != null) callback.onSuccess(user); else callback.onCancel();
    }
}
