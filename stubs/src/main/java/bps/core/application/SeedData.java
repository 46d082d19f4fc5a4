package bps.core.application;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.stereotype.Component;
import org.springframework.util.PropertyPlaceholderHelper;
import org.springframework.util.StreamUtils;

/**
 * Stand-in for the host platform: loads seed.sql into an empty database, once Hibernate has made
 * the schema. Placeholders such as ${bps.cobra.url} in it are filled from the settings.
 */
@Component
public class SeedData {

    private static final Logger LOG = LoggerFactory.getLogger(SeedData.class);

    @Autowired
    private DataSource dataSource;
    @Autowired
    private EntityManagerFactory entityManagerFactory;
    @Autowired
    private Environment env;

    @PostConstruct
    public void load() throws IOException {
        if (new JdbcTemplate(dataSource).queryForObject("select count(*) from bps_Users", Long.class) > 0) {
            return;
        }
        String script = StreamUtils.copyToString(new ClassPathResource("seed.sql").getInputStream(), StandardCharsets.UTF_8);
        // Settings go into SQL string literals, so their quotes are doubled.
        String sql = new PropertyPlaceholderHelper("${", "}").replacePlaceholders(script,
                name -> env.getRequiredProperty(name).replace("'", "''"));
        new ResourceDatabasePopulator(new ByteArrayResource(sql.getBytes(StandardCharsets.UTF_8))).execute(dataSource);
        LOG.info("Seed data loaded");
    }
}
