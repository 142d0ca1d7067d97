package com.github.welvatro.sftp;

/**
 * SFTP工具类。
 */
abstract class Utils {

    private static final String[] EMPTY = new String[0];

    private Utils() {
    }

    /**
     * 从"ls -l"形式的长名（如"drwxr-xr-x 2 owner group 4096 Jan 1 00:00 name"）中取出用户与组。
     *
     * @return 用户与组；长名为null或无法解析时为空数组。
     */
    static String[] parseUserAndGroup(String longname) {
        if (null == longname) {
            return EMPTY;
        }
        String[] fields = longname.trim().split("\\s+", 9);
        return 9 == fields.length ? new String[]{fields[2], fields[3]} : EMPTY;
    }
}
