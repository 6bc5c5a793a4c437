/*
 * Registers an ID generator bean and a CepingFileService bean for local storage, where files
 * already sit on disk. The local service turns upload and download calls into debug log lines
 * only. It throws IllegalAccessError from read and genUrl, so callers in this setup cannot fetch
 * bytes or links through it.
 */
package com.zd.dockerceping.config;

import com.zd.dockerceping.service.CepingFileService;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.AlternativeJdkIdGenerator;
import org.springframework.util.IdGenerator;

@Configuration
public class MyConfig {
    private static final Logger log = LoggerFactory.getLogger(MyConfig.class);

    @Bean
    public IdGenerator idGenerator() {
        // AlternativeJdkIdGenerator seeds once from SecureRandom and then draws from Random,
        // giving random UUIDs more cheaply than calling UUID.randomUUID each time.
        return new AlternativeJdkIdGenerator();
    }

    /**
     * 本地存储方式，不做上传下载
     *
     * @return CepingFileService -
     */
    @Bean
    public CepingFileService cepingFileServiceLocal() {
        return new CepingFileService() {

            @Override
            public void download(String fileName, Path saveTo) throws IOException {
                if (log.isDebugEnabled()) {
                    log.debug("本地存储方式不需要下载文件 {}", saveTo);
                }
            }

            public byte[] read(String fileName) throws IOException {
                // An Error rather than an IOException, so it is not caught by callers that catch
                // only IOException or Exception.
                throw new IllegalAccessError("本地存储方式不支持此方法");
            }

            @Override
            public void upload(Path file) throws IOException {
                if (log.isDebugEnabled()) {
                    log.debug("本地存储方式不需要上传文件 {}", file);
                }
            }

            public void upload(byte[] data, String name) throws IOException {
                if (log.isDebugEnabled()) {
                    log.debug("本地存储方式不需要上传文件(bytes) {}", name);
                }
            }

            public URL genUrl(String fileName, Duration expiration) throws IOException {
                throw new IllegalAccessError("");
            }
        };
    }

}
