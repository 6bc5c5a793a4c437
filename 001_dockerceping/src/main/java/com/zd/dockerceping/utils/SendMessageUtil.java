/*
 * Appends the message and a newline to a fixed file under /workspace, creating the file if needed,
 * then echoes the message to standard output. IOExceptions are printed and swallowed, so callers
 * never see a failure.
 */
package com.zd.dockerceping.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class SendMessageUtil {

    public static void sendMessage(String message) {
        try (FileChannel channel = FileChannel.open(Paths.get("/workspace/zd_pipe.txt"), StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            ByteBuffer buffer = ByteBuffer.wrap((message + "\n").getBytes());
            channel.write(buffer);
            System.out.println("Writer sent: " + message);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
