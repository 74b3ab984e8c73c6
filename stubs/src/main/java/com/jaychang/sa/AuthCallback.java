// Stand-in for jaychang SimpleAuth (com.jaychang:simpleauth, not served): a sign-in service, not rebuilt.
package com.jaychang.sa;

public interface AuthCallback {
    void onSuccess(SocialUser socialUser);

    void onError(Throwable error);

    void onCancel();
}
