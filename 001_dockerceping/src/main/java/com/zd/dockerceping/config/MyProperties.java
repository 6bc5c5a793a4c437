/*
 * Holds settings bound through setters from the "my" prefix of the application configuration, with
 * relaxed names such as my.task-code or my.ceping-base-dir. While binding, Spring converts
 * path-typed entries from strings to Path objects. It takes effect only when picked up by the
 * @ConfigurationPropertiesScan in MyPropertiesConfiguration.
 */
package com.zd.dockerceping.config;

import java.nio.file.Path;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * @ConfigurationPropertiesScan 配套使用
 */
@ConfigurationProperties("my")
public class MyProperties {
    /**
     * Like the other String fields, this stays null when its key is absent from the configuration.
     */
    private String taskCode;
    private String taskFileName;
    /**
     * Path-typed, like evalShell, featureShell and taskLogfile, so the configured string is
     * converted during binding rather than by readers.
     */
    private Path cepingBaseDir;
    private Path evalShell;
    private Path featureShell;
    /**
     * kafka属性
     */
    private String msgTopic;
    private String progressTopic;
    private String wrongTopic;
    /**
     * tail属性
     */
    private Path taskLogfile;
    /**
     * Boxed, so a missing my.tail-num stays null instead of zero, and readers must handle null
     * before unboxing.
     */
    private Integer tailNum;

    public String getTaskCode() {
        return taskCode;
    }

    public void setTaskCode(String taskCode) {
        this.taskCode = taskCode;
    }

    public String getTaskFileName() {
        return taskFileName;
    }

    public void setTaskFileName(String taskFileName) {
        this.taskFileName = taskFileName;
    }

    public Path getCepingBaseDir() {
        return cepingBaseDir;
    }

    public void setCepingBaseDir(Path cepingBaseDir) {
        this.cepingBaseDir = cepingBaseDir;
    }

    public Path getEvalShell() {
        return evalShell;
    }

    public void setEvalShell(Path evalShell) {
        this.evalShell = evalShell;
    }

    public Path getFeatureShell() {
        return featureShell;
    }

    public void setFeatureShell(Path featureShell) {
        this.featureShell = featureShell;
    }

    public String getMsgTopic() {
        return msgTopic;
    }

    public void setMsgTopic(String msgTopic) {
        this.msgTopic = msgTopic;
    }

    public String getProgressTopic() {
        return progressTopic;
    }

    public void setProgressTopic(String progressTopic) {
        this.progressTopic = progressTopic;
    }

    public String getWrongTopic() {
        return wrongTopic;
    }

    public void setWrongTopic(String wrongTopic) {
        this.wrongTopic = wrongTopic;
    }

    public Path getTaskLogfile() {
        return taskLogfile;
    }

    public void setTaskLogfile(Path taskLogfile) {
        this.taskLogfile = taskLogfile;
    }

    public Integer getTailNum() {
        return tailNum;
    }

    public void setTailNum(Integer tailNum) {
        this.tailNum = tailNum;
    }
}
