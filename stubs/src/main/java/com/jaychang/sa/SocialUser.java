// Stand-in for jaychang SimpleAuth (com.jaychang:simpleauth, not served): a sign-in service, not rebuilt.
package com.jaychang.sa;

public class SocialUser {
    public String userId;
    public String fullName;
    public String email;

    public SocialUser(String userId, String fullName, String email) {
        this.userId = userId;
        this.fullName = fullName;
        this.email = email;
    }
}
