/*
 * Starts Spring Boot, with component scanning and auto-configuration rooted at this class's
 * package.
 */
package com.zd.dockerceping;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class MySpringApplication {

    public static void main(String[] args) {
        SpringApplication.run(MySpringApplication.class, args);
    }
}
