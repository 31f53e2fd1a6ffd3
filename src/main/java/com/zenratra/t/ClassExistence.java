package com.zenratra.t;

public class ClassExistence {

    /**
     * Whether the app ships the named class, such as an optional SDK's entry point.
     */
    public static boolean checkClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
