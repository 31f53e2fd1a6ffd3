package com.zenratra.auth.user;

public class AuthApi {

    /**
     * Passed as the version argument of every post made by AuthManager.
     */
    protected static String getApiVersion(){
        return "2.0";
    }

    public enum AuthAction {
        REGISTER("register"),       //注册
        LOGIN("login"),             //普通登录
        SOCIAL_LOGIN("sociallogin"),//第三方登录
        BIND("bind"),               //绑定
        UNBIND("sociallogout"),     //解绑
        UPDATE_USER_INFO("update"), //更新用户信息
        FETCH("fetch"),             //获取用户信息
        ;

        private final String name;
        private AuthAction(String name) { this.name = name; }
        public String getName() { return  name; }
    }

    protected static String buildUrl(AuthAction action)
    {
        // The action's name is the last path segment. The address before it is the system
        // property zenratra.auth.url, by default the auth server's.
        return System.getProperty("zenratra.auth.url", "https://auth.sdk.example/users/") + action.getName();
    }

    protected static String getPlatform(){
        return "1";
    }
}
