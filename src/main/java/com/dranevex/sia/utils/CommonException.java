package com.dranevex.sia.utils;

/**
 * @ClassName: CommonException
 * @Description: 异常后台打印类
 */
public class CommonException {

    /**
     * @Title: printStackTrace
     * @Description: 统一处理异常后台打印
     * @param @param e
     * @return void
     * @throws
     */
    public static void printStackTrace(Exception e) {
        // Prints only when the switch equals "true" exactly, case-sensitive; otherwise nothing is
        // output.
        if ("true".equals(GlobalConstants.EXCEPTION_SWITCH)) {
            e.printStackTrace();
        }
    }
}
