package bps.core.application;

import bps.module.admin.model.Right;
import bps.module.admin.model.User;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Stand-in for the host platform's sign-in: HTTP Basic and a login form against the users
 * table. A user's rights become roles ROLE_&lt;right&gt;; a disabled or deleted user cannot sign in.
 */
@Configuration
@EnableWebSecurity
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityConfig {

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        http.authorizeRequests().anyRequest().authenticated()
                .and().formLogin()
                .and().httpBasic()
                .and().logout()
                .and().csrf().disable();
        return http.build();
    }

    @Bean
    public UserDetailsService userDetailsService(EntityManager em, TransactionTemplate transactionTemplate) {
        return login -> transactionTemplate.execute(status -> {
            List<User> users = em.createQuery("select u from " + User.class.getName()
                    + " u where lower(u.login) = lower(:login) and u.deleted = false", User.class)
                    .setParameter("login", login).getResultList();
            if (users.isEmpty()) {
                throw new UsernameNotFoundException(login);
            }
            User user = users.get(0);
            List<GrantedAuthority> roles = new ArrayList<>();
            for (Right right : user.getRights()) {
                roles.add(new SimpleGrantedAuthority("ROLE_" + right.getName()));
            }
            return org.springframework.security.core.userdetails.User.withUsername(user.getLogin())
                    .password(user.getPassword()).authorities(roles).disabled(user.isDisabled()).build();
        });
    }
}
