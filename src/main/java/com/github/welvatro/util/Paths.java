package com.github.welvatro.util;

/**
 * 路径工具类，包括对路径的处理等工具。
 */
public abstract class Paths {
    
    public static final String ROOT = "/";
    
    public static final String PATH_SEPARATOR = "/";
    
    private static final String CURRENT_DIR_NAME = ".";
    private static final String CURRENT_DIR = "./";
    private static final String PARENT_DIR_NAME = "..";
    private static final String PARENT_DIR = "../";

    private Paths() {
    }

    public static boolean isCurrentDirName(String name) {
        return CURRENT_DIR_NAME.equals(name);
    }

    public static boolean isParentDirName(String name) {
        return PARENT_DIR_NAME.equals(name);
    }

    /**
     * 生成一个绝对路径。
     * <p>
     * 注意：
     * 1. 通过对chrootPath的处理，可以保证返回的路径不会超出chrootPath所指定的范围，否则将抛出异常。
     * 
     * @param root 根路径。
     * @param path 相对路径。
     * 
     * @return 相对路径{relativePath}的绝对路径。
     */
    public static String toAbsolutePath(String root, String path) {
        String normalPath = Path.normalize(path);
        // A normalized path that still begins with "../" would escape the root, so it is rejected.
        if (normalPath.startsWith(PARENT_DIR)) {
            throw new IllegalArgumentException("Illegal path argument: " + path);
        }
        
        // Path.get normalizes too, so a path such as "/data/../etc" is not taken to lie under
        // "/data".
        Path p = Path.get(path);       
        if (null == root) {
            // Without a root, a relative path is anchored at "/", so "a/b" becomes "/a/b".
            return p.isAbsolute() ? p.getPath() : Path.get(Paths.ROOT, p).getPath();
        }
        
        Path chroot = Path.get(root);
        // A path that already starts with the root is kept as is; otherwise it is resolved under
        // the root.
        return p.startsWith(root) ? p.getPath() : chroot.resolve(p).getPath();        
    }

    /**
     * 相对路径是一个绝对路径的相对形式。
     * 
     * @param root 根路径。
     * @param path 绝对路径。
     * 
     * @return 绝对路径{absolutePath}的相对路径。
     */
    public static String toRelativePath(String root, String path) {
        if (null == root) {
            return path;
        }
        
        // A path equal to the root relativizes to "." or "./", which is reported as "/".
        String relativePath = Path.get(path).relativize(root);
        return CURRENT_DIR.equals(relativePath) || CURRENT_DIR_NAME.equals(relativePath) 
                ? Paths.ROOT : relativePath;
    }
}
