/*
 * Starts a Spring Boot application with this class as the configuration and scan root.
 */
package com.fenrinex.uhg;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class SpringLauncher {

    public static void main(String[] args) {
        SpringApplication.run(SpringLauncher.class, args);
    }
}
