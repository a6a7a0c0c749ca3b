/*
 * Starts the Spring Boot application and supplies the user store that password and SSO logins look
 * accounts up in, loaded once at startup from users.properties on the classpath.
 */
package com.branovik;

import java.io.IOException;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

@SpringBootApplication
public class AuthApplication {

    public static void main(String[] args) {
        SpringApplication.run(AuthApplication.class, args);
    }

    /**
     * loadAllProperties merges every users.properties found on the classpath; the in-memory
     * manager reads each key as a username and its value as the password followed by authorities,
     * so with no such file there are no accounts.
     */
    @Bean
    public UserDetailsService userDetailsService() throws IOException {
        return new InMemoryUserDetailsManager(PropertiesLoaderUtils.loadAllProperties("users.properties"));
    }
}
