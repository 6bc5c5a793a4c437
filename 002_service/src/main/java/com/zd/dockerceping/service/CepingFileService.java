package com.zd.dockerceping.service;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.time.Duration;

/**
 * 本地磁盘文件上传，文件分片上传
 */
public interface CepingFileService {

    /**
     * 下载 fileName 保存到本地文件 saveTo
     * @param fileName 文件名，内部路径
     * @param saveTo 本地文件路径
     * @throws IOException 下载错误
     */
    void download(String fileName, Path saveTo) throws IOException;

    /**
     * 读取 fileName 文件内容
     * @param fileName 内部路径
     * @return 文件内容
     * @throws IOException 读取错误
     */
    byte[] read(String fileName) throws IOException;

    /**
     * 上传 file 文件（本地文件），其内部路径名称为 file.getFileName
     * @param file 本地文件路径
     * @throws IOException 上传错误
     */
    void upload(Path file) throws IOException;

    /**
     * 上传二进制数据
     * @param data 数据
     * @param name 内部文件名称
     * @throws IOException 上传错误
     */
    void upload(byte[] data, String name) throws IOException;

    /**
     * 生成可下载的URL
     * @param fileName 内部文件名称
     * @param expire 有效期
     * @return 下载链接
     * @throws IOException 生成错误
     */
    URL genUrl(String fileName, Duration expire) throws IOException;
}
