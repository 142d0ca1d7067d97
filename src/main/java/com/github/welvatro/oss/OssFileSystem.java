package com.github.welvatro.oss;

import com.github.welvatro.FileSystem;

/**
 * <p/>
 * OSS附加API, 现只支持Aliyun OSS
 */
public interface OssFileSystem extends FileSystem {
}
