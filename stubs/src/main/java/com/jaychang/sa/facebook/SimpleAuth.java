// Stand-in for jaychang SimpleAuth (com.jaychang:simpleauth, not served): a sign-in service, not rebuilt.
// No account here: the sign-in is cancelled unless a test sets the user who signs in.
package com.jaychang.sa.facebook;

import com.jaychang.sa.AuthCallback;
import com.jaychang.sa.SocialUser;

import java.util.List;

public class SimpleAuth {
    /** Set only by a test. */
    public static SocialUser user;

    /**
     * scopes is ignored; no Facebook permission is requested.
     */
    public static void connectFacebook(List<String> scopes, AuthCallback callback) {
        if (user != null) callback.onSuccess(user); else callback.onCancel();
    }
}
