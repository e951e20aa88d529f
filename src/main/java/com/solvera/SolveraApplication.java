/*
 * Boot entry point; the annotation turns on auto-configuration and scans com.solvera and its
 * subpackages for components, entities and repositories.
 */
package com.solvera;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class SolveraApplication {

    public static void main(String[] args) {
        SpringApplication.run(SolveraApplication.class, args);
    }
}
