package com.zenratra.storage.cloud;

public class ServerConfig {

    /**
     * Passed as the version argument of every post made by CloudSync.
     */
    protected static String getCommonParams() {
        return "1.0";
    }

    public enum ApiAction {
        SAVE("save"),       //保存
        DELETE("delete"),   //删除
        FETCH("fetch"),     //获取
        ;

        private final String name;
        private ApiAction(String name) { this.name = name; }
        public String getName() { return name; }
    }

    /**
     * The action's name is the last path segment. The address before it is the system property
     * zenratra.storage.url, by default the archive server's.
     */
    protected static String getUrl(ApiAction action) {
        return System.getProperty("zenratra.storage.url", "https://storage.sdk.example/archive/") + action.getName();
    }

    protected static String getPlatform() {
        return "1";
    }
}
