/*
 * Starts SIA outside a web container: both overloads pass the project name and a null servlet
 * context to SIAProcess.initProcessMain.
 */
package com.dranevex.sia.start;

/**
 * @ClassName: SIAInitalMain
 * @Description: (Main方法执行初始化)
 */
public class SIAInitalMain {
    public static void initToMain(String projectName) {
        SIAProcess.initProcessMain(projectName, null);
    }

    public static void initToMain(String projectName, String mongoHost) {
        SIAProcess.initProcessMain(projectName, null, mongoHost);
    }

}
