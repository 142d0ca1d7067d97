package com.github.welvatro.util;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 以"/"分隔的路径，总是以规范化的形式保存。
 * <p>
 * 规范化会去掉"."与重复的"/"，并消解".."；绝对路径在"/"之上的".."被丢弃，相对路径无法消解的".."保留在开头。
 */
public final class Path {

    private final String path;

    private Path(String path) {
        this.path = path;
    }

    /**
     * 规范化一个路径，例如"a/./b/../c"为"a/c"，"a/../../x"为"../x"，"/../x"为"/x"。
     */
    public static String normalize(String path) {
        boolean absolute = path.startsWith(Paths.PATH_SEPARATOR);
        Deque<String> names = new ArrayDeque<>();
        for (String name : path.split(Paths.PATH_SEPARATOR)) {
            if (name.isEmpty() || Paths.isCurrentDirName(name)) {
                continue;
            }
            if (Paths.isParentDirName(name)) {
                if (!names.isEmpty() && !Paths.isParentDirName(names.peekLast())) {
                    names.removeLast();
                } else if (!absolute) {
                    names.addLast(name);
                }
                continue;
            }
            names.addLast(name);
        }
        return (absolute ? Paths.ROOT : "") + String.join(Paths.PATH_SEPARATOR, names);
    }

    public static Path get(String path) {
        return new Path(normalize(path));
    }

    /**
     * 在父路径{parent}之下解析路径{path}，见{@link #resolve(Path)}。
     */
    public static Path get(String parent, Path path) {
        return get(parent).resolve(path);
    }

    public static Path get(String parent, String path) {
        return get(parent, get(path));
    }

    public boolean isAbsolute() {
        return path.startsWith(Paths.ROOT);
    }

    public String getPath() {
        return path;
    }

    /**
     * 是否为绝对路径，且等于{other}或位于其下（按路径名而非字符比较，"/data2"不在"/data"之下）。
     */
    public boolean startsWith(String other) {
        return isAbsolute() && isUnder(path, normalize(other));
    }

    /**
     * 把{other}当作本路径之下的相对路径解析，开头的"/"与".."都不会越出本路径。
     */
    public Path resolve(Path other) {
        String relative = other.path.replaceFirst("^/?(\\.\\.(/|$))*", "");
        if (relative.isEmpty()) {
            return this;
        }
        return new Path(path.isEmpty() || path.endsWith(Paths.PATH_SEPARATOR)
                ? path + relative : path + Paths.PATH_SEPARATOR + relative);
    }

    /**
     * 两个路径中较长者超出较短者（其祖先）的部分；相同时为"."，互不包含时为本路径。
     */
    public String relativize(String other) {
        String that = normalize(other);
        if (path.equals(that)) {
            return ".";
        }
        if (isUnder(path, that)) {
            return rest(path, that);
        }
        return isUnder(that, path) ? rest(that, path) : path;
    }

    private static boolean isUnder(String path, String ancestor) {
        if (ancestor.isEmpty()) {
            return !path.startsWith(Paths.ROOT);
        }
        return path.equals(ancestor)
                || path.startsWith(ancestor.endsWith(Paths.PATH_SEPARATOR) ? ancestor : ancestor + Paths.PATH_SEPARATOR);
    }

    private static String rest(String path, String ancestor) {
        String rest = path.substring(ancestor.length());
        return rest.startsWith(Paths.PATH_SEPARATOR) ? rest.substring(1) : rest;
    }
}
