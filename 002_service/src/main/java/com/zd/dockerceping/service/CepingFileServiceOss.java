/*
 * Stores and fetches files in an Alibaba Cloud OSS bucket, keyed by an internal name. The
 * constructor builds one OSS client from the endpoint and key pair, and every operation then goes
 * through that shared client until destroy shuts it down. Local files larger than multipartLimit
 * are sent in partSize chunks through an initiate, upload-part and complete sequence, while
 * smaller files and byte arrays go in a single put. Most client failures are rethrown as
 * IOException carrying the original message.
 */
package com.zd.dockerceping.service;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.common.auth.CredentialsProviderFactory;
import com.aliyun.oss.common.auth.DefaultCredentialProvider;
import com.aliyun.oss.model.CompleteMultipartUploadRequest;
import com.aliyun.oss.model.CompleteMultipartUploadResult;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.InitiateMultipartUploadRequest;
import com.aliyun.oss.model.InitiateMultipartUploadResult;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PartETag;
import com.aliyun.oss.model.PutObjectResult;
import com.aliyun.oss.model.UploadPartRequest;
import com.aliyun.oss.model.UploadPartResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 阿里云OSS 服务
 */
public class CepingFileServiceOss implements CepingFileService {
    private static final Logger LOG = LoggerFactory.getLogger(CepingFileServiceOss.class);

    private final String bucketName;
    private final String endpoint;
    private final String accessKeyId;
    private final String secretAccessKey;
    private final long partSize;
    private final long multipartLimit;
    /**
     * Assigned by init during construction, so it cannot be final; every operation shares this one
     * client.
     */
    private OSS ossClient;

    /**
     * partSize and multipartLimit are byte counts, compared directly with file and array lengths.
     */
    public CepingFileServiceOss(String bucketName, String endpoint, String accessKeyId, String secretAccessKey,
                                long partSize, long multipartLimit) {
        this.bucketName = bucketName;
        this.endpoint = endpoint;
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
        this.multipartLimit = multipartLimit;
        this.partSize = partSize;
        // Must run after the endpoint and key fields are set, because init reads them to build the
        // client.
        init();
    }

    public long getMultipartLimit() {
        return multipartLimit;
    }

    public long getPartSize() {
        return partSize;
    }

    private void init() {
        // Use the given accessKeyId and secretAccessKey.
        // 可以换成 SecurityTokenCredentialsProvider 或者自定义实现的 CredentialsProvider
        DefaultCredentialProvider defaultCredentialProvider = CredentialsProviderFactory
                .newDefaultCredentialProvider(accessKeyId, secretAccessKey);

        // Create OSSClient instance.
        ossClient = new OSSClientBuilder()
                .build(endpoint, defaultCredentialProvider);
    }

    /**
     * Shutdown failures are only logged, so teardown code need not handle exceptions; later calls
     * would use a client that has been shut down.
     */
    public void destroy() {
        try {
            ossClient.shutdown();
        } catch (Exception e) {
            LOG.error("ossClient shutdown error：" + e.getMessage());
        }
    }

    @Override
    public void download(String fileName, Path saveTo) throws IOException {
        try {
            // The SDK writes the object straight to saveTo and returns only its metadata, whose
            // ETag is logged at debug level.
            ObjectMetadata metadata = ossClient.getObject(new GetObjectRequest(bucketName, fileName), saveTo.toFile());
            if (LOG.isDebugEnabled()) {
                LOG.debug("保存文件 {}，metadata：{}", saveTo, metadata.getETag());
            }
        } catch (Exception e) {
            // Catching Exception also turns unchecked SDK errors into the declared IOException,
            // keeping only the message.
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public byte[] read(String fileName) throws IOException {
        // Both the OSS object and its content stream are closed by try-with-resources, and the
        // whole object is buffered in memory.
        try (OSSObject ossObject = ossClient.getObject(new GetObjectRequest(bucketName, fileName));
             InputStream in = ossObject.getObjectContent()) {
            return in.readAllBytes();
        } catch (Exception e) {
            throw new IOException("读取文件 `" + fileName + "` 出错：" + e.getMessage());
        }
    }

    @Override
    public void upload(Path file) throws IOException {
        // A size equal to multipartLimit still takes the single put; only strictly larger files
        // are split.
        if (Files.size(file) > multipartLimit) {
            uploadMultiPart(file, partSize);
        } else {
            uploadSinglePart(file);
        }
    }

    @Override
    public void upload(byte[] data, String name) throws IOException {
        // Byte arrays never use multipart upload: anything above multipartLimit is refused with an
        // unchecked IllegalArgumentException rather than IOException.
        if (data.length > multipartLimit) {
            String msg = MessageFormat.format("数据太大 {0,number,0}/{1,number,0}", data.length, multipartLimit);
            throw new IllegalArgumentException(msg);
        }
        uploadSinglePart(data, name);
    }

    @Override
    public URL genUrl(String fileName, Duration expiration) throws IOException {
        // 设置有效期
        Instant now = Instant.now();
        // getSeconds drops fractions, so a 90.5 second duration gives a URL valid for 90 seconds
        // from now.
        Instant exp = now.plusSeconds(expiration.getSeconds());
        try {
            return ossClient.generatePresignedUrl(bucketName, fileName, Date.from(exp));
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * 分段上传，进入此方法，文件必定超过指定大小
     * @param file 文件
     * @param partSize 分段大小
     * @throws IOException 上传错误
     */
    private void uploadMultiPart(Path file, long partSize) throws IOException {
        long totalSize = Files.size(file);
        // Ceiling division: a 25 MB file with 10 MB parts gives 2 full parts plus a remainder, so
        // partCount becomes 3.
        int partCount = (int) (totalSize / partSize);
        // 最后一个分段
        if (totalSize % partSize != 0L) {
            partCount++;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("开始分片上传 {}，total：{}，partSize：{}，part：{}", file, totalSize, partSize, partCount);
        }
        // 开始上传
        // 生成InitiateMultipartUploadRequest对象
        //      bucketName 存储空间的名称。
        //      key表示分片上传初始化指定的OSS文件名称。
        String fileName = file.getFileName().toString();
        InitiateMultipartUploadRequest initiateMultipartUploadRequest =
                new InitiateMultipartUploadRequest(bucketName, fileName);
        // The returned uploadId ties all later parts and the completion call to this one upload.
        InitiateMultipartUploadResult initiateMultipartUploadResult = ossClient.initiateMultipartUpload(initiateMultipartUploadRequest);
        // 返回uploadId，它是分片上传事件的唯一标识
        String uploadId = initiateMultipartUploadResult.getUploadId();

        List<PartETag> partETags = new ArrayList<>();
        for (int i = 0; i < partCount; i++) {
            UploadPartRequest uploadPartRequest = new UploadPartRequest();
            uploadPartRequest.setBucketName(bucketName);
            uploadPartRequest.setKey(fileName);
            uploadPartRequest.setUploadId(uploadId);
            // A fresh stream is opened for each part and advanced to the part's offset, so each
            // request reads only its own slice.
            try (InputStream inputStream = Files.newInputStream(file)) {
                long startPos = i * partSize;
                // Only the last part takes the remainder; in the 25 MB example part 3 starts at 20
                // MB and carries 5 MB.
                long curPartSize = (i + 1 == partCount) ? (totalSize - startPos) : partSize;
                // 跳到此分片的起始位置
                inputStream.skip(startPos);
                uploadPartRequest.setInputStream(inputStream);
                // 设置分片大小
                uploadPartRequest.setPartSize(curPartSize);
                // 设置分片号，从1开始
                uploadPartRequest.setPartNumber(i + 1);
                // 上传分片
                UploadPartResult uploadPartResult = ossClient.uploadPart(uploadPartRequest);
                // ETags are collected in part order, and completion needs all of them to assemble
                // the object.
                partETags.add(uploadPartResult.getPartETag());
            }
        }
        // 创建CompleteMultipartUploadRequest对象。
        // 在执行完成分片上传操作时，需要提供所有分片的partETags。
        CompleteMultipartUploadRequest completeMultipartUploadRequest =
                new CompleteMultipartUploadRequest(bucketName, fileName, uploadId, partETags);

        try {
            // 完成上传。
            CompleteMultipartUploadResult completeMultipartUploadResult = ossClient.completeMultipartUpload(completeMultipartUploadRequest);
            if (LOG.isDebugEnabled()) {
                LOG.debug("分片上传完毕 {}，eTag {}", file, completeMultipartUploadResult.getETag());
            }
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * 单次上传
     * @param file 文件
     * @throws IOException 上传错误
     */
    private void uploadSinglePart(Path file) throws IOException {
        // The key is the file name alone, matching the key used for multipart uploads.
        String fileName = file.getFileName().toString();
        try (InputStream in = Files.newInputStream(file)) {
            // The file is streamed in one request, and the stream is closed when the try block
            // ends.
            PutObjectResult putObjectResult = ossClient.putObject(bucketName, fileName, in);
            if (LOG.isDebugEnabled()) {
                LOG.debug("单个上传 {}，MD5：{}", file, putObjectResult.getETag());
            }
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    private void uploadSinglePart(byte[] data, String name) throws IOException {
        // Wrapping the array in a stream lets the same putObject call serve in-memory data.
        try (InputStream in = new ByteArrayInputStream(data)) {
            PutObjectResult putObjectResult = ossClient.putObject(bucketName, name, in);
            if (LOG.isDebugEnabled()) {
                LOG.debug("单个上传 {}({})，MD5：{}", name, data.length, putObjectResult.getETag());
            }
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }
}
