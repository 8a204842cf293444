package com.dranevex.sia.utils;

/**
 * @ClassName: CommonPrint
 * @Description: 控制台打印管理类
 */
public class CommonPrint {

    /**
     * @param @param msg
     * @return void
     * @throws
     * @Title: print
     * @Description: (统一封装打印日志控制，同时日志输出到不同的地方可以在这里统一修改)
     */
    public static void print(String msg) {
        // Output goes to standard output only while PRINT_SWITCH equals "true"; ConfInfoUtil turns
        // it on temporarily.
        if ("true".equals(GlobalConstants.PRINT_SWITCH)) {
            System.out.println(msg);
        }
    }
}
